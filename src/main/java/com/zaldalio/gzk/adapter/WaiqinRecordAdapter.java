/*
 * Binds a list of Waiqin records to list rows, one row per record in list order. getView inflates
 * item_waiqin_record only when no recycled row is offered, caches its child views in a ViewHolder
 * stored as the row's tag, and then fills in the begin and end times, the begin and end match
 * labels with their descriptions, and the two distance fields. The adapter keeps the caller's list
 * reference rather than a copy, so changes to that list show on the next redraw. Every visibility
 * is set on each call, because a recycled row keeps whatever state the previous record left.
 */
package com.zaldalio.gzk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.Waiqin;

import java.util.List;

public class WaiqinRecordAdapter extends BaseAdapter{

	private Context mContext;
	private List<Waiqin> mList;

    public WaiqinRecordAdapter(Context context, List<Waiqin> list){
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
		// The row id is the position itself, so ids move when records are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh ;
		// A new row is inflated and its views are looked up once. Recycled rows fetch the same
		// holder from the tag, which is why setTag must run on this path.
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_waiqin_record, null);
			vh = new ViewHolder();
			vh.date = (TextView) convertView.findViewById(R.id.date);
			vh.completeTime = (TextView) convertView.findViewById(R.id.completeTime);
			vh.isBeginMatch = (TextView) convertView.findViewById(R.id.isBeginMatch);
			vh.beginTip = (TextView) convertView.findViewById(R.id.beginTip);
			vh.isEndMatch = (TextView) convertView.findViewById(R.id.isEndMatch);
			vh.endTip = (TextView) convertView.findViewById(R.id.endTip);
			vh.beginTipLayout = (LinearLayout) convertView.findViewById(R.id.beginTipLayout);
			vh.isEndMatchLayout = (LinearLayout) convertView.findViewById(R.id.isEndMatchLayout);
			vh.endTipLayout = (LinearLayout) convertView.findViewById(R.id.endTipLayout);

            vh.disulicheng = (TextView) convertView.findViewById(R.id.disulicheng);
            vh.shijilicheng = (TextView) convertView.findViewById(R.id.shijilicheng);

			convertView.setTag(vh);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}
		
		Waiqin bean = mList.get(position);
		// A time longer than 19 characters loses its last two characters, so a 21-character value
		// is shown as its first 19. Shorter values are shown unchanged, and a null or empty value
		// clears the field.
		if(TextUtils.isEmpty(bean.begin_time)){
			vh.date.setText("");
		}else if(bean.begin_time.length() > 19){
			vh.date.setText(bean.begin_time.substring(0, bean.begin_time.length() -2));
		}else{
			vh.date.setText(bean.begin_time);
		}
		
		if(TextUtils.isEmpty(bean.end_time)){
			vh.completeTime.setText("");
		}else if(bean.end_time.length() > 19){
			vh.completeTime.setText(bean.end_time.substring(0, bean.end_time.length() -2));
		}else{
			vh.completeTime.setText(bean.end_time);
		}
		
		// Both branches set the tip layout's visibility, since a recycled row may still be showing
		// the tip from another record.
		if(bean.is_begin_match){
			vh.isBeginMatch.setText("匹配");
			vh.beginTipLayout.setVisibility(View.GONE);
		}else{
			vh.isBeginMatch.setText("不匹配");
			vh.beginTipLayout.setVisibility(View.VISIBLE);
			vh.beginTip.setText(bean.beigin_desc);
		}
		
		
		// Without an end time the whole end-match block is hidden, whatever is_end_match holds.
		if(TextUtils.isEmpty(bean.end_time)){
			vh.endTipLayout.setVisibility(View.GONE);
			vh.isEndMatchLayout.setVisibility(View.GONE);
		}else{
			vh.isEndMatchLayout.setVisibility(View.VISIBLE);
			if(bean.is_end_match){
				vh.isEndMatch.setText("匹配");
				vh.endTipLayout.setVisibility(View.GONE);
			}else{
				vh.isEndMatch.setText("不匹配");
				vh.endTipLayout.setVisibility(View.VISIBLE);
				vh.endTip.setText(bean.end_desc);
			}
		}

        // Both distances are shown as the field's string form with a km suffix.
        vh.disulicheng.setText(bean.disulicheng+" km");
        vh.shijilicheng.setText(bean.shijilicheng+" km");
		
		return convertView;
	}
	
	/**
	 * Caches one row's child views so findViewById runs only when that row is first inflated.
	 */
	public class ViewHolder{
		public TextView date;
		public TextView completeTime;
		public TextView isBeginMatch;
		public TextView beginTip;
		public TextView isEndMatch;
		public TextView endTip;
		public LinearLayout beginTipLayout;
		public LinearLayout isEndMatchLayout;
		public LinearLayout endTipLayout;

        public TextView disulicheng;
        public TextView shijilicheng;
	}

}
