// Stand-in for the Baidu Map SDK class com.baidu.mapapi.map.CircleOptions.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class CircleOptions extends OverlayOptions {
    private LatLng center;
    private int radius;
    private Stroke stroke;
    private int fillColor = 0xff000000;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(int radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions stroke(Stroke stroke) {
        this.stroke = stroke;
        return this;
    }

    public CircleOptions fillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    @Override
    Overlay create() {
        if (center == null) throw new IllegalArgumentException("when you add circle, you must set the center");
        Circle c = new Circle();
        c.center = center;
        c.radius = radius;
        c.stroke = stroke;
        c.fillColor = fillColor;
        return c;
    }
}
