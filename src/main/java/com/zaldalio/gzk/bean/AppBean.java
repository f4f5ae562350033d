/*
 * Holds a list of app entries, each with name, id, unread count, icon URL and click string, plus
 * one refresh string.
 */
package com.zaldalio.gzk.bean;

import java.util.List;

public class AppBean {
	
	public List<AppItemBean> itemList;

	public static class AppItemBean {

		public String app_name;
		public String app_id;	
		
		public int unreadCount;

		public String icon_url;
		public String onClick;
	}

	public String onRefreshData;
}
