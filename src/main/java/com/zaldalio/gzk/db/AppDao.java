/*
 * Caches the current user's app list in the content provider's app table and reads it back. addAll
 * first clears the table and then inserts each item tagged with GInfo's uid. getItemList queries
 * the rows for that uid and maps each one to an AppItemBean. When no row matches or the query
 * returns null, it falls back to a fixed built-in list. GInfo's uid must be set before any call,
 * because it decides which rows are written and read.
 */
package com.zaldalio.gzk.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.AppBean;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.util.SystemUtility;

import java.util.ArrayList;
import java.util.List;

public class AppDao {

	/**
	 * Passes no selection, so every row is removed, including rows stored under other uids.
	 */
	private static void delete(Context context) {
		context.getContentResolver().delete(DBProvider.CONTENT_URI_APP, null, null);
	}

	/**
	 * Replaces rather than merges. An empty list leaves the table empty, so the next getItemList
	 * returns the default list.
	 */
	public static void addAll(Context context, List<AppBean.AppItemBean> list) {
		delete(context);
		for (AppBean.AppItemBean appBean : list) {
			add(context, appBean);
		}
	}

	private static void add(Context context, AppBean.AppItemBean app) {
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues value = new ContentValues();
		// Stamps each row with the uid current at insert time; getItemList filters on this column.
		value.put("app_uid", GInfo.getInstance().uid);
		value.put("app_id", app.app_id);
		value.put("app_name", app.app_name);
		value.put("app_icon", app.icon_url);
		contentResolver.insert(DBProvider.CONTENT_URI_APP, value);
	}

	public static List<AppBean.AppItemBean> getItemList(Context context) {
		// The uid is written into the selection text inside quotes rather than passed as a
		// selection argument.
		String selection = "app_uid = \"" + GInfo.getInstance().uid + "\"";
		List<AppBean.AppItemBean> list = new ArrayList<AppBean.AppItemBean>();
		Cursor cursor = context.getContentResolver().query(DBProvider.CONTENT_URI_APP, null, selection, null, null);
		// moveToFirst is false for zero rows, so an empty result and a null cursor both lead to
		// the default list.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				list.add(getAppBean(cursor));
			} while (cursor.moveToNext());
		} else {
			list = getDefaultList(context);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	
	/**
	 * Reads the row the cursor is on; the icon is stored under app_icon and returned as icon_url.
	 */
	private static AppBean.AppItemBean getAppBean(Cursor cursor) {
		AppBean.AppItemBean app = new AppBean.AppItemBean();
		app.app_id = cursor.getString(cursor.getColumnIndex("app_id"));
		app.app_name = cursor.getString(cursor.getColumnIndex("app_name"));
		app.icon_url = cursor.getString(cursor.getColumnIndex("app_icon"));
		return app;
	}

	private static List<AppBean.AppItemBean> getDefaultList(Context context) {
		List<AppBean.AppItemBean> list = new ArrayList<AppBean.AppItemBean>();
		// The sign-in entry is added only when SystemUtility.needKaoqinqiandao returns true, so
		// the default list holds eight items or seven.
		if (SystemUtility.needKaoqinqiandao(context)) {
			AppBean.AppItemBean app_qiandao = new AppBean.AppItemBean();
			// Default entries use the same text for app_id and app_name.
			app_qiandao.app_id = "考勤签到";
			app_qiandao.app_name = "考勤签到";
			// Here icon_url carries a drawable resource id as a decimal string, while stored rows
			// carry whatever icon_url was saved, so the field can hold either form.
			app_qiandao.icon_url = R.drawable.kaoqinqiandao + "";
			list.add(app_qiandao);
		}
		AppBean.AppItemBean app_kaoqin = new AppBean.AppItemBean();
		app_kaoqin.app_id = "考勤管理";
		app_kaoqin.app_name = "考勤管理";
		app_kaoqin.icon_url = R.drawable.kaoqinguanli + "";
		list.add(app_kaoqin);

		AppBean.AppItemBean app_renshi = new AppBean.AppItemBean();
		app_renshi.app_id = "工作事项";
		app_renshi.app_name = "工作事项";
		app_renshi.icon_url = R.drawable.gongzuoshixiang + "";
		list.add(app_renshi);

		AppBean.AppItemBean app_hezuo = new AppBean.AppItemBean();
		app_hezuo.app_id = "协同办公";
		app_hezuo.app_name = "协同办公";
		app_hezuo.icon_url = R.drawable.xietongbangong + "";
		list.add(app_hezuo);
		
		AppBean.AppItemBean app_xingzheng = new AppBean.AppItemBean();
		app_xingzheng.app_id = "行政管理";
		app_xingzheng.app_name = "行政管理";
		app_xingzheng.icon_url = R.drawable.xingzhengguanli + "";
		list.add(app_xingzheng);


		AppBean.AppItemBean app_yuangong = new AppBean.AppItemBean();
		app_yuangong.app_id = "人事管理";
		app_yuangong.app_name = "人事管理";
		app_yuangong.icon_url = R.drawable.renshiguanli + "";
		list.add(app_yuangong);
		
		AppBean.AppItemBean app_xiangmu = new AppBean.AppItemBean();
		app_xiangmu.app_id = "项目管理";
		app_xiangmu.app_name = "项目管理";
		app_xiangmu.icon_url = R.drawable.xiangmuguanli + "";
		list.add(app_xiangmu);
		
		AppBean.AppItemBean app_kehu = new AppBean.AppItemBean();
		app_kehu.app_id = "客户管理";
		app_kehu.app_name = "客户管理";
		app_kehu.icon_url = R.drawable.kehuguanli + "";
		list.add(app_kehu);

		return list;
	}
}
