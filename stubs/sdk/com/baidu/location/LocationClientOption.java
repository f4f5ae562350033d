// Stand-in for the Baidu Location SDK class com.baidu.location.LocationClientOption.
package com.baidu.location;

/**
 * Only stores settings; LocationMode offers just Hight_Accuracy, while the Baidu SDK also has
 * Battery_Saving and Device_Sensors.
 */
public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    LocationMode mode = LocationMode.Hight_Accuracy;
    String coorType = "gcj02";
    int scanSpan;
    boolean needAddress, openGps, locationNotify, ignoreKillProcess, enableSimulateGps, needDescribe, needPoiList;

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** Below 1000 ms the client locates once per start(). */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean v) {
        needAddress = v;
    }

    public void setOpenGps(boolean v) {
        openGps = v;
    }

    public void setLocationNotify(boolean v) {
        locationNotify = v;
    }

    public void setIgnoreKillProcess(boolean v) {
        ignoreKillProcess = v;
    }

    public void setEnableSimulateGps(boolean v) {
        enableSimulateGps = v;
    }

    public void setIsNeedLocationDescribe(boolean v) {
        needDescribe = v;
    }

    public void setIsNeedLocationPoiList(boolean v) {
        needPoiList = v;
    }
}
