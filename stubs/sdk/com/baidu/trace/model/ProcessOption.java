// Stand-in for the Baidu Trace SDK class com.baidu.trace.model.ProcessOption (held; points are returned as recorded).
package com.baidu.trace.model;

public class ProcessOption {
    boolean needDenoise, needVacuate, needMapMatch;
    int radiusThreshold;

    public void setNeedDenoise(boolean v) {
        needDenoise = v;
    }

    public void setNeedVacuate(boolean v) {
        needVacuate = v;
    }

    public void setNeedMapMatch(boolean v) {
        needMapMatch = v;
    }

    public void setRadiusThreshold(int v) {
        radiusThreshold = v;
    }
}
