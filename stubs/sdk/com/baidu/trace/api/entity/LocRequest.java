// Stand-in for the Baidu Trace SDK class com.baidu.trace.api.entity.LocRequest.
package com.baidu.trace.api.entity;

import com.baidu.trace.model.BaseRequest;

public class LocRequest extends BaseRequest {
    public LocRequest(long serviceId) {
        this.serviceId = serviceId;
    }
}
