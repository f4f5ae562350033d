/*
 * Binds mixed search hits, where each SessionContactBean carries a session, a contact node or
 * both. The session is checked first, so an entry holding both shows as a session. Rows reuse
 * item_session_search with the contact part shown, and a ViewHolder in the tag saves repeated
 * lookups. Sessions and contacts load their avatars through different loaders.
 */
package com.zaldalio.gzk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.SessionContactBean;
import com.zaldalio.gzk.global.ALoader;
import com.zaldalio.gzk.global.GLoader;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.pb.bean.SessionData;

import java.util.List;

/**
 * Search hits to forward to: group sessions by name, contacts by name and position.
 */
public class ForwardSearchAdapter extends BaseAdapter {

	private Context mContext;
	private List<SessionContactBean> mList;

	public ForwardSearchAdapter(Context context, List<SessionContactBean> list) {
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
			// Visibility is fixed once at inflation; every row this adapter recycles already has
			// it.
			convertView.findViewById(R.id.treenode_layout).setVisibility(View.GONE);
			convertView.findViewById(R.id.contact_layout).setVisibility(View.VISIBLE);
			vh.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
			vh.nameView = (TextView) convertView.findViewById(R.id.name);
			vh.positionView = (TextView) convertView.findViewById(R.id.position);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		SessionContactBean data = mList.get(position);
		// The session takes priority: nodeBean is read only when sessionBean is null.
		if (data.sessionBean != null) {
			SessionData session = data.sessionBean;
			vh.nameView.setText(session.session_name);
			// Cleared so the position of a contact shown earlier in this recycled row does not
			// remain.
			vh.positionView.setText("");
			// Every session type, types 3 and 4 included, gets a composed avatar from GLoader
			// here, unlike the type-3/4 branch in ForwardAdapter.
			GLoader.getLoader(mContext).loadAvatar(session.session_type, session.member_id_list, vh.avatarView);
		} else if (data.nodeBean != null) {
			NodeBean node = data.nodeBean;
			vh.nameView.setText(node.user_name);
			// Contacts show their position name in the second column.
			vh.positionView.setText(node.user_position_name);
			// ALoader loads a contact's avatar by user id and image URL.
			ALoader.getLoader().loadAvatar(node.user_id, node.image_url, vh.avatarView);
		}
		return convertView;
	}

	private static final class ViewHolder {
		ImageView avatarView;
		TextView nameView;
		TextView positionView;
	}
}
