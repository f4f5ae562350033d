// Stand-in for the Baidu Trace SDK class com.baidu.trace.LBSTraceClient: records points from the stubs.location property in memory.
package com.baidu.trace;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.trace.api.entity.LocRequest;
import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.api.track.HistoryTrackRequest;
import com.baidu.trace.api.track.HistoryTrackResponse;
import com.baidu.trace.api.track.LatestPoint;
import com.baidu.trace.api.track.LatestPointRequest;
import com.baidu.trace.api.track.LatestPointResponse;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.api.track.TrackPoint;
import com.baidu.trace.model.LatLng;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.SortType;
import com.baidu.trace.model.TraceLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LBSTraceClient {
    static final int NO_POINT = 3003;
    /** The track store: recorded points per entity name, oldest first, shared by every client in the process. */
    private static final Map<String, List<TrackPoint>> STORE = new HashMap<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private Trace trace;
    private boolean traceStarted, gathering;
    /**
     * The pack interval is stored but never read here, because each gather writes straight into
     * STORE; the real client packs gathered points and uploads them to the trace service every
     * pack interval.
     */
    private int gatherInterval = 5, packInterval = 30;
    private final Runnable gather = new Runnable() {
        @Override
        public void run() {
            if (!gathering) return;
            record(trace.getEntityName());
            main.postDelayed(this, gatherInterval * 1000L);
        }
    };

    public LBSTraceClient(Context context) {
    }

    /** Seconds; a running gather switches to the new interval. */
    public void setInterval(int gatherInterval, int packInterval) {
        this.gatherInterval = Math.max(1, gatherInterval);
        this.packInterval = Math.max(this.gatherInterval, packInterval);
        if (gathering) {
            main.removeCallbacks(gather);
            main.postDelayed(gather, this.gatherInterval * 1000L);
        }
    }

    /**
     * Always reports success on the next main-loop turn without contacting any service, unlike the
     * real client, whose start can fail.
     */
    public void startTrace(Trace trace, OnTraceListener listener) {
        this.trace = trace;
        traceStarted = true;
        main.post(() -> {
            if (listener != null) listener.onStartTraceCallback(0, "成功");
        });
    }

    public void stopTrace(Trace trace, OnTraceListener listener) {
        traceStarted = false;
        stopGathering();
        main.post(() -> {
            if (listener != null) listener.onStopTraceCallback(0, "成功");
        });
    }

    /** Records a point at once and then every gather interval, until stopGather or stopTrace. */
    public void startGather(OnTraceListener listener) {
        boolean ok = traceStarted && trace != null;
        if (ok && !gathering) {
            gathering = true;
            main.post(gather);
        }
        main.post(() -> {
            if (listener != null) listener.onStartGatherCallback(ok ? 0 : 12002, ok ? "成功" : "轨迹服务未开启");
        });
    }

    public void stopGather(OnTraceListener listener) {
        stopGathering();
        main.post(() -> {
            if (listener != null) listener.onStopGatherCallback(0, "成功");
        });
    }

    private void stopGathering() {
        gathering = false;
        main.removeCallbacks(gather);
    }

    /** Test hook: the points recorded for an entity, oldest first. */
    public static List<TrackPoint> recordedPoints(String entityName) {
        synchronized (STORE) {
            List<TrackPoint> list = STORE.get(entityName);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    private static void record(String entityName) {
        BDLocation fix = BDLocation.fromSetting(false);
        int type = fix.getLocType();
        if (type != BDLocation.TypeGpsLocation && type != BDLocation.TypeNetWorkLocation && type != BDLocation.TypeOffLineLocation) return;
        long now = System.currentTimeMillis() / 1000;
        LatLng here = new LatLng(fix.getLatitude(), fix.getLongitude());
        synchronized (STORE) {
            List<TrackPoint> list = STORE.computeIfAbsent(entityName, k -> new ArrayList<>());
            double speed = 0;
            if (!list.isEmpty()) {
                TrackPoint last = list.get(list.size() - 1);
                long dt = now - last.getLocTime();
                if (dt > 0) speed = DistanceUtil.getDistance(map(last.getLocation()), map(here)) / dt * 3.6;
            }
            Map<String, String> columns = new HashMap<>();
            columns.put("locate_mode", type == BDLocation.TypeGpsLocation ? "GPS/北斗定位" : "网络定位");
            list.add(new TrackPoint(here, now, fix.getRadius(), speed, columns));
        }
    }

    private static com.baidu.mapapi.model.LatLng map(LatLng p) {
        return new com.baidu.mapapi.model.LatLng(p.latitude, p.longitude);
    }

    private static TrackPoint newest(String entityName) {
        synchronized (STORE) {
            List<TrackPoint> list = STORE.get(entityName);
            return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
        }
    }

    /** Points of the entity with startTime <= locTime <= endTime (seconds), sorted, one 1-based page. */
    public void queryHistoryTrack(HistoryTrackRequest request, OnTrackListener listener) {
        List<TrackPoint> hits = new ArrayList<>();
        for (TrackPoint p : recordedPoints(request.getEntityName())) {
            if (p.getLocTime() >= request.getStartTime() && p.getLocTime() <= request.getEndTime()) hits.add(p);
        }
        if (request.getSortType() == SortType.desc) Collections.reverse(hits);
        int size = Math.max(1, request.getPageSize());
        int from = Math.max(0, request.getPageIndex() - 1) * size;
        List<TrackPoint> page = new ArrayList<>(hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size())));
        HistoryTrackResponse response = new HistoryTrackResponse(request.getTag(), 0, "成功", request.getEntityName(), hits.size(), page);
        main.post(() -> listener.onHistoryTrackCallback(response));
    }

    public void queryLatestPoint(LatestPointRequest request, OnTrackListener listener) {
        TrackPoint p = newest(request.getEntityName());
        LatestPointResponse response = p == null
                ? new LatestPointResponse(request.getTag(), NO_POINT, "没有轨迹点", request.getEntityName(), null)
                : new LatestPointResponse(request.getTag(), 0, "成功", request.getEntityName(), new LatestPoint(p));
        main.post(() -> listener.onLatestPointCallback(response));
    }

    /** The trace entity's newest point; before any is recorded, the device position itself. */
    public void queryRealTimeLoc(LocRequest request, OnEntityListener listener) {
        TrackPoint p = trace == null ? null : newest(trace.getEntityName());
        TraceLocation location;
        if (p != null) {
            location = new TraceLocation(0, "成功", p.getLocation().latitude, p.getLocation().longitude, p.getRadius(), (float) p.getSpeed(), p.getLocTime());
        } else {
            BDLocation fix = BDLocation.fromSetting(false);
            boolean ok = fix.getLocType() != BDLocation.TypeCriteriaException;
            location = new TraceLocation(ok ? 0 : NO_POINT, ok ? "成功" : "定位失败", fix.getLatitude(), fix.getLongitude(), fix.getRadius(), 0f, System.currentTimeMillis() / 1000);
        }
        main.post(realTime = () -> listener.onReceiveLocation(location));
    }

    private Runnable realTime;

    /** Drops a real-time answer not yet delivered. */
    public void stopRealTimeLoc() {
        if (realTime != null) main.removeCallbacks(realTime);
    }
}
