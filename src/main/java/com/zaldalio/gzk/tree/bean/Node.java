package com.zaldalio.gzk.tree.bean;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.pb.bean.NodeBean;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the organisation tree. It reads its values from the wrapped NodeBean, so in-place
 * updates of the bean show on the next redraw.
 */
public class Node {
	private final NodeBean mBean;
	Node parent;
	final List<Node> children = new ArrayList<Node>();
	int level;
	boolean expand;

	Node(NodeBean bean) {
		mBean = bean;
	}

	/** 1 department, 2 person, 3 company. */
	public int getType() {
		return mBean.type;
	}

	public String getName() {
		if (mBean.type == 2) {
			return mBean.user_name;
		} else if (mBean.type == 3) {
			return mBean.full_name != null && mBean.full_name.length() > 0 ? mBean.full_name : mBean.short_name;
		}
		return mBean.department_name;
	}

	/** The id of the node's own kind: user id, department id or company id. */
	public int getUid() {
		return mBean.getId();
	}

	public String getPosition() {
		return mBean.user_position_name;
	}

	public String getImageUrl() {
		return mBean.image_url;
	}

	public int getLevel() {
		return level;
	}

	public boolean isExpand() {
		return expand;
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	/** -1 for a leaf, otherwise the expanded or collapsed marker. */
	public int getIcon() {
		if (isLeaf()) {
			return -1;
		}
		return expand ? R.drawable.tree_node_expanded : R.drawable.tree_node_collapsed;
	}

	public NodeBean toNodeBean() {
		return mBean;
	}
}
