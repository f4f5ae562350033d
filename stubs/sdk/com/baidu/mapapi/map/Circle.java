// Stand-in for the Baidu Map SDK class com.baidu.mapapi.map.Circle.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Circle extends Overlay {
    LatLng center;
    int radius;
    Stroke stroke;
    int fillColor;

    public LatLng getCenter() {
        return center;
    }

    public int getRadius() {
        return radius;
    }
}
