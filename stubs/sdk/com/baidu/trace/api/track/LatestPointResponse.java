// Stand-in for the Baidu Trace SDK class com.baidu.trace.api.track.LatestPointResponse.
package com.baidu.trace.api.track;

import com.baidu.trace.model.BaseResponse;

public class LatestPointResponse extends BaseResponse {
    private final String entityName;
    private final LatestPoint latestPoint;

    public LatestPointResponse(int tag, int status, String message, String entityName, LatestPoint latestPoint) {
        super(tag, status, message);
        this.entityName = entityName;
        this.latestPoint = latestPoint;
    }

    public LatestPoint getLatestPoint() {
        return latestPoint;
    }

    @Override
    public String toString() {
        return "LatestPointResponse [tag=" + tag + ", status=" + status + ", message=" + message + ", entityName="
                + entityName + ", latestPoint=" + latestPoint + "]";
    }
}
