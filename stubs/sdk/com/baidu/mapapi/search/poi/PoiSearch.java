// Stand-in for the Baidu Map SDK class com.baidu.mapapi.search.poi.PoiSearch: answers from the place list.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.Places;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiSearch {
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    /** Places within the radius matching the keyword, nearest first; one page of pageCapacity. */
    public boolean searchNearby(PoiNearbySearchOption option) {
        if (option.location == null) return false;
        deliver(Places.near(option.location, option.radius, option.keyword), option.pageCapacity);
        return true;
    }

    /** Places in the city matching the keyword; one page of pageCapacity. */
    public boolean searchInCity(PoiCitySearchOption option) {
        deliver(Places.inCity(option.city, option.keyword), option.pageCapacity);
        return true;
    }

    private void deliver(List<Places.Place> found, int pageCapacity) {
        PoiResult result = new PoiResult();
        for (int i = 0; i < found.size() && i < pageCapacity; i++) result.pois.add(found.get(i).toPoiInfo());
        if (!result.pois.isEmpty()) result.error = SearchResult.ERRORNO.NO_ERROR;
        main.post(() -> {
            if (listener != null) listener.onGetPoiResult(result);
        });
    }

    public void destroy() {
        listener = null;
    }
}
