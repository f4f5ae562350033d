package com.zaldalio.gzk.tree.bean;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.zaldalio.gzk.pb.bean.NodeBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a flat list of NodeBeans as a tree: a node hangs under the node whose id is its father_id,
 * and nodes whose father is not in the list are the roots. A click on a row with children expands
 * or collapses it; every click also goes to the listener.
 */
public abstract class TreeListViewAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected LayoutInflater mInflater;
	/** Rows show the "more" marker. */
	protected boolean mHasMore;
	private boolean mHasHeadView;
	private final List<Node> mAllNodes = new ArrayList<Node>();
	private final List<Node> mVisibleNodes = new ArrayList<Node>();
	private final int mIndent;
	private OnTreeNodeClickListener mListener;

	public interface OnTreeNodeClickListener {
		void onClick(Node node, int position);
	}

	/**
	 * Roots are level 0; a node of level up to defaultExpandLevel starts expanded (-1: none).
	 *
	 * @throws IllegalArgumentException if an element is not a NodeBean
	 */
	public TreeListViewAdapter(ListView mTree, Context context, List<T> datas,
			int defaultExpandLevel, boolean hasMore)
			throws IllegalArgumentException, IllegalAccessException {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mHasMore = hasMore;
		mIndent = (int) (20 * context.getResources().getDisplayMetrics().density);

		List<Node> nodes = new ArrayList<Node>();
		Map<Integer, Node> byId = new HashMap<Integer, Node>();
		for (T data : datas) {
			if (!(data instanceof NodeBean)) {
				throw new IllegalArgumentException("not a NodeBean: " + data);
			}
			Node node = new Node((NodeBean) data);
			nodes.add(node);
			if (!byId.containsKey(((NodeBean) data).id)) {
				byId.put(((NodeBean) data).id, node);
			}
		}
		List<Node> roots = new ArrayList<Node>();
		for (Node node : nodes) {
			Node parent = byId.get(node.toNodeBean().father_id);
			if (parent == null || parent == node) {
				roots.add(node);
			} else {
				node.parent = parent;
				parent.children.add(node);
			}
		}
		// Nodes caught in a father_id loop are never reached from a root and are not shown.
		for (Node root : roots) {
			addNode(root, 0, defaultExpandLevel);
		}
		filterVisibleNodes();

		mTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mHasHeadView) {
					position--;
				}
				if (position < 0 || position >= mVisibleNodes.size()) {
					return;
				}
				Node node = mVisibleNodes.get(position);
				expandOrCollapse(node);
				if (mListener != null) {
					mListener.onClick(node, position);
				}
			}
		});
	}

	private void addNode(Node node, int level, int defaultExpandLevel) {
		node.level = level;
		node.expand = level <= defaultExpandLevel;
		mAllNodes.add(node);
		for (Node child : node.children) {
			addNode(child, level + 1, defaultExpandLevel);
		}
	}

	private void filterVisibleNodes() {
		mVisibleNodes.clear();
		for (Node node : mAllNodes) {
			Node p = node.parent;
			while (p != null && p.expand) {
				p = p.parent;
			}
			if (p == null) {
				mVisibleNodes.add(node);
			}
		}
	}

	private void expandOrCollapse(Node node) {
		if (!node.isLeaf()) {
			node.expand = !node.expand;
			filterVisibleNodes();
			notifyDataSetChanged();
		}
	}

	/** The list has one header row above the tree, so click positions are shifted by one. */
	public void setHasHeadView(boolean hasHeadView) {
		mHasHeadView = hasHeadView;
	}

	public void setOnTreeNodeClickListener(OnTreeNodeClickListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mVisibleNodes.size();
	}

	@Override
	public Object getItem(int position) {
		return mVisibleNodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Node node = mVisibleNodes.get(position);
		convertView = getConvertView(node, position, convertView, parent);
		convertView.setPadding(node.getLevel() * mIndent, convertView.getPaddingTop(),
				convertView.getPaddingRight(), convertView.getPaddingBottom());
		return convertView;
	}

	public abstract View getConvertView(Node node, int position, View convertView, ViewGroup parent);
}
