/*
 * Caches short user profiles by user id. getUserShortInfoInBackground returns a cached entry, or
 * else blocks on a database-and-network query and caches the first result. getUserShortInfo never
 * blocks: it returns the cached entry, or returns null after starting a thread that fills the
 * cache for a later call.
 */
package com.zaldalio.gzk.global;

import android.annotation.SuppressLint;

import com.zaldalio.gzk.pb.PBInferface;
import com.zaldalio.gzk.pb.bean.GetUserShortInfoRsp;
import com.zaldalio.gzk.pb.bean.UserShortInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class FriendList {

	private static FriendList gList = null;

	public static FriendList getInstance() {
		if (gList == null) {
			gList = new FriendList();
		}
		return gList;
	}

	/**
	 * Synchronized because both background threads and callers use it; entries are never removed.
	 */
	private Map<Integer, UserShortInfo> fuidMap = Collections
			.synchronizedMap(new HashMap<Integer, UserShortInfo>());

	public UserShortInfo getUserShortInfoInBackground(int fuid) {
		UserShortInfo info = null;
		info = fuidMap.get(fuid);
		if (info != null) {
			return info;
		}

		GetUserShortInfoRsp rsp = PBInferface.GetUserShortInfoFromDbAndNet(
				GInfo.getInstance().uid, new int[] { fuid });

		if (rsp != null && rsp.m_rcode == 0 && rsp.user_short_info_list != null
				&& rsp.user_short_info_list.size() > 0) {

			info = rsp.user_short_info_list.get(0);
			// Stored under the uid carried in the response, not under the requested fuid.
			fuidMap.put(info.uid, info);

			return info;
		}

		return null;
	}

	public UserShortInfo getUserShortInfo(final int fuid) {
		UserShortInfo info = null;
		info = fuidMap.get(fuid);
		if (info != null) {
			return info;
		} else {
			// Each call made before the first fetch finishes starts its own thread and query.
			new Thread(new Runnable() {
				public void run() {
					getUserShortInfoInBackground(fuid);
				}
			}).start();

			return null;
		}
	}
}
