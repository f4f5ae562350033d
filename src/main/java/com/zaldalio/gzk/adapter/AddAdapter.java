/*
 * Shows the given string list as it is, one platform simple_list_item_1 row per entry; a null list
 * gives zero rows. A recycled row is reused by resetting only its text1 view.
 */
package com.zaldalio.gzk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One text row per option of an OptionListDialog.
 */
public class AddAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Kept by reference, so changes the caller makes appear after notifyDataSetChanged.
	 */
	private ArrayList<String> mList;

	public AddAdapter(Context context, ArrayList<String> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the row index; it is not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(mList.get(position));
		return convertView;
	}
}
