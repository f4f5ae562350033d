/*
 * A map item that can be grouped, with its position and its own icon for when it is drawn alone.
 */
package com.zaldalio.gzk.clusterutil.clustering;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.model.LatLng;

/**
 * 可聚合的地图标注
 */
public interface ClusterItem {
	LatLng getPosition();

	BitmapDescriptor getBitmapDescriptor();
}
