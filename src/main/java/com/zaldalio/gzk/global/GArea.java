/*
 * Loads a province and city tree once from an asset file and matches free-text locations against
 * its city names.
 */
package com.zaldalio.gzk.global;

import android.text.TextUtils;

import com.zaldalio.gzk.bean.AreaBean;
import com.zaldalio.gzk.util.ObjectCacheUtils;

import java.util.List;

public class GArea {
	private static GArea area;
	/**
	 * Root node; its childAreas are provinces, and their childAreas are cities.
	 */
	private AreaBean mProvinceBeans;

	private GArea() {
		mProvinceBeans = (AreaBean) ObjectCacheUtils.readObjForAssets("area.gzk");
	}

	public static GArea getArea() {
		if (area == null) {
			area = new GArea();
		}
		return area;
	}

	public AreaBean getAreaBean() {
		return mProvinceBeans;
	}

	/**
	 * Returns the first city in tree order whose name appears in location, or null. The full name
	 * is tried before the shortened one.
	 */
	public String getCity(String location) {
		if (TextUtils.isEmpty(location)) {
			return null;
		}

		List<AreaBean> provinceBeans = mProvinceBeans.childAreas;
		for (AreaBean beans : provinceBeans) {

			List<AreaBean> cityBeans = beans.childAreas;
			for (AreaBean cityBean : cityBeans) {
				String city = cityBean.name;

				if (location.contains(city)) {
					return city;
				}

				// Also match the city name without its trailing "\u5e02" suffix
				if (city.contains("\u5e02")) {
					// Drops the last character; the full stored name is still what gets returned.
					city = city.substring(0, city.length() - 1);
					if (location.contains(city)) {
						return cityBean.name;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Empties the root's children and drops the singleton, so the next getArea reads the asset
	 * again.
	 */
	public static void clear() {
		if (area != null && area.mProvinceBeans != null) {
			area.mProvinceBeans.childAreas.clear();
			area.mProvinceBeans = null;
		}
		area = null;
	}
}
