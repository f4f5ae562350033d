/*
 * Backs a grid of chat-session members, followed by up to two extra cells: an add button and a
 * delete-mode toggle. getCount adds addSize to the member count, and getView treats positions past
 * the members as those extra cells. The add, delete and per-member badge views all route their
 * clicks through one onClick, which tells them apart by view id. In delete mode, a badge click
 * calls deleteUser, which sends a member change to the server and, on success, updates the hosting
 * ChatDetailActivity or finishes it. mContext must be an Activity, because it is cast to one.
 */
package com.zaldalio.gzk.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldalio.gzk.AddSessionActivity;
import com.zaldalio.gzk.ChatDetailActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.global.ALoader;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.global.SessionMemberList;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.pb.bean.SessionMemberChgRsp;
import com.zaldalio.gzk.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MemberAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * When true, every member except the current user shows a delete badge; the delete cell flips
	 * it and forces a rebind.
	 */
	public boolean mIsDelete = false;
	private Context mContext;
	private List<NodeBean> mList;
	/**
	 * Count of cells after the members: 2 for the session creator, 0 for others when hideAdd is
	 * set, otherwise 1.
	 */
	private int addSize = 1;
	private int mCreateUId, mUid, mSessionType;

	public MemberAdapter(Context context, List<NodeBean> list, int createUid, int sessionType, boolean hideAdd) {

		mContext = context;
		mList = list;
		mCreateUId = createUid;
		mUid = GInfo.getInstance().uid;
		mSessionType = sessionType;
		
		// Number of trailing slots after the members: the creator gets add and delete buttons
		if(mCreateUId == GInfo.getInstance().uid) {
			addSize = 2;
		} else if (hideAdd){
			addSize = 0;
		} else {
			addSize = 1;
		}
	}

	@Override
	public int getCount() {

		// A null list still yields the extra cells, so the add button can show with no members.
		if (mList == null) {
			return addSize;
		}
		// Example: a creator viewing 3 members gets 3 + 2 = 5 cells.
		return mList.size() + addSize;
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// Views are recycled across member and extra cells, so every branch below sets the
		// visibility of every child rather than relying on the inflated defaults.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_member, null);
			holder = new ViewHolder();
			holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
			holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
			holder.addView = (ImageView) convertView.findViewById(R.id.add);
			holder.delView = (ImageView) convertView.findViewById(R.id.delete);
			holder.delAvatarView = convertView.findViewById(R.id.delAvatar);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Position equal to the member count is the add cell and the next one is the delete cell;
		// with 3 members, positions 3 and 4. When addSize is 0 or 1, getCount stops before the
		// delete position.
		if (mList == null || position >= mList.size()) {

			int size = 0;

			if (mList != null) {
				size = mList.size();
			}

			if (position == (size)) {
				holder.addView.setVisibility(View.VISIBLE);
				holder.addView.setOnClickListener(this);
				holder.avatarView.setVisibility(View.GONE);
				holder.nameView.setVisibility(View.GONE);
				holder.delView.setVisibility(View.GONE);
				holder.delAvatarView.setVisibility(View.GONE);
			} else if (position == (size + 1)) {

				// Session type 1 never shows the delete cell; otherwise it shows only to the
				// creator when more than one member is listed. The listener is attached even while
				// the cell is hidden.
				if(mSessionType == 1) {
					holder.delView.setVisibility(View.GONE);
					holder.delView.setOnClickListener(this);
				} else {
					if(mUid == mCreateUId && size > 1) {
						holder.delView.setVisibility(View.VISIBLE);
						holder.delView.setOnClickListener(this);
					} else {
						holder.delView.setVisibility(View.GONE);
						holder.delView.setOnClickListener(this);
					}
				}
				
				holder.addView.setVisibility(View.GONE);
				holder.avatarView.setVisibility(View.GONE);
				holder.nameView.setVisibility(View.GONE);
				holder.delAvatarView.setVisibility(View.GONE);
			}
		} else {

			NodeBean bean = mList.get(position);
			holder.nameView.setText(bean.user_name);

			holder.avatarView.setVisibility(View.VISIBLE);
			holder.nameView.setVisibility(View.VISIBLE);
			holder.addView.setVisibility(View.GONE);
			holder.delView.setVisibility(View.GONE);

			if (mIsDelete) {
				if (bean.user_id != mUid) {
					// The bean rides on the badge's tag so onClick can recover whose badge was
					// tapped.
					holder.delAvatarView.setTag(bean);
					holder.delAvatarView.setVisibility(View.VISIBLE);
					holder.delAvatarView.setOnClickListener(this);
				} else {
					holder.delAvatarView.setVisibility(View.GONE);
				}
			} else {
				holder.delAvatarView.setVisibility(View.GONE);
			}

			// Avatar loading is delegated with the user id and image URL, so the loader fills the
			// recycled ImageView.
			ALoader.getLoader().loadAvatar(bean.user_id, bean.image_url, holder.avatarView);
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

	@Override
	public void onClick(View v) {

		// The add, delete and badge views share this listener; only their ids distinguish them.
		switch (v.getId()) {
		case R.id.add:
			MobclickAgent.onEvent(mContext, "聊天详情_添加成员");
			startAddSessionActivity();
			break;
		case R.id.delete:

			// Toggling and then calling notifyDataSetChanged makes getView re-run for every
			// member, showing or hiding all badges at once.
			mIsDelete = !mIsDelete;
			notifyDataSetChanged();

			break;
		case R.id.delAvatar:
			MobclickAgent.onEvent(mContext, "聊天详情_删除成员");
			NodeBean bean = (NodeBean) v.getTag();
			deleteUser(bean.user_id, false);
			break;
		default:
			break;
		}
	}

	/**
	 * Removes one user from the current session, whose id comes from SessionMemberList. With exit
	 * false, the hosting ChatDetailActivity drops that user; with exit true, the activity finishes
	 * with RESULT_OK.
	 */
	public void deleteUser(final int dUid, final boolean exit) {

		final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(mContext, mContext.getString(R.string.deleting), false);
		dialog.show();

		int uid = GInfo.getInstance().uid;
		int sessionId = SessionMemberList.getInstance().sessionId;
		int[] arr = new int[] { dUid };
		RequestHelper.changeSessionMember(mContext, uid, sessionId, 2, arr, new ServerClient.ExcuteFinish() {

			@Override
			public void onFinished(Object result) {

				// The progress dialog is cancelled on both the success and failure callbacks
				// before any result is inspected.
				dialog.cancel();
				SessionMemberChgRsp rsp = (SessionMemberChgRsp) result;
				// Only a non-null response with m_rcode 0 counts as success; anything else shows
				// the error toast.
				if (rsp != null && rsp.m_rcode == 0) {
					if (!exit) {
						((ChatDetailActivity) mContext).deleteUser(dUid);
					} else {
						((Activity) mContext).setResult(Activity.RESULT_OK);
						((Activity) mContext).finish();
					}
				} else {
					ToastUtil.showToast(mContext.getString(R.string.delete_error));
				}
			}

			@Override
			public void onFailed() {

				dialog.cancel();
				ToastUtil.showToast(mContext.getString(R.string.delete_error));
			}
		});
	}

	/**
	 * Started for result with request code 0, so the outcome is delivered back to the hosting
	 * activity.
	 */
	private void startAddSessionActivity() {

		Intent intent = new Intent(mContext, AddSessionActivity.class);
		intent.putExtra("from", "ChatDetailActivity");
		((Activity) mContext).startActivityForResult(intent, 0);
	}
}
