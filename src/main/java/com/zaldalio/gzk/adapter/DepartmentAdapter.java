/*
 * Renders department nodes of a tree using the contact row layout, showing only its organization
 * part: icon, label and an optional tree checkbox. Selection state comes from a caller-supplied
 * map keyed by node uid that the adapter only reads. Nodes of any type other than 1 render with
 * both row sections hidden.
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
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.tree.bean.Node;
import com.zaldalio.gzk.tree.bean.TreeListViewAdapter;

import java.util.List;
import java.util.Map;

public class DepartmentAdapter extends TreeListViewAdapter<NodeBean>{
	
	/**
	 * Read on every bind. When it is null, tree checkboxes are hidden.
	 */
	private Map<Integer, Boolean> mCheckMap;

	public DepartmentAdapter(ListView mTree, Context context,
			List<NodeBean> datas, int defaultExpandLevel)
			throws IllegalArgumentException, IllegalAccessException {
		super(mTree, context, datas, defaultExpandLevel, false);
	}
	
	public DepartmentAdapter(ListView mTree, Context context, List<NodeBean> datas)
			throws IllegalArgumentException, IllegalAccessException {
		super(mTree, context, datas, 10, true);
	}
	
	public void setCheckMap(Map<Integer, Boolean> map) {
		mCheckMap = map;
	}

	/**
	 * Binds one visible node. The holder is created on first inflation and recovered from the tag
	 * when the view is reused.
	 */
	public View getConvertView(Node node, int position, View convertView,
			ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_contact, parent,
					false);
			viewHolder = new ViewHolder();
			viewHolder.nodeView = convertView.findViewById(R.id.treenode_layout);
			viewHolder.contactView = convertView.findViewById(R.id.contact_layout);
			viewHolder.iconView = (ImageView) convertView.findViewById(R.id.treenode_icon);
			viewHolder.labelView = (TextView) convertView
					.findViewById(R.id.treenode_label);
			viewHolder.treebox = (CheckBox) convertView.findViewById(R.id.tree_check);
			
			viewHolder.moreView = convertView.findViewById(R.id.more);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Only type 1 nodes show their organization section. For other types the icon and label
		// are still set but stay invisible because both sections are gone.
		if (node.getType() == 1) {
			viewHolder.contactView.setVisibility(View.GONE);
			viewHolder.nodeView.setVisibility(View.VISIBLE);
			viewHolder.iconView.setImageResource(node.getIcon());
			viewHolder.labelView.setText(node.getName());
			if (mCheckMap != null) {
				viewHolder.treebox.setVisibility(View.VISIBLE);
				// A uid absent from the map renders unchecked.
				Boolean isChecked = mCheckMap.get(node.getUid());
				if (isChecked == null) {
					isChecked = false;
				}
				viewHolder.treebox.setChecked(isChecked);
			} else {
				viewHolder.treebox.setVisibility(View.GONE);
			}
			
		} else {
			viewHolder.contactView.setVisibility(View.GONE);
			viewHolder.nodeView.setVisibility(View.GONE);
			viewHolder.iconView.setImageResource(node.getIcon());
			viewHolder.labelView.setText(node.getName());
		}

		// The more view follows the base adapter's mHasMore flag for every row, whatever its type.
		if (mHasMore) {
			viewHolder.moreView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.moreView.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Keeps only the views this adapter touches. The contact part of the shared layout is hidden
	 * rather than bound.
	 */
	private final class ViewHolder {
		View nodeView;
		View contactView;
		ImageView iconView;
		TextView labelView;
		View moreView;
		CheckBox treebox;
	}

}
