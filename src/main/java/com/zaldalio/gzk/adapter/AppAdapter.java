/*
 * Lays out a flat list of app items as rows of three cells, each showing an icon, a name and an
 * unread-count badge. A click on a cell reaches the web page through
 * BrowserWindow.runCallbackFunc. The type field picks which fragment's static bean is consulted: 0
 * for AppFragment, 1 for XianluAppFragment, 2 for JifangAppFragment. While that bean is null, a
 * click shows a progress dialog and polls on a worker thread for the bean. It then looks the item
 * up by app_id and runs its callback, or shows a toast naming a network or load error.
 */
package com.zaldalio.gzk.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldalio.gzk.AppFragment;
import com.zaldalio.gzk.JifangAppFragment;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.SignActivity;
import com.zaldalio.gzk.XianluAppFragment;
import com.zaldalio.gzk.bean.AppBean;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.util.BtnUtil;
import com.zaldalio.gzk.util.ClickUtil;
import com.zaldalio.gzk.util.DisplayUtil;
import com.zaldalio.gzk.util.ImageDownloader;
import com.zaldalio.gzk.util.SystemUtility;
import com.zaldalio.gzk.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * Cells per row; getView's switch and the item layout both assume exactly three.
	 */
	private static int COLUM_NUM = 3;

	private List<AppBean.AppItemBean> mList;

	private Context mContext;
	private ImageDownloader mLoader;
	private ClickUtil clickUtil = new ClickUtil();
	private AppBean mAppBean;

    /**
     * Stays 0 with the two-argument constructor, which always uses AppFragment's bean.
     */
    int type = 0;
	public AppAdapter(Context context, List<AppBean.AppItemBean> mList) {
		this.mContext = context;
		this.mList = mList;
		mLoader = new ImageDownloader(context, R.drawable.app_default);
		mAppBean = AppFragment.mAppBean;
	}
    public AppAdapter(Context context, List<AppBean.AppItemBean> mList,int type) {
        this.mContext = context;
        this.mList = mList;
        mLoader = new ImageDownloader(context, R.drawable.app_default);
        this.type = type;
        if(type==1)
            mAppBean = XianluAppFragment.mAppBean;
        else if(type==2)
            mAppBean = JifangAppFragment.mAppBean;
    }
	/**
	 * Ceiling division: 7 items give 7 / 3 = 2 with remainder 1, so 3 rows; an empty list gives 0
	 * rows.
	 */
	public int getCount() {
		if (mList.size() % COLUM_NUM == 0) {

			return mList.size() / COLUM_NUM;
		} else {

			return mList.size() / COLUM_NUM + 1;
		}
	}

	/**
	 * A row spans up to three items, so there is no single item to return.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Row 2, column 1 maps to 2 * 3 + 1 = 7.
	 */
	protected int getRealPos(int row, int colum) {
		return row * COLUM_NUM + colum;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_app, null);
			vh = new ViewHolder();
			vh.items[0] = (RelativeLayout) convertView.findViewById(R.id.item1);
			vh.items[1] = (RelativeLayout) convertView.findViewById(R.id.item2);
			vh.items[2] = (RelativeLayout) convertView.findViewById(R.id.item3);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		int size = mList.size();
		for (int i = 0; i < COLUM_NUM; ++i) {
			int pos = getRealPos(position, i);
			// With 7 items, row 2 holds only position 6, and its two remaining cells are hidden;
			// setDataSource makes a recycled cell visible again.
			if (pos >= size) {
				vh.items[i].setVisibility(View.INVISIBLE);
				vh.items[i].setClickable(false);
			} else {
				switch (i) {
				case 0:
					setDataSource(vh.items[i], R.id.appicon1, R.id.appname1,R.id.app_num1 ,pos);
					break;
				case 1:
					setDataSource(vh.items[i], R.id.appicon2, R.id.appname2,R.id.app_num2, pos);
					break;
				case 2:
					setDataSource(vh.items[i], R.id.appicon3, R.id.appname3,R.id.app_num3, pos);
					break;
				}
			}
		}
		return convertView;
	}

	private void setDataSource(RelativeLayout item, int iconId, int nameId, int numId,
			int pos) {
		item.setVisibility(View.VISIBLE);
		AppBean.AppItemBean bean = mList.get(pos);
		if (bean != null) {
			// The tag carries the bean to onClick.
			item.setTag(bean);
			item.setOnClickListener(this);
			ImageView img = (ImageView) item.findViewById(iconId);
			// An icon_url starting with "http" in any case is downloaded at 100 dp square;
			// anything else must parse as an integer drawable resource id.
			if(bean.icon_url.toLowerCase().startsWith("http"))
			   mLoader.loadBitmap(bean.icon_url, DisplayUtil.dpTpPx(100.0), DisplayUtil.dpTpPx(100.0), img);
			else{
				img.setImageResource(Integer.parseInt(bean.icon_url));
			}
			
			TextView appName = (TextView) item.findViewById(nameId);
			appName.setText(bean.app_name);

			int num  = bean.unreadCount;
			Button appNum = (Button) item.findViewById(numId);
			BtnUtil.setNum(appNum,num);
		}
	}

	public class ViewHolder {
		public RelativeLayout items[] = new RelativeLayout[COLUM_NUM];
	}

	public void clear(){
		mLoader.clearAll();
	}
	@Override
	public void onClick(View v) {
		
		final AppBean.AppItemBean item = (AppBean.AppItemBean) v.getTag();

        // The bean is re-read at click time because the fragment may have gained or dropped data
        // since this adapter was built.
        if(type==0)
            mAppBean = AppFragment.mAppBean;
        else if(type==1)
            mAppBean = XianluAppFragment.mAppBean;
        else if(type==2)
            mAppBean = JifangAppFragment.mAppBean;
		
		// The sign-in id opens SignActivity directly whether or not page data is loaded.
		if(mAppBean==null){
			if(item.app_id.equals("考勤签到")){
				startSignActivity();
			}
			else
				onClick(item);
		}
		else{
			if(item.app_id.equals("考勤签到")) {
				MobclickAgent.onEvent(mContext,"工作快_"+item.app_name);
				startSignActivity();
	        }
			else{
				MobclickAgent.onEvent(mContext,"工作快_"+item.app_name);
		    	runCallBack(item.onClick);
			}
		}
	}

	// Polls up to 30 times, every 500 ms, while the network is available
	private void waitAppLoading(){
		int i = 0;
		// Waits at most about 15 seconds (30 polls of 500 ms) and stops early once data appears or
		// the network check fails; it sleeps, so it must run off the main thread.
		while(mAppBean == null && i < 30){
			try {	
				if(!SystemUtility.isNetWorking(mContext))
					return ;
				if(type==0)
                    mAppBean = AppFragment.mAppBean;
                else if(type==1)
                    mAppBean = XianluAppFragment.mAppBean;
                else if(type==2)
                    mAppBean = JifangAppFragment.mAppBean;
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			i++;
		}
	}
	private void onClick( final AppBean.AppItemBean item) {
		
		if(item==null)
			return ;

		// Starts the page load if it never started, so the wait below has something to wait for.
		if(BrowserWindow.getInstance().hasLoadUrl==false)
		   BrowserWindow.getInstance().reloadUrl();
		final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(mContext, "正在加载...",false);		
		dialog.show();
		
		// The worker thread keeps the sleeping waits off the UI thread; the dialog and callbacks
		// are posted back with runOnUiThread, which needs mContext to be an Activity.
		new Thread(new Runnable() {
			
			@Override
			public void run() {	
                if (type == 0) {
                    mAppBean =AppFragment.mAppBean;
                } else if (type == 1) {
                    mAppBean = XianluAppFragment.mAppBean;
                } else if (type == 2) {
                    mAppBean = JifangAppFragment.mAppBean;
                }
                waitAppLoading();
				// After a failed first wait the page is reloaded and waited on once more, for up
				// to about 30 seconds in all.
				if(mAppBean == null){
					BrowserWindow.getInstance().reloadUrlInMain();
					waitAppLoading();
				}
				((Activity)mContext).runOnUiThread(new Runnable() {	
					@Override
					public void run() {
						try{
							dialog.cancel();	
							if(mAppBean!=null && mAppBean.itemList != null){
								boolean isFound = false;
								// The callback comes from the freshly delivered bean, matched by
								// app_id, not from the clicked item; entries with a null id on
								// either side are skipped.
								for (AppBean.AppItemBean bean : mAppBean.itemList) {
									if(bean.app_id==null || item.app_id==null)
										continue;
									if (bean.app_id.equals(item.app_id)) {
										MobclickAgent.onEvent(mContext,"工作快_"+bean.app_name);
										runCallBack(bean.onClick);
										isFound = true;
										break;
									}
								}

								if (!isFound) {
									if(!SystemUtility.isNetWorking(mContext))
										ToastUtil.showToast(mContext.getString(R.string.load_no_network));
									else
										ToastUtil.showToast(mContext.getString(R.string.load_error));
								}
							}
							else{
								if(!SystemUtility.isNetWorking(mContext))
									ToastUtil.showToast(mContext.getString(R.string.load_no_network));
								else
								    ToastUtil.showToast(mContext.getString(R.string.load_error));
							}
						}catch(Exception e){
							
						}
					}
				});
			}
		}).start();
	}

	private void runCallBack(String funcIndex) {
		// When clickUtil.isFastClick() is true the call is dropped, so repeated taps do not fire
		// the callback twice.
		if(clickUtil.isFastClick())
			return ;	        	
        JSONObject object = new JSONObject();

		try {
			// The page receives the callback name under the key "funcIndex".
			object.put("funcIndex", funcIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		BrowserWindow.getInstance().runCallbackFunc(object);
	}

    private void startSignActivity() {
        Intent intent = new Intent(mContext, SignActivity.class);
        mContext.startActivity(intent);
    }
}
