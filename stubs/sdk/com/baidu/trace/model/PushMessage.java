// Stand-in for the Baidu Trace SDK class com.baidu.trace.model.PushMessage (nothing is pushed).
package com.baidu.trace.model;

public class PushMessage {
}
