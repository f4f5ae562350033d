// Stand-in for the Baidu Trace SDK class com.baidu.trace.api.track.TrackPoint.
package com.baidu.trace.api.track;

import com.baidu.trace.model.LatLng;
import com.baidu.trace.model.Point;

import java.util.Map;

public class TrackPoint extends Point {
    public TrackPoint(LatLng location, long locTime, double radius, double speed, Map<String, String> columns) {
        this.location = location;
        this.locTime = locTime;
        this.radius = radius;
        this.speed = speed;
        this.columns.putAll(columns);
    }
}
