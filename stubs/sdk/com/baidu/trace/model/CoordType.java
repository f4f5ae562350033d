// Stand-in for the Baidu Trace SDK enum com.baidu.trace.model.CoordType.
package com.baidu.trace.model;

public enum CoordType { bd09ll }
