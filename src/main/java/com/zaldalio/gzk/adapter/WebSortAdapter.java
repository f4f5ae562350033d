/*
 * Shows a list of strings, such as sort items or filter values, as single-text rows. Exactly one
 * position gets the selected text colour and background. The selection is a position held in the
 * adapter, and rows are recycled with the text view cached in the tag.
 */
package com.zaldalio.gzk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldalio.gzk.R;

import java.util.List;

/**
 * Sort items and second-level filter values of a web list; the selected row is highlighted like
 * WebFilterAdapter's.
 */
public class WebSortAdapter extends BaseAdapter {

	private static final int TEXT_COLOR = Color.parseColor("#666666");
	private static final int TEXT_SELETED_COLOR = Color.parseColor("#6aa5e8");
	/**
	 * This background is fully transparent, so rows that are not selected show whatever is behind
	 * them.
	 */
	private static final int BACKGROUND_COLOR = Color.parseColor("#00000000");
	private static final int SELETED_BACKGROUND_COLOR = Color.parseColor("#f2f2f2");

	private Context mContext;
	private List<String> mList;
	/**
	 * A position; the first row is highlighted until setSeletion is called.
	 */
	private int mSeletedItemId;

	public WebSortAdapter(Context context, List<String> list) {
		mContext = context;
		mList = list;
	}

	/**
	 * Only stores the position. The rows change colour the next time getView runs for them.
	 */
	public void setSeletion(int seletion) {
		mSeletedItemId = seletion;
	}

	@Override
	public int getCount() {
		// A null list gives an empty list view instead of an exception.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public String getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tvFilter;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_customer_filter, null);
			tvFilter = (TextView) convertView.findViewById(R.id.filter_name);
			convertView.setTag(tvFilter);
		} else {
			tvFilter = (TextView) convertView.getTag();
		}
		// Both colours are set on every bind. Otherwise a recycled row would keep the highlight of
		// an earlier position. For example, with selection 2, only row 2 gets the selected text
		// colour and the grey background.
		tvFilter.setTextColor(position == mSeletedItemId ? TEXT_SELETED_COLOR : TEXT_COLOR);
		convertView.setBackgroundColor(position == mSeletedItemId ? SELETED_BACKGROUND_COLOR : BACKGROUND_COLOR);
		tvFilter.setText(getItem(position));
		return convertView;
	}
}
