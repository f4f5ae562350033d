/*
 * Shows department members followed by two control cells: an add button and a delete-mode toggle.
 * Tapping delete flips a flag and redraws, so each member gains a remove badge. Tapping a badge
 * records the removal in the shared department add/delete lists and drops the member from the
 * displayed list. Tapping add opens the session picker for a result, which the hosting activity
 * must handle. The adapter itself listens for all of these clicks.
 */
package com.zaldalio.gzk.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldalio.gzk.AddSessionActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.global.ALoader;
import com.zaldalio.gzk.global.GDepartmentList;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class DepartmentMemberAdapter extends BaseAdapter implements View.OnClickListener {

	private Context mContext;
	
	/**
	 * The constructor overrides this to 2, one slot for each trailing control cell.
	 */
	private int addSize = 1;
	
	private List<NodeBean> mList;
	private String from;
	
	/**
	 * When true, member cells show a remove badge. The delete cell toggles it.
	 */
	public boolean mIsDelete = false;
	
	public DepartmentMemberAdapter(Context context, List<NodeBean> list) {
		mContext = context;
		mList = list;
		addSize = 2;
		from = "DepartmentMemberActivity";
	}
	
	/**
	 * Counts members plus the two control cells, so 3 members give 5 positions. A null list still
	 * yields the two controls.
	 */
	@Override
	public int getCount() {
		int count = addSize;
		if (mList != null) {
			count += mList.size();
		}
		return count;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_member, null);
			viewHolder = new ViewHolder();
			viewHolder.avatarView = (ImageView)convertView.findViewById(R.id.avatar);
			viewHolder.nameView = (TextView)convertView.findViewById(R.id.tvName);
			viewHolder.addView = (ImageView)convertView.findViewById(R.id.add);
			viewHolder.delView = (ImageView)convertView.findViewById(R.id.delete);
			viewHolder.delAvatarView = convertView.findViewById(R.id.delAvatar);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// Positions below the list size are members. With 3 members, position 3 is the add cell
		// and position 4 the delete toggle.
		if (mList != null && position < mList.size()) {
			NodeBean bean = mList.get(position);
			viewHolder.nameView.setText(bean.user_name);
			
			viewHolder.avatarView.setVisibility(View.VISIBLE);
			viewHolder.nameView.setVisibility(View.VISIBLE);
			viewHolder.addView.setVisibility(View.GONE);
			viewHolder.delView.setVisibility(View.GONE);
			if(mIsDelete){
				// The bean is stored on the badge so onClick can tell which member to remove.
				viewHolder.delAvatarView.setTag(bean);
				viewHolder.delAvatarView.setVisibility(View.VISIBLE);
				viewHolder.delAvatarView.setOnClickListener(this);
			}else{
				viewHolder.delAvatarView.setVisibility(View.GONE);
			}
			
			ALoader.getLoader().loadAvatar(bean.user_id, bean.image_url, viewHolder.avatarView);
		} else {
			int compareValue = 0;
			if(mList != null){
				compareValue = mList.size();
			}
			// Each control branch hides every view it does not use, because a recycled cell may
			// come from a member or from the other control.
			if (position == compareValue) {
				viewHolder.addView.setVisibility(View.VISIBLE);
				viewHolder.addView.setOnClickListener(this);
				
				viewHolder.avatarView.setVisibility(View.GONE);
				viewHolder.nameView.setVisibility(View.GONE);
				viewHolder.delView.setVisibility(View.GONE);
				viewHolder.delAvatarView.setVisibility(View.GONE);
			}else if(position == compareValue+1){
				viewHolder.delView.setVisibility(View.VISIBLE);
				viewHolder.delView.setOnClickListener(this);
				
				viewHolder.addView.setVisibility(View.GONE);
				viewHolder.avatarView.setVisibility(View.GONE);
				viewHolder.nameView.setVisibility(View.GONE);
				viewHolder.delAvatarView.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	public class ViewHolder {
		public ImageView avatarView;
		public TextView nameView;
		public ImageView addView;
		public ImageView delView;
		public View delAvatarView;
	}

	/**
	 * Badge and add taps log an analytics event before acting.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delAvatar:
			MobclickAgent.onEvent(mContext, "聊天详情_删除成员");
			NodeBean bean = (NodeBean) v.getTag();
			deleteUser(bean);
			break;
		case R.id.add:
			MobclickAgent.onEvent(mContext, "聊天详情_添加成员");
			startAddSessionActivity();
			break;
		case R.id.delete:
			mIsDelete = !mIsDelete;
			notifyDataSetChanged();
			break;
		}
	}
	
	/**
	 * A member added in this session and now removed is taken out of the pending add list instead
	 * of being queued for deletion, so the two changes cancel out; matching is by id. Returning
	 * right after the removal stops the for-each loop from iterating over a list it just changed.
	 */
	private void deleteBean(NodeBean bean){
		List<NodeBean> addUserLists = GDepartmentList.getInstance().addList;
		List<NodeBean> delUserLists = GDepartmentList.getInstance().deleteList;
		for (NodeBean nodeBean : addUserLists) {
			if(nodeBean.getId() == bean.getId()){
				addUserLists.remove(nodeBean);
				return;
			}
		}
		delUserLists.add(bean);
	}
	
	/**
	 * Updates the shared pending lists first, then removes the same object from the displayed list
	 * and redraws.
	 */
	private void deleteUser(NodeBean bean){
		deleteBean(bean);
		mList.remove(bean);
		notifyDataSetChanged();
	}
	
	/**
	 * The context must be an Activity because this starts for a result with request code 0. The
	 * from extra tells the picker which screen opened it.
	 */
	private void startAddSessionActivity() {
		Intent intent = new Intent(mContext, AddSessionActivity.class);
		intent.putExtra("from", from);
		((Activity)mContext).startActivityForResult(intent, 0);
	}

}
