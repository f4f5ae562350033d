/*
 * Renders ChoiceItemBean rows into row_choice and caches the row's views in a ViewHolder stored as
 * its tag. The bean decides the mode shared by every row, while the list passed in decides which
 * items appear. Both constructors share one path, and the one-argument form shows all of
 * bean.itemList.
 */
package com.zaldalio.gzk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.ChoiceBean;

import java.util.List;

/**
 * Options of a web choice: display text, optional detail, and a check box in multi-choice mode.
 * The rows are the bean's items, or a filtered list of the same item objects.
 */
public class ChoiceAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Read only for singleValue; the rows come from mList.
	 */
	private ChoiceBean mBean;
	private List<ChoiceBean.ChoiceItemBean> mList;

	public ChoiceAdapter(Context context, ChoiceBean bean) {
		this(context, bean, bean.itemList);
	}

	public ChoiceAdapter(Context context, ChoiceBean bean, List<ChoiceBean.ChoiceItemBean> list) {
		mContext = context;
		mBean = bean;
		mList = list;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows instead of a crash.
		return mList == null ? 0 : mList.size();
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.row_choice, parent, false);
			holder = new ViewHolder();
			holder.tvDisplay = (TextView) convertView.findViewById(R.id.name);
			holder.tvDetail = (TextView) convertView.findViewById(R.id.detail);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ChoiceBean.ChoiceItemBean item = mList.get(position);
		holder.tvDisplay.setText(item.display);
		// The detail view is hidden when the detail is null or empty, so no blank line shows under
		// the name.
		holder.tvDetail.setVisibility(TextUtils.isEmpty(item.detail) ? View.GONE : View.VISIBLE);
		holder.tvDetail.setText(item.detail);
		// One rule for every row: the check box is hidden when singleValue is true and shown
		// otherwise.
		holder.checkBox.setVisibility(mBean.singleValue ? View.GONE : View.VISIBLE);
		// Set on every bind, because a recycled row still carries the previous item's checked
		// state.
		holder.checkBox.setChecked(item.selected);
		return convertView;
	}

	private static final class ViewHolder {
		TextView tvDisplay;
		TextView tvDetail;
		CheckBox checkBox;
	}
}
