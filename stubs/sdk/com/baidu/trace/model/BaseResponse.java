// Stand-in for the Baidu Trace SDK class com.baidu.trace.model.BaseResponse.
package com.baidu.trace.model;

public abstract class BaseResponse {
    protected int tag;
    protected int status;
    protected String message;

    protected BaseResponse(int tag, int status, String message) {
        this.tag = tag;
        this.status = status;
        this.message = message;
    }

    public int getTag() {
        return tag;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
