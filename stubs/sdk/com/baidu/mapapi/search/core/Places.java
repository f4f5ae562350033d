// Stand-in helper for the Baidu search services: the place list in <stubs.data>/places.json.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Each entry: name, address, city, lat, lng, tags (words a keyword may match). No file means no places. */
public final class Places {
    public static final class Place {
        public final String name, address, city, tags;
        public final LatLng location;

        Place(JSONObject o) {
            name = o.optString("name");
            address = o.optString("address");
            city = o.optString("city");
            tags = o.optString("tags");
            location = new LatLng(o.optDouble("lat"), o.optDouble("lng"));
        }

        public boolean matches(String keyword) {
            return keyword == null || keyword.isEmpty() || name.contains(keyword) || address.contains(keyword) || tags.contains(keyword);
        }

        public PoiInfo toPoiInfo() {
            PoiInfo info = new PoiInfo();
            info.name = name;
            info.address = address;
            info.city = city;
            info.location = location;
            return info;
        }
    }

    public static List<Place> all() {
        List<Place> list = new ArrayList<>();
        File file = new File(System.getProperty("stubs.data", "stubs/data"), "places.json");
        if (!file.isFile()) return list;
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) list.add(new Place(array.getJSONObject(i)));
        } catch (Exception e) {
            System.err.println("places.json unreadable: " + e);
        }
        return list;
    }

    /** Places within radius metres of the point whose text matches the keyword, nearest first. */
    public static List<Place> near(LatLng point, double radius, String keyword) {
        List<Place> list = new ArrayList<>();
        for (Place p : all()) {
            if (p.matches(keyword) && DistanceUtil.getDistance(point, p.location) <= radius) list.add(p);
        }
        list.sort(Comparator.comparingDouble(p -> DistanceUtil.getDistance(point, p.location)));
        return list;
    }

    /** Places in the city (a city of "" or null means any) whose text matches the keyword. */
    public static List<Place> inCity(String city, String keyword) {
        List<Place> list = new ArrayList<>();
        for (Place p : all()) {
            boolean cityOk = city == null || city.isEmpty() || p.city.contains(city) || city.contains(p.city);
            if (cityOk && p.matches(keyword)) list.add(p);
        }
        return list;
    }
}
