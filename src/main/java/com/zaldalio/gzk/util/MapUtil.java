package com.zaldalio.gzk.util;

import android.graphics.Color;
import android.graphics.Point;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.trace.api.track.TrackPoint;
import com.baidu.trace.model.TraceLocation;
import com.zaldalio.gzk.App;
import com.zaldalio.gzk.bean.CurrentLocation;
import com.zaldalio.gzk.bean.PathPosition;

import java.util.List;

/**
 * 轨迹地图工具：地图生命周期、当前位置标注与跟随、按速度着色的轨迹绘制
 */
public class MapUtil {
	private static final float DEFAULT_ZOOM = 17f;
	/** Speeds at or above this many km/h get the last gradient colour. */
	private static final float MAX_GRADIENT_SPEED = 60f;

	private MapView mapView = null;
	private BaiduMap baiduMap = null;
	private Marker moveMarker = null;
	private int mapViewHeight = 0;
	private boolean isHistoryTrace = false;

	public void init(MapView view) {
		mapView = view;
		baiduMap = view.getMap();
	}

	public void onResume() {
		if (mapView != null) {
			mapView.onResume();
		}
	}

	public void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}
	}

	public void setMapViewHeight(int height) {
		mapViewHeight = height;
	}

	/**
	 * In history mode the last point of the track gets the end icon; otherwise it is the moving
	 * current-position marker, which the map follows.
	 */
	public void setIsHistoryTrace(boolean isHistoryTrace) {
		this.isHistoryTrace = isHistoryTrace;
	}

	/**
	 * Centres on the last known position, else on the first end point of the current route.
	 */
	public void setCenter(App trackApp) {
		LatLng center = null;
		if (!CommonUtil.isZeroPoint(CurrentLocation.latitude, CurrentLocation.longitude)) {
			center = new LatLng(CurrentLocation.latitude, CurrentLocation.longitude);
		} else if (trackApp.curDuanluomingxi != null && trackApp.curDuanluomingxi.endPoints.size() > 0) {
			PathPosition position = trackApp.curDuanluomingxi.endPoints.get(0);
			center = new LatLng(position.lat, position.lng);
		}
		if (center != null && baiduMap != null) {
			baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(center, DEFAULT_ZOOM));
		}
	}

	/**
	 * Moves the camera to the point when it lies outside the middle of the map (a sixth of the
	 * size from each edge), and with showMarker puts the current-position marker there.
	 */
	public void updateStatus(LatLng currentPoint, boolean showMarker) {
		if (baiduMap == null || currentPoint == null) {
			return;
		}
		int width = mapView.getWidth();
		int height = mapViewHeight > 0 ? mapViewHeight : mapView.getHeight();
		Point screen = baiduMap.getProjection() == null ? null
				: baiduMap.getProjection().toScreenLocation(currentPoint);
		if (screen == null || width <= 0 || height <= 0 || screen.x < width / 6 || screen.x > width * 5 / 6
				|| screen.y < height / 6 || screen.y > height * 5 / 6) {
			baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(currentPoint));
		}
		if (showMarker) {
			BaiduBitmapUtil.init();
			if (moveMarker != null) {
				moveMarker.remove();
			}
			moveMarker = addMarker(currentPoint, BaiduBitmapUtil.bmGcoding);
		}
	}

	/**
	 * Fits the camera to all points.
	 */
	public void animateMapStatus(List<LatLng> points) {
		if (baiduMap == null || points == null || points.size() == 0) {
			return;
		}
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (LatLng point : points) {
			builder.include(point);
		}
		baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
	}

	/**
	 * Draws one track segment coloured per point. isStart puts the start icon on its first point;
	 * isEnd marks its last point (see setIsHistoryTrace).
	 */
	public void drawHistoryTrack(List<LatLng> points, List<Integer> colors, boolean isStart, boolean isEnd) {
		if (baiduMap == null || points == null || points.size() == 0) {
			return;
		}
		BaiduBitmapUtil.init();
		if (points.size() > 1) {
			PolylineOptions options = new PolylineOptions().width(10).points(points);
			if (colors != null && colors.size() >= points.size() - 1) {
				options.colorsValues(colors);
			} else {
				options.color(getGradientColorValue(0));
			}
			baiduMap.addOverlay(options);
		}
		if (isStart) {
			addMarker(points.get(0), BaiduBitmapUtil.bmStart);
		}
		if (isEnd) {
			LatLng last = points.get(points.size() - 1);
			if (isHistoryTrace) {
				addMarker(last, BaiduBitmapUtil.bmEnd);
			} else {
				updateStatus(last, true);
			}
		}
	}

	private Marker addMarker(LatLng point, BitmapDescriptor icon) {
		return (Marker) baiduMap.addOverlay(new MarkerOptions().position(point).icon(icon));
	}

	/**
	 * Colour for a speed in km/h: green when standing, yellow at half of 60 km/h, red from 60.
	 */
	public static int getGradientColorValue(float speed) {
		float ratio = Math.max(0, Math.min(1, speed / MAX_GRADIENT_SPEED));
		int red = ratio < 0.5f ? (int) (255 * ratio * 2) : 255;
		int green = ratio < 0.5f ? 200 : (int) (200 * (1 - ratio) * 2);
		return Color.argb(255, red, green, 0);
	}

	/**
	 * Null for a missing or zero position.
	 */
	public static LatLng convertTraceLocation2Map(TraceLocation location) {
		if (location == null || CommonUtil.isZeroPoint(location.getLatitude(), location.getLongitude())) {
			return null;
		}
		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	/**
	 * Null for a missing or zero position.
	 */
	public static LatLng convertTrace2Map(com.baidu.trace.model.LatLng traceLatLng) {
		if (traceLatLng == null || CommonUtil.isZeroPoint(traceLatLng.getLatitude(), traceLatLng.getLongitude())) {
			return null;
		}
		return new LatLng(traceLatLng.getLatitude(), traceLatLng.getLongitude());
	}

	/**
	 * Speed in km/h at index: the distance from the previous point over the time between them.
	 * The first point, or two points with the same time, give the speed the point reports.
	 */
	public static double calcSpeed(List<TrackPoint> trackPoints, int index) {
		TrackPoint point = trackPoints.get(index);
		if (index == 0) {
			return point.getSpeed();
		}
		TrackPoint previous = trackPoints.get(index - 1);
		long seconds = point.getLocTime() - previous.getLocTime();
		if (seconds <= 0) {
			return point.getSpeed();
		}
		return distancePoint(previous, point) / seconds * 3.6;
	}

	/**
	 * Distance in metres.
	 */
	public static double distancePoint(TrackPoint start, TrackPoint end) {
		com.baidu.trace.model.LatLng a = start.getLocation(), b = end.getLocation();
		return DistanceUtil.getDistance(new LatLng(a.getLatitude(), a.getLongitude()),
				new LatLng(b.getLatitude(), b.getLongitude()));
	}
}
