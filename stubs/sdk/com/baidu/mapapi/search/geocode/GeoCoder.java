// Stand-in for the Baidu Map SDK class com.baidu.mapapi.search.geocode.GeoCoder: answers from the place list.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.Places;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class GeoCoder {
    /** How far from a point a place may be to name its address. */
    static final double REVERSE_RADIUS = 2000;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** The first place in the city whose name or address contains the address text. */
    public boolean geocode(GeoCodeOption option) {
        GeoCodeResult result = new GeoCodeResult();
        List<Places.Place> found = Places.inCity(option.city, option.address);
        if (option.address != null && !option.address.isEmpty() && !found.isEmpty()) {
            result.error = SearchResult.ERRORNO.NO_ERROR;
            result.location = found.get(0).location;
            result.address = found.get(0).address;
        }
        main.post(() -> {
            if (listener != null) listener.onGetGeoCodeResult(result);
        });
        return true;
    }

    /** The nearest place's address and the places around the point, nearest first. */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        if (option.location != null) {
            List<Places.Place> near = Places.near(option.location, REVERSE_RADIUS, null);
            if (!near.isEmpty()) {
                result.error = SearchResult.ERRORNO.NO_ERROR;
                result.address = near.get(0).address;
                for (Places.Place p : near) result.poiList.add(p.toPoiInfo());
            }
        }
        main.post(() -> {
            if (listener != null) listener.onGetReverseGeoCodeResult(result);
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
