// Stand-in for the Baidu Map SDK class com.baidu.mapapi.utils.route.RouteParaOption.
package com.baidu.mapapi.utils.route;

import com.baidu.mapapi.model.LatLng;

public class RouteParaOption {
    String startName, endName;
    LatLng startPoint, endPoint;

    public RouteParaOption startName(String name) {
        startName = name;
        return this;
    }

    public RouteParaOption startPoint(LatLng point) {
        startPoint = point;
        return this;
    }

    public RouteParaOption endName(String name) {
        endName = name;
        return this;
    }

    public RouteParaOption endPoint(LatLng point) {
        endPoint = point;
        return this;
    }
}
