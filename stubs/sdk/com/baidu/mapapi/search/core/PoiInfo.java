// Stand-in for the Baidu Map SDK class com.baidu.mapapi.search.core.PoiInfo.
package com.baidu.mapapi.search.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo implements Parcelable {
    public String name;
    public String address;
    public String city;
    public LatLng location;

    public PoiInfo() {
    }

    protected PoiInfo(Parcel in) {
        name = in.readString();
        address = in.readString();
        city = in.readString();
        if (in.readByte() != 0) location = new LatLng(in.readDouble(), in.readDouble());
    }

    /**
     * Only these four fields go into the parcel, while the SDK's PoiInfo also carries fields such
     * as uid and phone number.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(address);
        out.writeString(city);
        out.writeByte((byte) (location != null ? 1 : 0));
        if (location != null) {
            out.writeDouble(location.latitude);
            out.writeDouble(location.longitude);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PoiInfo> CREATOR = new Creator<PoiInfo>() {
        @Override
        public PoiInfo createFromParcel(Parcel in) {
            return new PoiInfo(in);
        }

        @Override
        public PoiInfo[] newArray(int size) {
            return new PoiInfo[size];
        }
    };

    @Override
    public String toString() {
        return "PoiInfo: name = " + name + "; address = " + address + "; city = " + city + "; location = " + location;
    }
}
