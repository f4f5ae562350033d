/*
 * Renders each node of a contact tree as one of two row layouts inside a shared item view. One is
 * a person row with avatar, name, position text and an optional selection checkbox; the other is
 * an organization row with icon and label. Callers set check maps and display flags, and
 * getConvertView reads them on every bind, so a change shows after the list refreshes. Selection
 * state stays in the caller-owned maps keyed by node uid, not in the adapter. Row views are reused
 * through a holder stored in the view tag.
 */
package com.zaldalio.gzk.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.global.ALoader;
import com.zaldalio.gzk.global.StatusList;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.tree.bean.Node;
import com.zaldalio.gzk.tree.bean.TreeListViewAdapter;

import java.util.List;
import java.util.Map;

public class ContactAdapter extends TreeListViewAdapter<NodeBean> {

	/**
	 * Caller-supplied selection state keyed by node uid. When it is null, person rows hide their
	 * checkbox and no lookup is made.
	 */
	private Map<Integer, Boolean> mCheckMap;
	/**
	 * Uids marked true here render with a disabled checkbox, so already-present members stay
	 * locked. This map is only consulted when mCheckMap is set.
	 */
	private Map<Integer, Boolean> mMemberCheckMap;
	private boolean mIsShowStatus = false;
	private boolean mIsShowCheck = true;
	private boolean mIsShowTreeCheck = false;

	/**
	 * Passes depth 10 and true to the base tree adapter, while the second constructor lets the
	 * caller choose the depth and passes false.
	 */
	public ContactAdapter(ListView mTree, Context context,
                          List<NodeBean> datas)
			throws IllegalArgumentException, IllegalAccessException {
		super(mTree, context, datas, 10, true);
	}

	public ContactAdapter(ListView mTree, Context context,
                          List<NodeBean> datas, int defaultExpandLevel)
			throws IllegalArgumentException, IllegalAccessException {
		super(mTree, context, datas, defaultExpandLevel, false);
	}

	public void setCheckMap(Map<Integer, Boolean> map) {
		mCheckMap = map;
	}

	public void setMemberCheckMap(Map<Integer, Boolean> map) {
		mMemberCheckMap = map;
	}

	public void showStatus(boolean isShow) {
		mIsShowStatus = isShow;
	}

	public void setShowCheck(boolean isShow) {
		mIsShowCheck = isShow;
	}

	public void setShowTreeCheck(boolean isShow) {
		mIsShowTreeCheck = isShow;
	}

	/**
	 * Called for each visible node. The flag blocks at the end run after the per-node branch, so
	 * they decide the final visibility of the checkbox, more view and tree-check view.
	 */
	public View getConvertView(Node node, int position, View convertView,
                               ViewGroup parent) {
		ViewHolder viewHolder;
		// A fresh view caches all child lookups in a holder in its tag, and a recycled view reuses
		// that holder. Every branch below must therefore set each field it depends on.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_contact, parent,
					false);
			viewHolder = new ViewHolder();
			viewHolder.nodeView = convertView.findViewById(R.id.treenode_layout);
			viewHolder.contactView = convertView.findViewById(R.id.contact_layout);
			viewHolder.iconView = (ImageView) convertView.findViewById(R.id.treenode_icon);
			viewHolder.labelView = (TextView) convertView
					.findViewById(R.id.treenode_label);
			
			viewHolder.avatarView = (ImageView) convertView
					.findViewById(R.id.avatar);
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.name);
			viewHolder.positionView = (TextView) convertView
					.findViewById(R.id.position);
			viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.contact_check);
			viewHolder.treebox = (CheckBox) convertView.findViewById(R.id.tree_check);
			viewHolder.moreView = convertView.findViewById(R.id.more);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// A person row needs an icon of -1 and type 2. Any other combination falls through to an
		// organization-style row.
		if (node.getIcon() == -1) {
			if (node.getType() == 2) { // 联系人
				viewHolder.contactView.setVisibility(View.VISIBLE);
				viewHolder.nodeView.setVisibility(View.GONE);
				viewHolder.nameView.setText(node.getName());
				if (mCheckMap != null) {
					viewHolder.checkbox.setVisibility(View.VISIBLE);
					// A missing uid counts as unchecked, so a sparse map works.
					Boolean isChecked = mCheckMap.get(node.getUid());
					if (isChecked == null) {
						isChecked = false;
					}
					viewHolder.checkbox.setChecked(isChecked);
					
					if (mMemberCheckMap != null) {
						isChecked = mMemberCheckMap.get(node.getUid());
						// Null and false both leave the box enabled; only an explicit true
						// disables it.
						if (isChecked != null && isChecked) {
							viewHolder.checkbox.setEnabled(false);
						} else {
							viewHolder.checkbox.setEnabled(true);
						}
					} else {
						viewHolder.checkbox.setEnabled(true);
					}
					
				} else {
					viewHolder.checkbox.setVisibility(View.GONE);
				}
				
				// Status prefixes the position text with a bracketed label. For example, an
				// offline user with position "Manager" shows "[<offline text>]Manager" and a
				// dimmed avatar at 0.3 alpha. Unknown statuses show the bare position at full
				// alpha.
				if (mIsShowStatus) {
					int status = StatusList.getInstance().getStatus(node.getUid());
					if (status == StatusList.OUT_LINE) {
						viewHolder.positionView.setText("[" + mContext.getString(R.string.status_offline) + "]" + node.getPosition());
						viewHolder.avatarView.setAlpha(0.3f);
					} else if (status == StatusList.PC_ON_LINE) {
						viewHolder.positionView.setText("[" + mContext.getString(R.string.status_computer_online) + "]" + node.getPosition());
						viewHolder.avatarView.setAlpha(1.0f);
					} else if (status == StatusList.PC_LEFT) {
						viewHolder.positionView.setText("[" + mContext.getString(R.string.status_leave) + "]" + node.getPosition());
						viewHolder.avatarView.setAlpha(1.0f);
					} else if (status == StatusList.MOBILE_ON_LINE) {
						viewHolder.positionView.setText("[" + mContext.getString(R.string.status_mobile_online) + "]" + node.getPosition());
						viewHolder.avatarView.setAlpha(1.0f);
					} else {
						viewHolder.positionView.setText(node.getPosition());
						viewHolder.avatarView.setAlpha(1.0f);
					}
				} else {
					viewHolder.positionView.setText(node.getPosition());
				}
				
				// Avatar loading is handed to the shared loader with the uid and URL once the text
				// fields are set.
				ALoader.getLoader().loadAvatar(node.getUid(), node.getImageUrl(), viewHolder.avatarView);
			} else { // 组织机构
				viewHolder.contactView.setVisibility(View.GONE);
				viewHolder.nodeView.setVisibility(View.VISIBLE);
				viewHolder.iconView.setImageResource(node.getIcon());
				viewHolder.labelView.setText(node.getName());
			}
		} else { // 组织机构
			viewHolder.contactView.setVisibility(View.GONE);
			viewHolder.nodeView.setVisibility(View.VISIBLE);
			viewHolder.iconView.setImageResource(node.getIcon());
			viewHolder.labelView.setText(node.getName());
		}
		
		// Runs after the branch above, so this flag, not mCheckMap, decides whether the checkbox
		// is finally shown, for organization rows too.
		if (mIsShowCheck) {
			viewHolder.checkbox.setVisibility(View.VISIBLE);
		} else {
			viewHolder.checkbox.setVisibility(View.GONE);
		}

		if (mHasMore) {
			viewHolder.moreView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.moreView.setVisibility(View.GONE);
		}
		
		// Comes after the more-view block, so enabling tree checks hides the more view even when
		// mHasMore is true.
		if (mIsShowTreeCheck) {
			viewHolder.moreView.setVisibility(View.GONE);
			viewHolder.treebox.setVisibility(View.VISIBLE);
		} else {
			viewHolder.treebox.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Holds the child views found once per inflated row. Both row kinds use these fields because
	 * they share one layout.
	 */
	private final class ViewHolder {
		View nodeView;
		View contactView;
		ImageView iconView;
		TextView labelView;
		ImageView avatarView;
		TextView nameView;
		TextView positionView;
		CheckBox checkbox;
		CheckBox treebox;
		View moreView;
	}

}
