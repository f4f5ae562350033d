// Stand-in for the Baidu Map SDK class com.baidu.mapapi.navi.BaiduMapNavigation: hands the trip to an installed map app.
package com.baidu.mapapi.navi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.baidu.mapapi.model.LatLng;

public class BaiduMapNavigation {
    static final String MAP_APP = "com.baidu.BaiduMap";

    public static void openBaiduMapNavi(NaviParaOption option, Context context) {
        open(context, "driving", option.startName, option.startPoint, option.endName, option.endPoint);
    }

    public static void openBaiduMapWalkNavi(NaviParaOption option, Context context) {
        open(context, "walking", option.startName, option.startPoint, option.endName, option.endPoint);
    }

    public static void finish(Context context) {
    }

    /** Starts the map app's direction screen, or throws when the map app is not installed. */
    public static void open(Context context, String mode, String startName, LatLng start, String endName, LatLng end) {
        try {
            context.getPackageManager().getPackageInfo(MAP_APP, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new BaiduMapAppNotSupportNaviException("BaiduMap app is not installed");
        }
        String uri = "baidumap://map/direction?origin=" + place(startName, start) + "&destination=" + place(endName, end)
                + "&mode=" + mode + "&coord_type=bd09ll&src=" + context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(MAP_APP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static String place(String name, LatLng p) {
        String s = p == null ? "" : "latlng:" + p.latitude + "," + p.longitude;
        if (name != null && !name.isEmpty()) s += (s.isEmpty() ? "" : "|") + "name:" + Uri.encode(name);
        return s;
    }
}
