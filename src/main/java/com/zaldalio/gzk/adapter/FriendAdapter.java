package com.zaldalio.gzk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.UserBean;

import java.util.List;

/**
 * Phone-book contacts sorted by sortLetters, with a letter header over the first row of each
 * letter. The status column tells whether a tap opens a chat (the number is a known user) or
 * sends an invite.
 */
public class FriendAdapter extends BaseAdapter {

	protected Context mContext;
	private List<UserBean> mList;

	public FriendAdapter(Context context, List<UserBean> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Position of the first row whose letter is section, or -1 when no row has it.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < mList.size(); i++) {
			if (getSection(mList.get(i)) == section) {
				return i;
			}
		}
		return -1;
	}

	private static char getSection(UserBean bean) {
		return bean.sortLetters == null || bean.sortLetters.length() == 0 ? '#' : bean.sortLetters.charAt(0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.row_phone, parent, false);
			holder = new ViewHolder();
			holder.tvLetter = (TextView) convertView.findViewById(R.id.catalog);
			holder.tvName = (TextView) convertView.findViewById(R.id.name);
			holder.tvPhone = (TextView) convertView.findViewById(R.id.phone);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		UserBean bean = mList.get(position);
		char section = getSection(bean);
		if (position == getPositionForSection(section)) {
			holder.tvLetter.setVisibility(View.VISIBLE);
			holder.tvLetter.setText(String.valueOf(section));
		} else {
			holder.tvLetter.setVisibility(View.GONE);
		}
		holder.tvName.setText(bean.user_name);
		holder.tvPhone.setText(bean.user_phone);
		holder.tvStatus.setText(getStatus(bean));
		return convertView;
	}

	protected String getStatus(UserBean bean) {
		return bean.nodeBean != null ? "聊天" : "邀请";
	}

	private static final class ViewHolder {
		TextView tvLetter;
		TextView tvName;
		TextView tvPhone;
		TextView tvStatus;
	}
}
