// Stand-in for the Baidu Trace SDK class com.baidu.trace.model.TraceLocation.
package com.baidu.trace.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TraceLocation {
    private final int status;
    private final String message;
    private final double latitude, longitude, radius;
    private final float speed;
    private final long locTime;

    public TraceLocation(int status, String message, double latitude, double longitude, double radius, float speed, long locTime) {
        this.status = status;
        this.message = message;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.speed = speed;
        this.locTime = locTime;
    }

    public int getStatus() {
        return status;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** km/h. */
    public float getSpeed() {
        return speed;
    }

    /** "yyyy-MM-dd HH:mm:ss", local time. */
    public String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(locTime * 1000));
    }

    @Override
    public String toString() {
        return "TraceLocation [status=" + status + ", message=" + message + ", latitude=" + latitude + ", longitude="
                + longitude + ", radius=" + radius + ", speed=" + speed + ", time=" + getTime() + "]";
    }
}
