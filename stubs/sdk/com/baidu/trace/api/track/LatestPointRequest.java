// Stand-in for the Baidu Trace SDK class com.baidu.trace.api.track.LatestPointRequest.
package com.baidu.trace.api.track;

import com.baidu.trace.model.BaseRequest;
import com.baidu.trace.model.ProcessOption;

public class LatestPointRequest extends BaseRequest {
    private String entityName;
    private ProcessOption processOption;

    public LatestPointRequest(int tag, long serviceId, String entityName) {
        this.tag = tag;
        this.serviceId = serviceId;
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Stored only; the Trace service applies this processing, but this stub does not.
     */
    public void setProcessOption(ProcessOption processOption) {
        this.processOption = processOption;
    }
}
