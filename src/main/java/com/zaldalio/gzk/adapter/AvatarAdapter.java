/*
 * Turns a list of NodeBean into row_avatar rows. Each row passes the member's user_id and
 * image_url to ALoader together with the row's ImageView. There is no holder, so the avatar view
 * is looked up on every bind.
 */
package com.zaldalio.gzk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.global.ALoader;
import com.zaldalio.gzk.pb.bean.NodeBean;

import java.util.ArrayList;

/**
 * Avatars of the members checked so far, in a HorizontalListView; a tap removes the member.
 */
public class AvatarAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Shared with the caller by reference: removing a member from it shows only after
	 * notifyDataSetChanged.
	 */
	private ArrayList<NodeBean> mList;

	public AvatarAdapter(Context context, ArrayList<NodeBean> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		// The list must not be null; unlike some other adapters here, getCount has no null guard.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.row_avatar, parent, false);
		}
		NodeBean bean = mList.get(position);
		ALoader.getLoader().loadAvatar(bean.user_id, bean.image_url, (ImageView) convertView.findViewById(R.id.avatar));
		return convertView;
	}
}
