/*
 * Caches a display name and avatar URL per user id. A miss is filled first from the contact list
 * and then from the friend list. The two public getters differ only in which friend-list lookup
 * they use. Neither ever returns null: when no source knows the uid, each returns a new
 * placeholder with url "0" and a fallback name.
 */
package com.zaldalio.gzk.global;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.pb.bean.UserShortInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class AvatarMap {
	private static AvatarMap gMap;
	private Map<Integer, ShortInfo> uidMap;

	public AvatarMap() {
		// Each single get, put or clear is synchronized on the wrapper, not a get followed by a
		// put.
		uidMap = Collections.synchronizedMap(new HashMap<Integer, ShortInfo>());
	}

	public static AvatarMap getInstance() {
		if (gMap == null) {
			gMap = new AvatarMap();
		}
		return gMap;
	}

	public ShortInfo getShortInfo(int uid) {
		ShortInfo info = uidMap.get(uid);
		// A cached url of "0" counts as a miss, so that entry is looked up again on every call.
		if (info == null || (info.url != null && info.url.equals("0"))) {
			info = getShortInfo(uid,true);
		}
		if (info == null) {
			info = new ShortInfo();
			info.url = "0";
			info.user_name = "好友";
		} else {
			// info may be the cached object itself, so setting "0" here also marks the map entry
			// for a fresh lookup next time.
			if (TextUtils.isEmpty(info.url)) {
				info.url = "0";
			}
		}
		return info;
	}

	public ShortInfo getShortInfoInBackground(int uid) {
		ShortInfo info = uidMap.get(uid);
		if (info == null || (info.url != null && info.url.equals("0"))) {
			info = getShortInfo(uid,false);
		}
		if (info == null) {
			info = new ShortInfo();
			info.url = "0";
			info.user_name = "好友";
		} else {
			if (TextUtils.isEmpty(info.url)) {
				info.url = "0";
			}
		}
		return info;
	}

	/**
	 * Only a found result is cached, so an unknown uid is searched for again on each call.
	 */
	private ShortInfo getShortInfo(int uid,boolean isForeground) {
		ShortInfo info = null;
		NodeBean bean = ContactList.getInstance().getNodeBeanByUid(uid);
		if (bean != null) {
			info = new ShortInfo();
			info.url = bean.image_url;
			info.user_name = bean.user_name;
			uidMap.put(uid, info);
		} else {
			UserShortInfo usi = null;
			if(isForeground){
				usi = FriendList.getInstance().getUserShortInfo(uid);
			}else{
				usi = FriendList.getInstance().getUserShortInfoInBackground(uid);
			}
			if (usi != null) {
				info = new ShortInfo();
				info.url = usi.image_url;
				info.user_name = usi.name;
				uidMap.put(uid, info);
			}
		}
		return info;
	}

	public static class ShortInfo {
		public String url;
		public String user_name;
	}

	public static void clear() {
		if (gMap != null) {
			gMap.uidMap.clear();
			gMap = null;
		}
	}
}
