// Stand-in for the Baidu Map SDK class com.baidu.mapapi.map.PolylineOptions.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions extends OverlayOptions {
    private List<LatLng> points;
    private int width = 5;
    private int color = 0xff000000;
    private List<Integer> colors;

    public PolylineOptions points(List<LatLng> points) {
        this.points = points;
        return this;
    }

    public PolylineOptions width(int width) {
        this.width = width;
        return this;
    }

    /** One colour per segment, in order. */
    public PolylineOptions colorsValues(List<Integer> colors) {
        this.colors = colors;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /**
     * No point count is checked here, so a null or one-point list gives an empty or one-point
     * line, whereas the SDK rejects a polyline with fewer than two points.
     */
    @Override
    Overlay create() {
        Polyline p = new Polyline();
        p.points = points == null ? new ArrayList<>() : new ArrayList<>(points);
        p.width = width;
        p.color = color;
        p.colors = colors;
        return p;
    }
}
