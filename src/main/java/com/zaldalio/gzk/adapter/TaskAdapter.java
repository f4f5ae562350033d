package com.zaldalio.gzk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.WebBean;
import com.zaldalio.gzk.bean.WebItemBean;
import com.zaldalio.gzk.global.ALoader;
import com.zaldalio.gzk.global.AvatarMap;
import com.zaldalio.gzk.util.BtnUtil;
import com.zaldalio.gzk.util.ColorUtil;

import java.util.List;

/**
 * Binds WebItemBean rows to item_task; mBean, if set, picks the row layout, line limit and icon
 * display.
 */
public class TaskAdapter extends BaseAdapter{

	private Context mContext;
	private List<WebItemBean> mList;
	private WebBean mBean;
	
	public TaskAdapter(Context context, List<WebItemBean> list){
		mContext = context;
		mList = list;
	}
	
	public void setWebBean(WebBean bean){
		mBean = bean;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_task, null);
			vh = new ViewHolder();
			vh.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
			vh.fromView = (TextView) convertView.findViewById(R.id.from);
			vh.subjectView = (TextView) convertView.findViewById(R.id.subject);
			vh.dateView = (TextView) convertView.findViewById(R.id.date);
			vh.moreView = (Button) convertView.findViewById(R.id.more);
			vh.unreadCountView = (Button) convertView.findViewById(R.id.unreadCount);
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}
		
		WebItemBean bean = mList.get(position);
		vh.fromView.setText(bean.leftData);
		// With no WebBean or listType "DetailList", the row shows subject and date and hides the
		// more button; any other listType hides the date and shows the more button.
		if(mBean == null || (mBean.listType != null && mBean.listType.equals("DetailList"))){
			vh.subjectView.setVisibility(View.VISIBLE);
			vh.dateView.setVisibility(View.VISIBLE);
			vh.moreView.setVisibility(View.GONE);
			vh.subjectView.setText(bean.detailData);
			vh.dateView.setText(bean.rightData);
		} else {
			vh.subjectView.setVisibility(View.VISIBLE);
			vh.subjectView.setText(bean.detailData);
			vh.dateView.setVisibility(View.GONE);
			vh.moreView.setVisibility(View.VISIBLE);
		}
		
		// A value of 0 leaves the subject's max-lines setting as it already is, including on a
		// recycled view.
		if(mBean != null && mBean.maxDetailLineCount != 0){
			vh.subjectView.setMaxLines(mBean.maxDetailLineCount);
		}
		
		if(mBean != null && mBean.showIcon){
			vh.avatarView.setVisibility(View.VISIBLE);
			// A non-empty iconUrl wins; iconId is read only when the URL is null or empty.
			if(!TextUtils.isEmpty(bean.iconUrl)){
				ALoader.getLoader().loadAvatar(bean.iconUrl, vh.avatarView);
			}else{
				// iconId stays 0 when bean.iconId is null or not a number, because the parse
				// exception is swallowed.
				int iconId = 0 ;
				try{
					iconId = Integer.parseInt(bean.iconId);
				}catch(Exception e){
					
				}
				AvatarMap.ShortInfo info = AvatarMap.getInstance().getShortInfo(iconId);
				// The default gzk drawable is shown when there is no ShortInfo, its user_name is
				// null, or user_name equals the literal here.
				if(info != null && info.user_name!=null && !info.user_name.equals("好友")){
					ALoader.getLoader().loadAvatar(iconId, info.url, vh.avatarView);
				}else{
					vh.avatarView.setImageResource(R.drawable.gzk);
				}
			}
		}else{
			vh.avatarView.setVisibility(View.GONE);
		}
		
		// Styles are reset on every bind so a recycled view does not keep the previous row's bold
		// or colours.
		setStyle(vh, bean);
		
		BtnUtil.setNum(vh.unreadCountView, bean.unreadCount);
		
		return convertView;
	}
	
	private void setStyle(ViewHolder vh, WebItemBean bean){
		try{
			// The match is case-insensitive, so "BOLD" or "Bold" also turns on fake bold; any
			// other or empty value turns it off.
			if(!TextUtils.isEmpty(bean.leftFontWeight) && bean.leftFontWeight.toLowerCase().equals("bold")){
				vh.fromView.getPaint().setFakeBoldText(true);
			}else{
				vh.fromView.getPaint().setFakeBoldText(false);
			}
			if(!TextUtils.isEmpty(bean.rightFontWeight) && bean.rightFontWeight.toLowerCase().equals("bold")){
				vh.dateView.getPaint().setFakeBoldText(true);
			}else{
				vh.dateView.getPaint().setFakeBoldText(false);
			}
			if(!TextUtils.isEmpty(bean.detailFontWeight) && bean.detailFontWeight.toLowerCase().equals("bold")){
				vh.subjectView.getPaint().setFakeBoldText(true);
			}else{
				vh.subjectView.getPaint().setFakeBoldText(false);
			}

			// Color.parseColor throws IllegalArgumentException on a value it cannot parse. The
			// catch below then ends this method, so the remaining colour steps are skipped for
			// that row.
			if(!TextUtils.isEmpty(bean.rightColor)){
				String color = ColorUtil.getInstance().getValue(bean.rightColor);
				vh.fromView.setTextColor(Color.parseColor(color));
			}else{
				vh.fromView.setTextColor(mContext.getResources().getColor(R.color.right_color));
			}
			if(!TextUtils.isEmpty(bean.leftColor)){
				String color = ColorUtil.getInstance().getValue(bean.leftColor);
				vh.dateView.setTextColor(Color.parseColor(color));
			}else{
				vh.dateView.setTextColor(mContext.getResources().getColor(R.color.left_color));
			}
			if(!TextUtils.isEmpty(bean.detailColor)){
				String color = ColorUtil.getInstance().getValue(bean.detailColor);
				vh.subjectView.setTextColor(Color.parseColor(color));
			}else{
				vh.subjectView.setTextColor(mContext.getResources().getColor(R.color.detail_color));
			}
		}catch(Exception e){

		}
	}
	
	public class ViewHolder{
		public ImageView avatarView;
		public TextView fromView;
		public TextView subjectView;
		public TextView dateView;
		public Button moreView;
		public Button unreadCountView;
	}

}
