// Stand-in for the Baidu Trace SDK class com.baidu.trace.api.track.HistoryTrackResponse.
package com.baidu.trace.api.track;

import com.baidu.trace.model.BaseResponse;

import java.util.List;

public class HistoryTrackResponse extends BaseResponse {
    private final String entityName;
    private final int total;
    private final List<TrackPoint> trackPoints;

    public HistoryTrackResponse(int tag, int status, String message, String entityName, int total, List<TrackPoint> trackPoints) {
        super(tag, status, message);
        this.entityName = entityName;
        this.total = total;
        this.trackPoints = trackPoints;
    }

    /** All points in the time window, over every page. */
    public int getTotal() {
        return total;
    }

    public List<TrackPoint> getTrackPoints() {
        return trackPoints;
    }

    @Override
    public String toString() {
        return "HistoryTrackResponse [tag=" + tag + ", status=" + status + ", message=" + message + ", entityName="
                + entityName + ", total=" + total + ", size=" + trackPoints.size() + "]";
    }
}
