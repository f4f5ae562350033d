// Stand-in for the Baidu Trace SDK class com.baidu.trace.api.entity.OnEntityListener.
package com.baidu.trace.api.entity;

import com.baidu.trace.model.TraceLocation;

public abstract class OnEntityListener {
    public void onReceiveLocation(TraceLocation location) {
    }
}
