// Stand-in for the Baidu Map SDK class com.baidu.mapapi.utils.route.BaiduMapRoutePlan.
package com.baidu.mapapi.utils.route;

import android.content.Context;

import com.baidu.mapapi.navi.BaiduMapNavigation;

public class BaiduMapRoutePlan {
    public static void openBaiduMapTransitRoute(RouteParaOption option, Context context) {
        BaiduMapNavigation.open(context, "transit", option.startName, option.startPoint, option.endName, option.endPoint);
    }

    /**
     * Empty here; the real call releases what the route-plan call set up.
     */
    public static void finish(Context context) {
    }
}
