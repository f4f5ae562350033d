/*
 * Lists Bluetooth printers as name and address rows and shows a status view only on the row whose
 * address matches the current address. The owner sets that address and keeps the shared list. Row
 * views are recycled through a ViewHolder stored in the view's tag.
 */
package com.zaldalio.gzk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.PrintBean;

import java.util.List;

/**
 * Bluetooth printers by name and address. The row whose address equals the current one is marked
 * as connected; "" means no printer is connected.
 */
public class PrintAdapter extends BaseAdapter {

	private Context mContext;
	private List<PrintBean> mList;
	/**
	 * Starts as "", so no row is marked until an address is set.
	 */
	private String mCurrentAddr = "";

	public PrintAdapter(Context context, List<PrintBean> list) {
		mContext = context;
		mList = list;
	}

	/**
	 * Must not be null, because getView calls equals on this value for every row.
	 */
	public void setCurrentAddr(String addr) {
		mCurrentAddr = addr;
	}

	public String getCurrentAddr() {
		return mCurrentAddr;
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
		// A new row caches its three text views in the tag. A recycled row reads them back instead
		// of searching the layout again.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.row_print, parent, false);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.name);
			holder.tvAddress = (TextView) convertView.findViewById(R.id.address);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PrintBean bean = mList.get(position);
		holder.tvName.setText(bean.name);
		holder.tvAddress.setText(bean.address);
		// The row is hidden whenever the addresses differ, so a recycled row never keeps an older
		// mark. A null bean address counts as no match.
		holder.tvStatus.setVisibility(mCurrentAddr.equals(bean.address) ? View.VISIBLE : View.GONE);
		return convertView;
	}

	private static final class ViewHolder {
		TextView tvName;
		TextView tvAddress;
		TextView tvStatus;
	}
}
