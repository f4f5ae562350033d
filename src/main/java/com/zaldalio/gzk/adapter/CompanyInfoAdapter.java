/*
 * Maps each CompanyInfoBean to a row_company_info row. The icon, label and value views are cached
 * in a ViewHolder stored as the row's tag, so a recycled row skips findViewById. All three views
 * are reset on every bind, so no field from an earlier row is left showing.
 */
package com.zaldalio.gzk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.CompanyInfoBean;

import java.util.List;

/**
 * Read-only company fields: icon, label and value (a null value shows empty).
 */
public class CompanyInfoAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Must not be null; getCount calls size() without a guard.
	 */
	private List<CompanyInfoBean> mList;

	public CompanyInfoAdapter(Context context, List<CompanyInfoBean> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.row_company_info, parent, false);
			holder = new ViewHolder();
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
			holder.tvSubject = (TextView) convertView.findViewById(R.id.subject);
			holder.tvContent = (TextView) convertView.findViewById(R.id.content);
			// The holder is attached to the row, and the else branch reads it back for recycled
			// rows.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CompanyInfoBean bean = mList.get(position);
		// iconId is used directly as a drawable resource id.
		holder.ivIcon.setImageResource(bean.iconId);
		holder.tvSubject.setText(bean.subject);
		holder.tvContent.setText(bean.content);
		return convertView;
	}

	private static final class ViewHolder {
		ImageView ivIcon;
		TextView tvSubject;
		TextView tvContent;
	}
}
