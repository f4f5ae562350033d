// Stand-in for the Baidu Map SDK class com.baidu.mapapi.map.Projection.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/** Web Mercator with 256-pixel tiles, centred on the map's current target. */
public final class Projection {
    private final LatLng target;
    private final double world;
    private final int width, height;

    /**
     * The screen positions worked out here ignore map rotation and overlook, which the SDK's
     * projection takes into account.
     */
    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.world = 256 * Math.pow(2, zoom);
        this.width = width;
        this.height = height;
    }

    private double x(double lng) {
        return (lng + 180) / 360 * world;
    }

    private double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
    }

    public Point toScreenLocation(LatLng p) {
        if (p == null) return null;
        return new Point((int) Math.round(x(p.longitude) - x(target.longitude) + width / 2.0),
                (int) Math.round(y(p.latitude) - y(target.latitude) + height / 2.0));
    }

    public LatLng fromScreenLocation(Point p) {
        if (p == null) return null;
        return fromScreen(p.x, p.y);
    }

    LatLng fromScreen(double sx, double sy) {
        double wx = sx - width / 2.0 + x(target.longitude);
        double wy = sy - height / 2.0 + y(target.latitude);
        double lng = wx / world * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * wy / world)));
        return new LatLng(lat, lng);
    }

    /** Pixels that a length in metres covers at the equator. */
    float metersToEquatorPixels(float meters) {
        return (float) (meters / (2 * Math.PI * 6378137 / world));
    }
}
