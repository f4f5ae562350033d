/*
 * Keeps a per-user list of app entries in the table behind DBProvider.CONTENT_URI_XIANLU_APP, with
 * the same flow as the other app DAO. addAll wipes that table and inserts each bean stamped with
 * GInfo's current uid. getItemList reads back only the rows for that uid and turns them into
 * AppItemBean objects. If none are found, it builds a fixed default list instead.
 */
package com.zaldalio.gzk.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaldalio.gzk.bean.AppBean;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.util.SystemUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * 线路App
 */
public class XianluAppDao {

	/**
	 * With no selection, every row is removed, including rows saved under other uids.
	 */
	private static void delete(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.delete(DBProvider.CONTENT_URI_XIANLU_APP, null, null);
	}

	/**
	 * Clears first, so the table afterwards holds exactly the given beans; an empty list leaves no
	 * rows and makes getItemList fall back to the defaults.
	 */
	public static void addAll(Context context, List<AppBean.AppItemBean> beans) {
		delete(context);
		for (AppBean.AppItemBean appItemBean : beans) {
			add(context, appItemBean);
		}
	}

	private static void add(Context context, AppBean.AppItemBean bean) {
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		// The uid comes from the GInfo singleton at insert time, and it must match the uid in
		// force when getItemList runs.
		values.put("app_uid", Integer.valueOf(GInfo.getInstance().uid));
		values.put("app_id", bean.app_id);
		values.put("app_name", bean.app_name);
		values.put("app_icon", bean.icon_url);

		contentResolver.insert(DBProvider.CONTENT_URI_XIANLU_APP, values);
	}

	public static List<AppBean.AppItemBean> getItemList(Context context) {
		// The uid is quoted into the selection text; for uid 7 this gives app_uid = "7".
		String selection = "app_uid = \""
				+ GInfo.getInstance().uid + "\"";
		List<AppBean.AppItemBean> appItemBeans = new ArrayList<AppBean.AppItemBean>();
		Cursor cursor = context.getContentResolver().query(
				DBProvider.CONTENT_URI_XIANLU_APP, null, selection, null, null);
		// When the cursor is null or holds no rows, the default list replaces the empty result, so
		// callers always get entries.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				appItemBeans.add(getAppBean(cursor));
			} while (cursor.moveToNext());
		}else
		    appItemBeans= getDefaultList(context);
		// The cursor is closed whichever branch ran.
		if (cursor != null) {
			cursor.close();
		}
		return appItemBeans;
	}

	private static AppBean.AppItemBean getAppBean(Cursor cursor) {
		AppBean.AppItemBean bean = new AppBean.AppItemBean();
		// Each column index is looked up by name per row, and the app_icon column fills icon_url,
		// matching the keys used in add.
		bean.app_id = cursor.getString(cursor.getColumnIndex("app_id"));
		bean.app_name = cursor.getString(cursor
				.getColumnIndex("app_name"));
		bean.icon_url = cursor.getString(cursor
				.getColumnIndex("app_icon"));
		return bean;
	}
	
	// icon_url holds a drawable resource id as text
	private static List<AppBean.AppItemBean> getDefaultList(Context context){
		// Seven entries are always added. One more comes first when
		// SystemUtility.needKaoqinqiandao is true, giving eight, and every entry repeats its label
		// as both app_id and app_name.
		List<AppBean.AppItemBean> listBean = new ArrayList<AppBean.AppItemBean>();
		//添加考勤模块前判断是否需要显示考勤签到入口
    	boolean    flag=SystemUtility.needKaoqinqiandao(context);
    	if(flag){
    	AppBean.AppItemBean  tempBean = new AppBean.AppItemBean();
		tempBean.app_id ="考勤签到";
		tempBean.app_name = "考勤签到";
		tempBean.icon_url = "2131165685";
		listBean.add(tempBean);
    	}
		AppBean.AppItemBean  appBeans = new AppBean.AppItemBean();
		appBeans.app_id ="考勤管理";
		appBeans.app_name = "考勤管理";
		appBeans.icon_url = "2131165613";
		listBean.add(appBeans);

		AppBean.AppItemBean  appBeans1 = new AppBean.AppItemBean();
		appBeans1.app_id ="工作事项";
		appBeans1.app_name = "工作事项";
		appBeans1.icon_url = "2131165709";
		listBean.add(appBeans1);

		AppBean.AppItemBean  appBeans2 = new AppBean.AppItemBean();
		appBeans2.app_id ="协同办公";
		appBeans2.app_name = "协同办公";
		appBeans2.icon_url = "2131165834";
		listBean.add(appBeans2);

		AppBean.AppItemBean  appBeans3 = new AppBean.AppItemBean();
		appBeans3.app_id ="行政管理";
		appBeans3.app_name = "行政管理";
		appBeans3.icon_url = "2131165835";
		listBean.add(appBeans3);

		AppBean.AppItemBean  appBeans4 = new AppBean.AppItemBean();
		appBeans4.app_id ="人事管理";
		appBeans4.app_name = "人事管理";
		appBeans4.icon_url = "2131165691";
		listBean.add(appBeans4);

		AppBean.AppItemBean  appBeans5 = new AppBean.AppItemBean();
		appBeans5.app_id ="项目管理";
		appBeans5.app_name = "项目管理";
		appBeans5.icon_url = "2131165833";
		listBean.add(appBeans5);

		AppBean.AppItemBean  appBeans6 = new AppBean.AppItemBean();
		appBeans6.app_id ="客户管理";
		appBeans6.app_name = "客户管理";
		appBeans6.icon_url = "2131165614";
		listBean.add(appBeans6);
		return listBean;
	}
}
