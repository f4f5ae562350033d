// Stand-in for the Baidu Trace SDK class com.baidu.trace.Trace: which service and entity (device) a trace belongs to.
package com.baidu.trace;

public class Trace {
    private final long serviceId;
    private final String entityName;

    public Trace(long serviceId, String entityName) {
        this.serviceId = serviceId;
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
