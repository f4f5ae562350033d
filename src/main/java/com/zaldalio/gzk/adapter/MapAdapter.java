/*
 * Lists points of interest from a map search, each with a name, an address and a checkbox. The
 * checkbox marks the point that matches the location currently held by the shared location helper.
 * Matching and the special address row are worked out from that helper's state on every bind, so
 * the list reflects it after a refresh.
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

import com.baidu.mapapi.search.core.PoiInfo;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.util.BDLocationUtil;

import java.util.List;

public class MapAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Must not be null, because getCount reads its size directly.
	 */
	private List<PoiInfo> mList;

	/**
	 * When false, checkboxes are hidden on bind.
	 */
	private boolean mIsShowCheck = true;

	public MapAdapter(Context context, List<PoiInfo> list) {
		mContext = context;

		mList = list;
	}

	public void setShowCheck(boolean isShow) {
		mIsShowCheck = isShow;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_map, null);
			viewHolder = new ViewHolder();
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.name);
			viewHolder.tvAddress = (TextView) convertView
					.findViewById(R.id.address);
			viewHolder.signCheckBox = (CheckBox) convertView
					.findViewById(R.id.sign_check);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		PoiInfo poiInfo = mList.get(position);
		boolean isCheck = false;
		if (poiInfo != null) {
			viewHolder.tvName.setText(poiInfo.name);

			// A point counts as selected only if its latitude, longitude and non-null name all
			// exactly equal those of the current point.
			PoiInfo currentPoiInfo = BDLocationUtil.getInstance().currentPoiInfo;
			if (currentPoiInfo != null
					&& currentPoiInfo.location.latitude == poiInfo.location.latitude
					&& currentPoiInfo.location.longitude == poiInfo.location.longitude
					&& currentPoiInfo.name != null && poiInfo.name != null
					&& currentPoiInfo.name.equals(poiInfo.name)) {
				isCheck = true;
			}
			// The entry named with the literal current-address label shows the helper's matched
			// address in green when one exists. Otherwise it shows its own address in the normal
			// color.
			if(poiInfo.name !=null && poiInfo.name.equals("当前地址")){
				String matchAddress=BDLocationUtil.getInstance().matchAddress;
				if(!TextUtils.isEmpty(matchAddress)){
					viewHolder.tvAddress
					.setTextColor(mContext.getResources().getColor(
							R.color.font_green));
				    viewHolder.tvAddress.setText(matchAddress);
				}else{
					viewHolder.tvAddress
					.setTextColor(mContext.getResources().getColor(
							R.color.seperate_bg_color));
				    viewHolder.tvAddress.setText(poiInfo.address);
				}
			}else{
				// Every other entry resets the color, because a recycled row may still carry green
				// from the current-address row.
				viewHolder.tvAddress
				.setTextColor(mContext.getResources().getColor(
						R.color.seperate_bg_color));
			    viewHolder.tvAddress.setText(poiInfo.address);
			}
			
		}

		// isCheck stays false for a null entry, so a null element renders unchecked.
		if (mIsShowCheck) {
			if (isCheck) {
				viewHolder.signCheckBox.setChecked(true);
			} else {
				viewHolder.signCheckBox.setChecked(false);
			}
		} else {
			viewHolder.signCheckBox.setVisibility(View.GONE);
		}

		return convertView;
	}

	public class ViewHolder {
		TextView tvName;
		TextView tvAddress;
		CheckBox signCheckBox;
	}

}
