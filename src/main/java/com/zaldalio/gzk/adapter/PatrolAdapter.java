/*
 * Lists patrol plans and reorders them in place. refresh groups the plans by status and attached
 * task, then rewrites mList in that order. getView picks one of three row layouts for each plan: a
 * site-visit (xiazhan) section, a watch-task (dingshourenwu) section, or a generic PatrolTask
 * widget. The row buttons open StartXiazhanActivity, StartDingshouActivity or a BrowserWindow
 * detail page. Before a new watch task starts, the row checks the curDingshouStatus flag shared on
 * App.
 */
package com.zaldalio.gzk.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldalio.gzk.App;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.StartDingshouActivity;
import com.zaldalio.gzk.StartXiazhanActivity;
import com.zaldalio.gzk.bean.Dingshourenwu;
import com.zaldalio.gzk.bean.Xiazhan;
import com.zaldalio.gzk.bean.Xunxianjihua;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.util.ImageDownloader;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.PatrolTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PatrolAdapter extends BaseAdapter {

	private Context mContext;
	private List<Xunxianjihua> mList;
	/**
	 * Created with a placeholder drawable, though no method here calls it.
	 */
	private ImageDownloader loader;

	public PatrolAdapter(Context context, List<Xunxianjihua> list) {

		mContext = context;
		mList = list;
		loader = new ImageDownloader(mContext, R.drawable.gonggao);
	}

	/**
	 * Must be called after mList changes to apply the display order. Because it mutates mList
	 * itself, the caller's list ends up in the new order too.
	 */
	public void refresh() {
		
		List<Xunxianjihua> listAll = new ArrayList<Xunxianjihua>();

		List<Xunxianjihua> listQueRen = new ArrayList<Xunxianjihua>();
		List<Xunxianjihua> listFeiDingshou = new ArrayList<Xunxianjihua>();
		List<Xunxianjihua> listDingshou = new ArrayList<Xunxianjihua>();
		List<Xunxianjihua> listFeiDingshouWanCheng = new ArrayList<Xunxianjihua>();
		List<Xunxianjihua> listDingshouWanCheng = new ArrayList<Xunxianjihua>();
		List<Xunxianjihua> listDoingDingshou = new ArrayList<Xunxianjihua>();
		List<Xunxianjihua> listXiazhanZhong = new ArrayList<Xunxianjihua>();
		List<Xunxianjihua> listXiazhanWanCheng = new ArrayList<Xunxianjihua>();
		
		// First pass: status 0 plans are held for finer sorting, status 3 plans get their own
		// group, and all other statuses go straight to the front of listAll in their original
		// order.
		for (Xunxianjihua xunxianjihua : mList) {
			
			if(xunxianjihua.status == 0) {
				listQueRen.add(xunxianjihua);
			} else if(xunxianjihua.status == 3) {
				listFeiDingshouWanCheng.add(xunxianjihua);
			} else {
				listAll.add(xunxianjihua);
			}
		}
		
		// Second pass sorts the status 0 plans by attached task. A watch task is checked first, so
		// a plan carrying both task kinds counts as a watch task. Watch tasks split by
		// renwuzhuangtai, site visits split by status 0 versus anything else, and plans with
		// neither land in listFeiDingshou.
		for (Xunxianjihua xunxianjihua : listQueRen) {
			if(xunxianjihua.dingshourenwu != null) {
				Dingshourenwu dingshourenwu = xunxianjihua.dingshourenwu;
				if("not_start".equals(dingshourenwu.renwuzhuangtai)) {
					listDingshou.add(xunxianjihua);
				} else if("doing".equals(dingshourenwu.renwuzhuangtai)) {
					listDoingDingshou.add(xunxianjihua);
				} else {
					listDingshouWanCheng.add(xunxianjihua);
				}
			} else if(xunxianjihua.xiazhan != null) {
				if(xunxianjihua.xiazhan.status == 0) {
					listXiazhanZhong.add(xunxianjihua);
				} else {
					listXiazhanWanCheng.add(xunxianjihua);
				}
				
			} else {
				listFeiDingshou.add(xunxianjihua);
			}
		}
		
		// Final order: other statuses, watch tasks in progress, site visits with status 0, plain
		// status 0 plans, unstarted watch tasks, status 3 plans, finished watch tasks, finished
		// site visits. Example: statuses [3, 0 doing, 5, 0 no task] become [5, 0 doing, 0 no task,
		// 3].
		listAll.addAll(listDoingDingshou);
		listAll.addAll(listXiazhanZhong);
		listAll.addAll(listFeiDingshou);
		listAll.addAll(listDingshou);
		listAll.addAll(listFeiDingshouWanCheng);
		listAll.addAll(listDingshouWanCheng);
		listAll.addAll(listXiazhanWanCheng);
		
		// Cleared and refilled rather than reassigned, so the list object the adapter was built
		// with stays the one it reads.
		mList.clear();
		mList.addAll(listAll);
		notifyDataSetChanged();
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
	public int getCount() {

		return mList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_patrol, null);
			holder = new ViewHolder();
			holder.patrolTask = (PatrolTask) convertView.findViewById(R.id.patrolTask);
			holder.yinhuanLayout = (LinearLayout) convertView.findViewById(R.id.yinhuanLayout);
			holder.xiazhanLayout = (LinearLayout) convertView.findViewById(R.id.xiazhanLayout);
			holder.xiazhanRiqi = (TextView) convertView.findViewById(R.id.xiazhanRiqi);
			holder.num = (TextView) convertView.findViewById(R.id.num);
			holder.startTime = (TextView) convertView.findViewById(R.id.startTime);
			holder.taizhan = (TextView) convertView.findViewById(R.id.taizhan);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			holder.level = (TextView) convertView.findViewById(R.id.level);
			holder.startDingshou = (Button) convertView.findViewById(R.id.startDingshou);
			holder.startXiazhan = (Button) convertView.findViewById(R.id.startXiazhan);
			holder.completeDingshou = (TextView) convertView.findViewById(R.id.completeDingshou);
			holder.completeXiazhan = (TextView) convertView.findViewById(R.id.completeXiazhan);
			holder.info = (TextView) convertView.findViewById(R.id.info);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Xunxianjihua xunxianjihua = mList.get(position);

		// All three sections start hidden, because a recycled row may still show the previous
		// plan's section.
		holder.yinhuanLayout.setVisibility(View.GONE);
		holder.xiazhanLayout.setVisibility(View.GONE);
		holder.patrolTask.setVisibility(View.GONE);
		
		if (xunxianjihua.dingshourenwu != null || xunxianjihua.xiazhan != null) {

			// Here the site-visit section wins when both tasks are present, unlike refresh, which
			// ranks such a plan as a watch task.
			if (xunxianjihua.xiazhan != null) {
				
				holder.xiazhanLayout.setVisibility(View.VISIBLE);

				final Xiazhan xiazhan = xunxianjihua.xiazhan;

				// Times longer than 19 characters lose their last two characters, so a
				// 21-character value shows 19. Null or shorter values are shown unchanged.
				if (xiazhan.chuzhanshijian != null && xiazhan.chuzhanshijian.length() > 19) {
					holder.xiazhanRiqi.setText(xiazhan.chuzhanshijian.substring(0, xiazhan.chuzhanshijian.length() - 2));
				} else {
					holder.xiazhanRiqi.setText(xiazhan.chuzhanshijian);
				}
				
				holder.completeXiazhan.setVisibility(View.GONE);
				holder.startXiazhan.setVisibility(View.VISIBLE);
				
				holder.info.setText(xiazhan.info);
				
				int status = xiazhan.status;
				if(xiazhan.status == 0) {
					holder.startXiazhan.setText("下站中");
				} else if(xiazhan.status == 1) {
					holder.startXiazhan.setText("已结束");
				}

				// A fresh listener per bind captures this row's plan. It re-reads xiazhan.status
				// at click time: status 0 opens StartXiazhanActivity with the object, and any
				// other status opens the browser detail keyed by the site-visit id.
				holder.startXiazhan.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if(xiazhan.status == 0) {
							Intent intent = new Intent(mContext, StartXiazhanActivity.class);
							intent.putExtra("xiazhan", xunxianjihua.xiazhan);
							mContext.startActivity(intent);
						} else {
							JSONObject json = new JSONObject();
							try {
								json.put("xiazhan_id", xiazhan.id);
								LogUtil.doutTrack("xiazhan.id=" + xiazhan.id);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Runs even if building the JSON failed, in which case the object may
							// lack the id.
							BrowserWindow.getInstance().openXiazhanDetail(json);
						}
					}
				});
				
			} else {
				
				final Dingshourenwu dingshourenwu = xunxianjihua.dingshourenwu;

				holder.yinhuanLayout.setVisibility(View.VISIBLE);

				holder.num.setText(dingshourenwu.yinhuanbianhao);

				if (dingshourenwu.kaishishijian != null && dingshourenwu.kaishishijian.length() > 19) {
					holder.startTime.setText(dingshourenwu.kaishishijian.substring(0, dingshourenwu.kaishishijian.length() - 2));
				} else
					holder.startTime.setText(dingshourenwu.kaishishijian);

				StringBuilder sb = new StringBuilder();
				// Parts equal to the text "null" are skipped, but the dash before the second and
				// third parts is added regardless. So a skipped first part with later parts "A"
				// and "B" shows "-A-B".
				if (!"null".equals(dingshourenwu.daqu_name)) {
					sb.append(dingshourenwu.daqu_name);
				}
				if (!"null".equals(dingshourenwu.weihuqu_name)) {
					sb.append("-");
					sb.append(dingshourenwu.weihuqu_name);
				}
				if (!"null".equals(dingshourenwu.taizhan_name)) {
					sb.append("-");
					sb.append(dingshourenwu.taizhan_name);
				}

				holder.taizhan.setText(sb.toString());

				holder.address.setText(dingshourenwu.yinhuandianweizhi);
				holder.level.setText(dingshourenwu.yinhuandengji);
				
				// Copied into a final local so the click listener sees the state as of this bind.
				final String state = dingshourenwu.renwuzhuangtai;
				if ("not_start".equals(state)) {// 任务状态未开始
					
					holder.startDingshou.setVisibility(View.VISIBLE);
					holder.completeDingshou.setVisibility(View.GONE);
					holder.startDingshou.setText("开始盯守");
					
				} else if("doing".equals(state)) {
					
					holder.startDingshou.setVisibility(View.VISIBLE);
					holder.completeDingshou.setVisibility(View.GONE);
					holder.startDingshou.setText("正在盯守");
				} else {
					
					// Finished tasks, and any other state, hide the button and show a plain label instead.
					holder.startDingshou.setVisibility(View.GONE);
					holder.completeDingshou.setVisibility(View.VISIBLE);
					holder.completeDingshou.setText("已结束");
				}

				// Attached even when the button is hidden for finished tasks, so the hidden button
				// carries this row's listener.
				holder.startDingshou.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// 如果不是正在盯守，检查当前是否有未结束盯守任务
						if (!"doing".equals(state) && ((App) mContext.getApplicationContext()).curDingshouStatus == 1) {
							ToastUtil.showToast("当前有未结束盯守任务");
						} else {
							Intent intent = new Intent(mContext, StartDingshouActivity.class);
							intent.putExtra("dingshourenwu", xunxianjihua.dingshourenwu);
							mContext.startActivity(intent);
						}
					}
				});
			}
			
		} else {
			// Plans with neither kind of task are handed whole to the PatrolTask widget to render.
			holder.patrolTask.setVisibility(View.VISIBLE);
			holder.patrolTask.setXunxianjihua(xunxianjihua);
		}
		
		return convertView;
	}

	/**
	 * Caches every child of item_patrol so recycled rows skip repeated findViewById lookups.
	 */
	public class ViewHolder {
		public PatrolTask patrolTask;
		public LinearLayout yinhuanLayout;
		public LinearLayout xiazhanLayout;
		public TextView xiazhanRiqi;
		public TextView num;
		public TextView startTime;
		public TextView taizhan;
		public TextView address;
		public TextView level;
		public TextView info;
		public Button startXiazhan;
		public Button startDingshou;
		public TextView completeDingshou;
		public TextView completeXiazhan;
	}
}
