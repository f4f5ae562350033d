package com.zaldalio.gzk.adapter;

import android.content.Context;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.UserBean;
import com.zaldalio.gzk.service.AddUserTask;

import java.util.List;

/**
 * Phone-book contacts to add as employees. The status column follows AddUserTask.statusMap
 * (0 added, 1 adding, 2 failed, none yet: add); the owner redraws on each status change.
 */
public class PhoneAdapter extends FriendAdapter {

	public PhoneAdapter(Context context, List<UserBean> list) {
		super(context, list);
	}

	@Override
	protected String getStatus(UserBean bean) {
		Integer status = AddUserTask.getInstance().statusMap.get(bean.user_phone);
		if (status == null) {
			return "添加";
		} else if (status == 0) {
			return mContext.getString(R.string.added);
		} else if (status == 1) {
			return mContext.getString(R.string.adding);
		}
		return mContext.getString(R.string.add_error);
	}
}
