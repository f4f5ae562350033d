/*
 * Shows a list of filter options in which one position is highlighted as selected. The selection
 * is only an index held in the adapter: setSeletion stores it, getSeletdItemId returns it, and
 * getView compares each row's position against it to pick the text and background colours. A new
 * selection appears only when rows are redrawn, because the colours are applied in getView.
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
import com.zaldalio.gzk.bean.WebFilterItemBean;

import java.util.List;

public class WebFilterAdapter extends BaseAdapter {

	private static final int TEXT_COLOR = Color.parseColor("#666666");
	private static final int TEXT_SELETED_COLOR = Color.parseColor("#6aa5e8");
	/**
	 * Alpha 00 makes this fully transparent, so unselected rows show whatever lies behind them.
	 */
	private static final int BACKGROUND_COLOR = Color.parseColor("#00000000");
	private static final int SELETED_BACKGROUND_COLOR = Color
			.parseColor("#f2f2f2");

	private Context mContext;
	private List<WebFilterItemBean> mList;
	/**
	 * Defaults to 0, so the first row is highlighted until setSeletion is called. The value is a
	 * position, not an item id.
	 */
	private int mSeletedItemId;

	public WebFilterAdapter(Context context, List<WebFilterItemBean> list) {
		mContext = context;
		mList = list;
	}

	/**
	 * Only stores the index and starts no redraw. Any int is accepted, and a value outside 0 to
	 * getCount()-1 highlights no row.
	 */
	public void setSeletion(int seletion) {
		mSeletedItemId = seletion;
	}

	public int getSeletdItemId() {
		return mSeletedItemId;
	}

	@Override
	public int getCount() {
		return mList == null? 0 : mList.size();
	}

	@Override
	public WebFilterItemBean getItem(int sectionIndex) {
		return mList.get(sectionIndex);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_customer_filter, null);
			holder = new ViewHolder();
			holder.tvFilter = (TextView) convertView
					.findViewById(R.id.filter_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The colours are set on every call, not just on inflate, because a recycled row would
		// otherwise keep the highlight of the row it last showed.
		holder.tvFilter
				.setTextColor(position == mSeletedItemId ? TEXT_SELETED_COLOR
						: TEXT_COLOR);
		convertView
				.setBackgroundColor(position == mSeletedItemId ? SELETED_BACKGROUND_COLOR
						: BACKGROUND_COLOR);

		WebFilterItemBean bean = getItem(position);
		holder.tvFilter.setText(bean.text);
		return convertView;
	}

	/**
	 * Holds the single label so that findViewById runs once per inflated row.
	 */
	private static final class ViewHolder {
		TextView tvFilter;
	}

}
