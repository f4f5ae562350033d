/*
 * Groups map items by screen grid cell and redraws all of its markers whenever the items change or
 * the map stops moving. A cell with one item shows that item's icon. A cell with several items
 * shows a count badge at their mean position. Two maps link each drawn marker back to its item or
 * cluster, so onMarkerClick can send taps to the item or cluster listener. A cluster tap that is
 * not handled zooms in. Badge icons are cached by count.
 */
package com.zaldalio.gzk.clusterutil.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 标注聚合：按屏幕网格把相互靠近的标注合并成一个带数量的标注，地图缩放或移动结束后重新聚合。
 * Set it on the map as both the status-change and the marker-click listener.
 */
public class ClusterManager<T extends ClusterItem> implements BaiduMap.OnMapStatusChangeListener,
		BaiduMap.OnMarkerClickListener {
	/** Items closer than this on screen (in dp) share one grid cell and so one marker. */
	private static final int GRID_SIZE_DP = 80;

	private final BaiduMap mMap;
	private final float mDensity;
	/**
	 * All items in the order they were added. addItems keeps duplicates, and each copy is counted
	 * in the badges.
	 */
	private final List<T> mItems = new ArrayList<T>();
	/**
	 * Only the markers drawn in the last cluster pass. cluster removes them and rebuilds them.
	 */
	private final Map<Marker, T> mItemMarkers = new HashMap<Marker, T>();
	private final Map<Marker, StaticCluster<T>> mClusterMarkers = new HashMap<Marker, StaticCluster<T>>();
	/**
	 * Never cleared, so one icon stays for each count that has been drawn.
	 */
	private final Map<Integer, BitmapDescriptor> mClusterIcons = new HashMap<Integer, BitmapDescriptor>();
	private OnClusterItemClickListener<T> mItemClickListener;
	private OnClusterClickListener<T> mClusterClickListener;
	private OnMapStatusChangeListener<T> mMapStatusChangeListener;

	public interface OnClusterItemClickListener<T extends ClusterItem> {
		boolean onClusterItemClick(T item);
	}

	public interface OnClusterClickListener<T extends ClusterItem> {
		boolean onClusterClick(Cluster<T> cluster);
	}

	/**
	 * The value this returns is ignored.
	 */
	public interface OnMapStatusChangeListener<T extends ClusterItem> {
		boolean onMapStatusChangeFinish(MapStatus mapStatus);
	}

	public ClusterManager(Context context, BaiduMap map) {
		mMap = map;
		// Screen density, used to turn the dp sizes into pixels.
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
		mItemClickListener = listener;
	}

	public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
		mClusterClickListener = listener;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener<T> listener) {
		mMapStatusChangeListener = listener;
	}

	public void clearItems() {
		mItems.clear();
		cluster();
	}

	public void addItems(Collection<T> items) {
		mItems.addAll(items);
		cluster();
	}

	/**
	 * Replaces the markers this manager drew. The grid is fixed to the world (cell 0 starts at
	 * latitude 0, longitude 0), so panning alone does not regroup items.
	 */
	private void cluster() {
		// Only markers this manager drew are removed. Other overlays on the map stay.
		for (Marker marker : mItemMarkers.keySet()) {
			marker.remove();
		}
		for (Marker marker : mClusterMarkers.keySet()) {
			marker.remove();
		}
		mItemMarkers.clear();
		mClusterMarkers.clear();
		Projection projection = mMap.getProjection();
		// Without a projection, or with no items, the map is left empty until the next call.
		if (projection == null || mItems.isEmpty()) {
			return;
		}
		Point origin = projection.toScreenLocation(new LatLng(0, 0));
		// The cell size in pixels. At density 2, 80 dp gives 160 px.
		double grid = GRID_SIZE_DP * mDensity;
		// Insertion order keeps markers in the order of each cell's first item.
		Map<String, StaticCluster<T>> cells = new LinkedHashMap<String, StaticCluster<T>>();
		for (T item : mItems) {
			Point p = projection.toScreenLocation(item.getPosition());
			// Example: with origin (100, 50), a point at (420, 300) and grid 160, x gives 320/160
			// = 2 and y gives 250/160 ≈ 1.56, which floors to 1, so the key is "2:1". Floor puts
			// -10/160 into cell -1. A plain cast would truncate it to 0 and merge it with cell 0.
			String key = (long) Math.floor((p.x - origin.x) / grid) + ":" + (long) Math.floor((p.y - origin.y) / grid);
			StaticCluster<T> cell = cells.get(key);
			if (cell == null) {
				cell = new StaticCluster<T>();
				cells.put(key, cell);
			}
			cell.items.add(item);
		}
		for (StaticCluster<T> cell : cells.values()) {
			// One item keeps its own icon and position. Two or more get a count badge at their
			// mean position.
			if (cell.items.size() == 1) {
				T item = cell.items.get(0);
				mItemMarkers.put(addMarker(item.getPosition(), item.getBitmapDescriptor()), item);
			} else {
				mClusterMarkers.put(addMarker(cell.getPosition(), getClusterIcon(cell.items.size())), cell);
			}
		}
	}

	private Marker addMarker(LatLng position, BitmapDescriptor icon) {
		return (Marker) mMap.addOverlay(new MarkerOptions().position(position).icon(icon));
	}

	/**
	 * A round badge with the item count, one cached icon per count.
	 */
	private BitmapDescriptor getClusterIcon(int count) {
		BitmapDescriptor icon = mClusterIcons.get(count);
		if (icon != null) {
			return icon;
		}
		// The badge is 40 dp square, with a 14 dp label.
		int size = (int) (40 * mDensity);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// There are three colour bands: under 10, 10 to 49, and 50 or more.
		paint.setColor(count < 10 ? Color.parseColor("#2f87f6") : count < 50 ? Color.parseColor("#f5a623")
				: Color.parseColor("#e5483c"));
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(14 * mDensity);
		paint.setTextAlign(Paint.Align.CENTER);
		// ascent is negative and descent is positive. Subtracting half their sum moves the
		// baseline down so the digits are centred vertically.
		canvas.drawText(String.valueOf(count), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
		icon = BitmapDescriptorFactory.fromBitmap(bitmap);
		mClusterIcons.put(count, icon);
		return icon;
	}

	@Override
	public void onMapStatusChangeStart(MapStatus status) {
	}

	@Override
	public void onMapStatusChangeStart(MapStatus status, int reason) {
	}

	@Override
	public void onMapStatusChange(MapStatus status) {
	}

	@Override
	public void onMapStatusChangeFinish(MapStatus status) {
		// The manager reclusters first, so the outside listener sees the new markers.
		cluster();
		if (mMapStatusChangeListener != null) {
			mMapStatusChangeListener.onMapStatusChangeFinish(status);
		}
	}

	/**
	 * A cluster the listener does not take is zoomed into by two levels around its centre.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		T item = mItemMarkers.get(marker);
		if (item != null) {
			// A false return, including when no listener is set, leaves the map's default handling
			// in place.
			return mItemClickListener != null && mItemClickListener.onClusterItemClick(item);
		}
		StaticCluster<T> cluster = mClusterMarkers.get(marker);
		// The marker was not drawn by this manager, so the tap is passed on.
		if (cluster == null) {
			return false;
		}
		if (mClusterClickListener != null && mClusterClickListener.onClusterClick(cluster)) {
			return true;
		}
		// Zooms in two levels around the cluster's mean position, which usually splits the cluster
		// on the next finish.
		mMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(cluster.getPosition(),
				mMap.getMapStatus().zoom + 2));
		return true;
	}

	private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
		final List<T> items = new ArrayList<T>();

		@Override
		public Collection<T> getItems() {
			return items;
		}

		/** The mean position of the items. */
		LatLng getPosition() {
			double lat = 0, lng = 0;
			for (T item : items) {
				lat += item.getPosition().latitude;
				lng += item.getPosition().longitude;
			}
			// Only called for cells with two or more items, so the division is never by zero.
			return new LatLng(lat / items.size(), lng / items.size());
		}
	}
}
