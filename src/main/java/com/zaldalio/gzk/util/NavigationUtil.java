/*
 * Opens the Baidu Map app to navigate from a point labelled "当前位置" to an end point that may carry
 * a name. The navi value chooses the mode: 0 walks and first checks that the Baidu Map package is
 * installed, 1 drives, 2 opens a transit route through startRoutePlanTransit, and any other value
 * does nothing. Whenever a Baidu call throws, the method shows a toast asking the user to install
 * Baidu Map and does not pass the exception on.
 */
package com.zaldalio.gzk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.mapapi.utils.route.BaiduMapRoutePlan;
import com.baidu.mapapi.utils.route.RouteParaOption;

import java.util.ArrayList;
import java.util.List;

/**
 * 调用百度地图导航
 */
public class NavigationUtil {

	public static void navigation(Context mContext, int navi,
			final LatLng start, final LatLng end, final String _endName) {
		NaviParaOption para = new NaviParaOption();
		para.startName("当前位置");
		LatLng startPoint = start;
		para.startPoint(startPoint);

		// The end name is set only when it is non-empty, so the map app receives only the
		// coordinates otherwise.
		if (!StringUtil.isEmpty(_endName)) {
			para.endName(_endName);
		}

		LatLng endPoint = end;
		para.endPoint(endPoint);
		try {
			if (navi == 0) {
				// 步行导航
				if (isAvilible(mContext, "com.baidu.BaiduMap")) {//传入指定应用包名
					BaiduMapNavigation
							.openBaiduMapWalkNavi(para, mContext);
				} else {//未安装
					ToastUtil.showToast("请安装百度地图进行导航");
				}
			} else if (navi == 1) {
				// 驾车导航
				BaiduMapNavigation.openBaiduMapNavi(para, mContext);

			} else if (navi == 2) {
				// 公交导航
				startRoutePlanTransit(mContext, start, end, _endName);
			}

		} catch (BaiduMapAppNotSupportNaviException e) {
			ToastUtil.showToast("请安装百度地图进行导航");
		} catch (Exception e) {
			ToastUtil.showToast("请安装百度地图进行导航");
		}
	}

	/**
	 * Builds a RouteParaOption from the same start, end and optional name, because transit uses
	 * the route-plan API instead of NaviParaOption.
	 */
	private static void startRoutePlanTransit(Context mContext, LatLng start,
			LatLng end, final String _endName) {
		// 构建公交换乘路线参数
		RouteParaOption para = new RouteParaOption();
		para.startName("当前位置");
		LatLng startPoint = start;
		para.startPoint(startPoint);
		if (!StringUtil.isEmpty(_endName)) {
			para.endName(_endName);
		}
		LatLng endPoint = end;
		para.endPoint(endPoint);
		try {
			BaiduMapRoutePlan.openBaiduMapTransitRoute(para,
					mContext);

		} catch (BaiduMapAppNotSupportNaviException e) {
			ToastUtil.showToast("请安装百度地图进行导航");
		} catch (Exception e) {
			ToastUtil.showToast("请安装百度地图进行导航");
		}
	}

	/**
	 * Lists every installed package and checks for an exact package-name match.
	 */
	private static boolean isAvilible(Context context, String packageName) {
		// 获取packagemanager
		final PackageManager packageManager = context.getPackageManager();
		// 获取所有已安装程序的包信息
		List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
		// 用于存储所有已安装程序的包名
		List<String> packageNames = new ArrayList<String>();
		// 从packageInfos中将包名逐一取出，存入packageNames中
		if (packageInfos != null) {
			for (int i = 0; i < packageInfos.size(); i++) {
				String packName = packageInfos.get(i).packageName;
				packageNames.add(packName);
			}
		}
		// 判断packageNames中是否有目标程序的包名，有TRUE，没有FALSE
		return packageNames.contains(packageName);
	}

}
