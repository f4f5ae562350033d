// Stand-in for the Baidu Trace SDK class com.baidu.trace.model.Point: one recorded position.
package com.baidu.trace.model;

import java.util.HashMap;
import java.util.Map;

public class Point {
    protected LatLng location;
    protected long locTime;
    protected double radius;
    protected double speed;
    protected Map<String, String> columns = new HashMap<>();

    public LatLng getLocation() {
        return location;
    }

    /** Seconds since the epoch. */
    public long getLocTime() {
        return locTime;
    }

    public double getRadius() {
        return radius;
    }

    /** km/h. */
    public double getSpeed() {
        return speed;
    }

    public Map<String, String> getColumns() {
        return columns;
    }

    protected void copyFrom(Point p) {
        location = new LatLng(p.location.latitude, p.location.longitude);
        locTime = p.locTime;
        radius = p.radius;
        speed = p.speed;
        columns = new HashMap<>(p.columns);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [location=" + location + ", locTime=" + locTime + ", radius=" + radius
                + ", speed=" + speed + ", columns=" + columns + "]";
    }
}
