// Stand-in for the Baidu Map SDK class com.baidu.mapapi.map.Polyline.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class Polyline extends Overlay {
    List<LatLng> points;
    int width;
    int color;
    List<Integer> colors;

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    /** Per-segment colours, or null when the line has one colour. */
    public List<Integer> getColorsValues() {
        return colors;
    }
}
