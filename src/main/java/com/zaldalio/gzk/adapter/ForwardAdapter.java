/*
 * Reuses the item_session_search layout for recent sessions. The tree-node part is hidden and the
 * contact part shown once, when the row is inflated, and recycled rows keep that state. Each bind
 * sets the name, clears the position and reloads the avatar, choosing the avatar source by session
 * type.
 */
package com.zaldalio.gzk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.global.ALoader;
import com.zaldalio.gzk.global.GLoader;
import com.zaldalio.gzk.pb.bean.SessionData;

import java.util.List;

/**
 * Recent sessions to forward to: avatar and name, as in the session list.
 */
public class ForwardAdapter extends BaseAdapter {

	private Context mContext;
	private List<SessionData> mList;

	public ForwardAdapter(Context context, List<SessionData> list) {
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_session_search, parent, false);
			vh = new ViewHolder();
			// Visibility is set only at inflation; recycled rows come from this adapter and
			// already have it.
			convertView.findViewById(R.id.treenode_layout).setVisibility(View.GONE);
			convertView.findViewById(R.id.contact_layout).setVisibility(View.VISIBLE);
			vh.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
			vh.nameView = (TextView) convertView.findViewById(R.id.name);
			vh.positionView = (TextView) convertView.findViewById(R.id.position);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		SessionData data = mList.get(position);
		// A null or empty name falls back by type. For example, type 3 shows "公告", while type 2 or
		// any other type shows "好友".
		if (!TextUtils.isEmpty(data.session_name)) {
			vh.nameView.setText(data.session_name);
		} else {
			vh.nameView.setText(data.session_type == 3 ? "公告" : "好友");
		}
		// Cleared because sessions have no position, and a recycled row could still hold old text.
		vh.positionView.setText("");
		// Notice and reminder sessions (3, 4) have their own image; the others show member avatars.
		if (data.session_type == 3 || data.session_type == 4) {
			ALoader.getLoader().loadAvatar(data.session_image_url, vh.avatarView);
		} else {
			// Every other type gets a composed avatar built by GLoader from the session type and
			// member ids.
			GLoader.getLoader(mContext).loadAvatar(data.session_type, data.member_id_list, vh.avatarView);
		}
		return convertView;
	}

	private static final class ViewHolder {
		ImageView avatarView;
		TextView nameView;
		TextView positionView;
	}
}
