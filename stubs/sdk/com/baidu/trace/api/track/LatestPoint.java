// Stand-in for the Baidu Trace SDK class com.baidu.trace.api.track.LatestPoint.
package com.baidu.trace.api.track;

import com.baidu.trace.model.Point;

public class LatestPoint extends Point {
    public LatestPoint(Point p) {
        copyFrom(p);
    }
}
