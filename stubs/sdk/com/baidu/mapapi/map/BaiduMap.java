// Stand-in for the Baidu Map SDK class com.baidu.mapapi.map.BaiduMap: camera, overlays and listeners, no tiles.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the camera as a target and zoom, along with the overlays and the listeners. Projection
 * converts between these and pixels, using the view's size or, before layout, the screen's. Taps
 * and drags from the view, and the perform hooks, call the listeners directly. Camera updates
 * never animate here, unlike the Baidu SDK: the state changes at once and the status callbacks
 * arrive together afterwards.
 */
public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    static final float MIN_ZOOM = 3, MAX_ZOOM = 21;
    static final int REASON_GESTURE = 1, REASON_DEVELOPER_CHANGE = 3;

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationClickListener {
        boolean onMyLocationClick();
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        void onMapPoiClick(MapPoi poi);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Overlay> overlays = new ArrayList<>();
    private LatLng target = new LatLng(39.915, 116.404);
    private float zoom = 12;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private boolean loaded;
    private OnMapStatusChangeListener statusListener;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationClickListener myLocationClickListener;
    private OnMapTouchListener touchListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback loadedCallback;

    BaiduMap(MapView view) {
        this.view = view;
    }

    private int width() {
        int w = view.getWidth();
        return w > 0 ? w : view.getResources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        int h = view.getHeight();
        return h > 0 ? h : view.getResources().getDisplayMetrics().heightPixels;
    }

    public MapStatus getMapStatus() {
        int w = width(), h = height();
        Projection p = getProjection();
        LatLng nw = p.fromScreen(0, 0), se = p.fromScreen(w, h);
        LatLngBounds bound = new LatLngBounds(new LatLng(nw.latitude, se.longitude), new LatLng(se.latitude, nw.longitude));
        return new MapStatus(target, zoom, new Point(w / 2, h / 2), bound);
    }

    public Projection getProjection() {
        return new Projection(target, zoom, width(), height());
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void setMapStatus(MapStatusUpdate update) {
        moveCamera(update.target, zoomOf(update), REASON_DEVELOPER_CHANGE);
    }

    /**
     * Jumps at once just like setMapStatus; in the Baidu SDK this call moves the camera in an
     * animation.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        moveCamera(update.target, zoomOf(update), REASON_DEVELOPER_CHANGE);
    }

    private float zoomOf(MapStatusUpdate update) {
        if (update.bounds == null) return update.zoom;
        float z = MAX_ZOOM;
        while (z > MIN_ZOOM) {
            Projection p = new Projection(update.target, z, width(), height());
            Point ne = p.toScreenLocation(update.bounds.northeast), sw = p.toScreenLocation(update.bounds.southwest);
            if (sw.x >= 0 && ne.x <= width() && ne.y >= 0 && sw.y <= height()) break;
            z -= 0.5f;
        }
        return z;
    }

    /** Sets the camera at once; the start/change/finish callbacks follow on the main looper. */
    void moveCamera(LatLng newTarget, float newZoom, int reason) {
        final MapStatus before = getMapStatus();
        if (newTarget != null) target = newTarget;
        if (!Float.isNaN(newZoom)) zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        final MapStatus after = getMapStatus();
        view.invalidate();
        main.post(() -> {
            OnMapStatusChangeListener l = statusListener;
            if (l == null) return;
            l.onMapStatusChangeStart(before);
            l.onMapStatusChangeStart(before, reason);
            l.onMapStatusChange(after);
            l.onMapStatusChangeFinish(after);
        });
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay o = options.create();
        o.map = this;
        overlays.add(o);
        view.invalidate();
        return o;
    }

    void removeOverlay(Overlay o) {
        overlays.remove(o);
        o.map = null;
        view.invalidate();
    }

    /** The overlays on the map, oldest first. */
    public List<Overlay> getOverlays() {
        return new ArrayList<>(overlays);
    }

    public void clear() {
        for (Overlay o : overlays) o.map = null;
        overlays.clear();
        view.invalidate();
    }

    public List<Marker> getMarkersInBounds(LatLngBounds bounds) {
        List<Marker> result = new ArrayList<>();
        if (bounds == null) return result;
        for (Overlay o : overlays) {
            if (o instanceof Marker && bounds.contains(((Marker) o).position)) result.add((Marker) o);
        }
        return result;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.invalidate();
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        view.invalidate();
    }

    public MyLocationData getLocationData() {
        return myLocationData;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener l) {
        statusListener = l;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) {
        markerClickListener = l;
    }

    public void setOnMyLocationClickListener(OnMyLocationClickListener l) {
        myLocationClickListener = l;
    }

    public void setOnMapTouchListener(OnMapTouchListener l) {
        touchListener = l;
    }

    public void setOnMapClickListener(OnMapClickListener l) {
        mapClickListener = l;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (loaded) main.post(this::fireLoaded);
    }

    void onFirstLayout() {
        if (loaded) return;
        loaded = true;
        main.post(this::fireLoaded);
    }

    private void fireLoaded() {
        if (loadedCallback != null) loadedCallback.onMapLoaded();
    }

    /** Test hook: a tap on the marker. Returns what the listener returns, false with none. */
    public boolean performMarkerClick(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    /** Test hook: a tap on an empty spot of the map. */
    public void performMapClick(LatLng point) {
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    /** Test hook: a tap on the my-location dot. */
    public boolean performMyLocationClick() {
        return myLocationClickListener != null && myLocationClickListener.onMyLocationClick();
    }

    void dispatchTouch(MotionEvent event) {
        if (touchListener != null) touchListener.onTouch(event);
    }

    /** A tap at a screen point reaches the topmost marker there, else the location dot, else the map. */
    void tap(float x, float y, float radius) {
        Projection p = getProjection();
        for (int i = overlays.size() - 1; i >= 0; i--) {
            Overlay o = overlays.get(i);
            if (!(o instanceof Marker)) continue;
            Point s = p.toScreenLocation(((Marker) o).position);
            // The marker hit area is a fixed box around the anchor: radius wide on each side, from
            // two radii above to half a radius below. The Baidu SDK uses the bounds of the
            // marker's icon instead.
            if (Math.abs(x - s.x) <= radius && y <= s.y + radius / 2 && y >= s.y - 2 * radius) {
                performMarkerClick((Marker) o);
                return;
            }
        }
        if (myLocationEnabled && myLocationData != null) {
            Point s = p.toScreenLocation(new LatLng(myLocationData.latitude, myLocationData.longitude));
            if (Math.hypot(x - s.x, y - s.y) <= radius) {
                performMyLocationClick();
                return;
            }
        }
        // Every tap that misses the markers and the location dot goes to onMapClick; this stub
        // never calls onMapPoiClick, which the Baidu SDK calls for taps on map labels.
        performMapClick(p.fromScreen(x, y));
    }

    /** A drag moves the target by the finger's path; start and finish come with the gesture. */
    void drag(float dx, float dy, int phase) {
        Projection p = getProjection();
        if (phase == 0 && statusListener != null) {
            statusListener.onMapStatusChangeStart(getMapStatus());
            statusListener.onMapStatusChangeStart(getMapStatus(), REASON_GESTURE);
        }
        if (dx != 0 || dy != 0) {
            target = p.fromScreen(width() / 2.0 - dx, height() / 2.0 - dy);
            view.invalidate();
            if (statusListener != null) statusListener.onMapStatusChange(getMapStatus());
        }
        if (phase == 2 && statusListener != null) statusListener.onMapStatusChangeFinish(getMapStatus());
    }

    /** Plain drawing of the overlays on a flat background, for screenshots. */
    void render(Canvas c, float density) {
        // Satellite mode is only a darker background colour here.
        c.drawColor(mapType == MAP_TYPE_SATELLITE ? 0xff3d5a3a : 0xfff2efe9);
        Projection p = getProjection();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Overlay o : overlays) {
            if (o instanceof Polyline) {
                Polyline l = (Polyline) o;
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(l.color);
                paint.setStrokeWidth(l.width);
                for (int i = 1; i < l.points.size(); i++) {
                    if (l.colors != null && i - 1 < l.colors.size()) paint.setColor(l.colors.get(i - 1));
                    Point a = p.toScreenLocation(l.points.get(i - 1)), b = p.toScreenLocation(l.points.get(i));
                    c.drawLine(a.x, a.y, b.x, b.y, paint);
                }
            } else if (o instanceof Circle) {
                Circle k = (Circle) o;
                Point s = p.toScreenLocation(k.center);
                float r = p.metersToEquatorPixels(k.radius);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(k.fillColor);
                c.drawCircle(s.x, s.y, r, paint);
                if (k.stroke != null) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(k.stroke.color);
                    paint.setStrokeWidth(k.stroke.strokeWidth);
                    c.drawCircle(s.x, s.y, r, paint);
                }
            } else if (o instanceof Marker) {
                Point s = p.toScreenLocation(((Marker) o).position);
                paint.setStyle(Paint.Style.FILL);
                // Markers are drawn as a red dot above the anchor rather than as their icon.
                paint.setColor(0xffd93025);
                c.drawCircle(s.x, s.y - 8 * density, 6 * density, paint);
            }
        }
        if (myLocationEnabled && myLocationData != null) {
            Point s = p.toScreenLocation(new LatLng(myLocationData.latitude, myLocationData.longitude));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff1a73e8);
            c.drawCircle(s.x, s.y, 6 * density, paint);
        }
    }
}
