// Stand-in for the Baidu Map SDK class com.baidu.mapapi.map.MapStatusUpdateFactory.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdateFactory {
    public static MapStatusUpdate newLatLng(LatLng target) {
        return new MapStatusUpdate(target, Float.NaN);
    }

    public static MapStatusUpdate newLatLngZoom(LatLng target, float zoom) {
        return new MapStatusUpdate(target, zoom);
    }

    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status.target, status.zoom);
    }

    /** Centres on the bounds at the largest zoom that shows all of them. */
    public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds) {
        return new MapStatusUpdate(bounds.getCenter(), Float.NaN, bounds);
    }
}
