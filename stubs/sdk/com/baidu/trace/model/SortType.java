// Stand-in for the Baidu Trace SDK enum com.baidu.trace.model.SortType.
package com.baidu.trace.model;

public enum SortType { asc, desc }
