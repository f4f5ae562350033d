// Stand-in for the Baidu Trace SDK class com.baidu.trace.model.BaseRequest.
package com.baidu.trace.model;

public abstract class BaseRequest {
    protected int tag;
    protected long serviceId;

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }
}
