// Stand-in for the Baidu Location SDK class com.baidu.location.BDLocation.
package com.baidu.location;

import com.baidu.mapapi.search.core.Places;

import java.util.List;

/**
 * A position fix that only fromSetting fills, from a system property rather than from positioning
 * as in the Baidu SDK; address and description are set only when asked for and a nearby place is
 * found, else they stay null.
 */
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkException = 63;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    private double latitude, longitude;
    private float radius;
    private int locType = TypeCriteriaException;
    private String addrStr, locationDescribe;

    /**
     * The device position, read from the system property stubs.location = "lat,lng[,radius[,locType]]"
     * (radius in metres, default 30; locType default 61 = GPS). Unset or unreadable: a TypeCriteriaException fix.
     */
    public static BDLocation fromSetting(boolean withAddress) {
        BDLocation loc = new BDLocation();
        String value = System.getProperty("stubs.location");
        if (value == null || value.trim().isEmpty()) return loc;
        try {
            String[] parts = value.split(",");
            loc.latitude = Double.parseDouble(parts[0].trim());
            loc.longitude = Double.parseDouble(parts[1].trim());
            loc.radius = parts.length > 2 ? Float.parseFloat(parts[2].trim()) : 30f;
            loc.locType = parts.length > 3 ? Integer.parseInt(parts[3].trim()) : TypeGpsLocation;
        } catch (RuntimeException e) {
            return new BDLocation();
        }
        if (withAddress) {
            List<Places.Place> near = Places.near(new com.baidu.mapapi.model.LatLng(loc.latitude, loc.longitude), 1000, null);
            if (!near.isEmpty()) {
                loc.addrStr = near.get(0).address;
                loc.locationDescribe = "在" + near.get(0).name + "附近";
            }
        }
        return loc;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public int getLocType() {
        return locType;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getLocationDescribe() {
        return locationDescribe;
    }
}
