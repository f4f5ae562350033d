/*
 * A group of map items drawn as one marker. getItems returns its members.
 */
package com.zaldalio.gzk.clusterutil.clustering;

import java.util.Collection;

/**
 * 屏幕上相互靠近、合并成一个标注显示的一组标注
 */
public interface Cluster<T extends ClusterItem> {
	Collection<T> getItems();
}
