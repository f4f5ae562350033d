/*
 * Hosts the main tabbed screen after login. onCreate picks one of four tab layouts from three
 * things: whether tracking is present, whether the advanced view is on, and the channel id in the
 * manifest meta-data. It then binds a MainPageAdapter to the ViewPager and wires each MyCheckBox
 * so that checking one selects its page and unchecks the others. Later lifecycle hooks refresh
 * statuses on return from background, check for upgrades at most once a day, route file-chooser
 * results to BrowserWindow callbacks, and clear shared singletons on destroy unless the activity
 * was restored.
 */
package com.zaldalio.gzk;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zaldalio.gzk.adapter.MainPageAdapter;
import com.zaldalio.gzk.bean.ChatBean;
import com.zaldalio.gzk.bean.TabBean;
import com.zaldalio.gzk.db.DownloadDao;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.dialog.ConfirmDialog;
import com.zaldalio.gzk.global.ALoader;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.global.GArea;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.global.GSessionList;
import com.zaldalio.gzk.global.StatusList;
import com.zaldalio.gzk.lock.CreateGesturePasswordActivity;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.CheckUpgradeRsp;
import com.zaldalio.gzk.service.AddUserTask;
import com.zaldalio.gzk.service.SendTask;
import com.zaldalio.gzk.util.BtnUtil;
import com.zaldalio.gzk.util.ImageDownloader;
import com.zaldalio.gzk.util.IntentParser;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.Prefutil;
import com.zaldalio.gzk.util.TJEvent;
import com.zaldalio.gzk.widget.MyCheckBox;
import com.zaldalio.gzk.widget.SessionPopupView;
import com.xdandroid.hellodaemon.IntentWrapper;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {
	/**
	 * Position of the contact tab in mTabArr. With the patrol tab first it is 3 (and gzkTabIndex
	 * is 4); without it both shift down by one, to 2 and 3.
	 */
	private int contactTabIndex;
	private int gzkTabIndex ;
	public static final boolean SHOW_ADVANCED_BY_DEFAULT = false;
	private ViewPager mViewPager;

	/**
	 * Set by fallInBackground on a back or home press. onRestart re-requests statuses only while
	 * it is true, then resets it.
	 */
	private boolean isInBackground = false;
	private Button msgNumText;
	private Button taskNumText;
	private Button appNumText;
	private Button myNumText;
	String clientCid;

	public MyCheckBox[] mCheckBoxs;
	/**
	 * Static flag cleared on each tab selection and set by MyReceiver just before a notice is
	 * opened.
	 */
	public static boolean fromChatActivity;
	public static ChatBean mBean;
	/**
	 * Set in onRestoreInstanceState. When true, onDestroy skips unregistering the receivers and
	 * clearing the shared caches and lists.
	 */
	private boolean isRestored=false;
	private MyReceiver myReceiver = new MyReceiver();
	public static final String ACTIVE_TAB = "active_tab";

	public static final int PATROL_TAB_INDEX = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// 启动一个透明的Activity
		startActivity(new Intent(this, TransparentActivity.class));

		// Without a login there is nothing to show, so the activity closes right after launching
		// the transparent one.
		if (!GInfo.getInstance().hasLogin(this)) {
			finish();
			return;
		}
		TabBean[] mTabArr = null;
		FrameLayout trackLayout = (FrameLayout) findViewById(R.id.trackLayout);
		try {//初始化渠道
			ApplicationInfo appInfo = this.getPackageManager()
					.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// Channel id from the manifest meta-data. Further down it is compared with a fixed
			// value to choose alternate tab labels and fragments.
			clientCid = appInfo.metaData.get("CLIENT_CID").toString();
			LogUtil.doutTrack("====clientCid="+clientCid);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		boolean isChange = getIntent().getBooleanExtra("IS_CHANGE_PASSWORD",false);
		if (((App) App.gContext).isContainsTrack()) {
			((App)getApplicationContext()).initBaiduTrack(GInfo.getInstance().uid);
			boolean isShowAdvanced = ((App)getApplicationContext())
					.trackConf.getBoolean("is_show_advanced", SHOW_ADVANCED_BY_DEFAULT);
			// Tracking is present but the advanced view is off, so this screen is replaced by
			// PatrolActivity. The password-changed screen is still opened when the intent asked
			// for it.
			if (!isShowAdvanced) {
				// 不显示高级版（轨迹）布局
				finish();
				startActivity(new Intent(this, PatrolActivity.class));
				if (isChange) {
					startFinishPasswordActivity();
				}
				return;
			} else {
				LogUtil.doutTrack("====显示高级功能====");
				// The patrol tab asks the tables before the task tab's page sets the server, so it is set here as PatrolActivity does.
				GInfo.getInstance().setOAUrl(GInfo.getInstance().getOAUrl(this));
				GInfo.getInstance().currentOACid = GInfo.getInstance().getCid(this);
				trackLayout.setVisibility(View.VISIBLE);
				// The patrol tab takes index 0, so contact sits at 3 and the default tab at 4.
				contactTabIndex = 3;
				gzkTabIndex = 4;
				// For this channel id the tab labels and the third tab's icons are replaced, and
				// XianluAppFragment and JifangAppFragment take the places of the contact and app
				// fragments.
				if("200013238".equals(clientCid)){
					((MyCheckBox)findViewById(R.id.main_tab0)).getTextView().setText("任务");
					((MyCheckBox)findViewById(R.id.main_tab1)).getTextView().setText("通知");
					((MyCheckBox)findViewById(R.id.main_tab3)).getTextView().setText("线路");
					((MyCheckBox)findViewById(R.id.main_tab4)).getTextView().setText("机房");
					MyCheckBox myCheckBox = (MyCheckBox)findViewById(R.id.main_tab3);
					myCheckBox.setNorImg(R.drawable.icon_app_nor);
					myCheckBox.setDisabledImg(R.drawable.icon_app_sel);
					myCheckBox.setSelImg(R.drawable.icon_app_sel);
					mTabArr = new TabBean[] {
							new TabBean("com.zaldalio.gzk.PatrolFragment", R.id.main_tab0),
							new TabBean("com.zaldalio.gzk.SessionFragment", R.id.main_tab1),
							new TabBean("com.zaldalio.gzk.TaskFragment", R.id.main_tab2),
							new TabBean("com.zaldalio.gzk.XianluAppFragment", R.id.main_tab3),
							new TabBean("com.zaldalio.gzk.JifangAppFragment", R.id.main_tab4),
							new TabBean("com.zaldalio.gzk.MyFragment", R.id.main_tab5) };
				}else{
					mTabArr = new TabBean[] {
							new TabBean("com.zaldalio.gzk.PatrolFragment", R.id.main_tab0),
							new TabBean("com.zaldalio.gzk.SessionFragment", R.id.main_tab1),
							new TabBean("com.zaldalio.gzk.TaskFragment", R.id.main_tab2),
							new TabBean("com.zaldalio.gzk.ContactFragment", R.id.main_tab3),
							new TabBean("com.zaldalio.gzk.AppFragment", R.id.main_tab4),
							new TabBean("com.zaldalio.gzk.MyFragment", R.id.main_tab5) };
				}
			}
		} else {
			// Without the patrol tab every position shifts down by one: contact is 2 and the
			// default tab is 3.
			contactTabIndex = 2;
			gzkTabIndex = 3;
			trackLayout.setVisibility(View.GONE);
			if("200013238".equals(clientCid)){
				((MyCheckBox)findViewById(R.id.main_tab1)).getTextView().setText("通知");
				((MyCheckBox)findViewById(R.id.main_tab3)).getTextView().setText("线路");
				((MyCheckBox)findViewById(R.id.main_tab4)).getTextView().setText("机房");
				MyCheckBox myCheckBox = (MyCheckBox)findViewById(R.id.main_tab3);
				myCheckBox.setNorImg(R.drawable.icon_app_nor);
				myCheckBox.setDisabledImg(R.drawable.icon_app_sel);
				myCheckBox.setSelImg(R.drawable.icon_app_sel);

				mTabArr = new TabBean[] {
						new TabBean("com.zaldalio.gzk.SessionFragment", R.id.main_tab1),
						new TabBean("com.zaldalio.gzk.TaskFragment", R.id.main_tab2),
						new TabBean("com.zaldalio.gzk.XianluAppFragment", R.id.main_tab3),
						new TabBean("com.zaldalio.gzk.JifangAppFragment", R.id.main_tab4),
						new TabBean("com.zaldalio.gzk.MyFragment", R.id.main_tab5) };
			}else{
				mTabArr = new TabBean[] {
						new TabBean("com.zaldalio.gzk.SessionFragment", R.id.main_tab1),
						new TabBean("com.zaldalio.gzk.TaskFragment", R.id.main_tab2),
						new TabBean("com.zaldalio.gzk.ContactFragment", R.id.main_tab3),
						new TabBean("com.zaldalio.gzk.AppFragment", R.id.main_tab4),
						new TabBean("com.zaldalio.gzk.MyFragment", R.id.main_tab5) };
			}
		}

		LogUtil.dout("MainActivity onCreate");
		fromChatActivity = false;
		msgNumText = (Button) findViewById(R.id.msg_number);
		taskNumText = (Button) findViewById(R.id.task_number);
		appNumText = (Button) findViewById(R.id.app_number);
		myNumText = (Button) findViewById(R.id.my_number);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// The adapter and the checkbox loop below both walk mTabArr in the same order, so page i
		// always belongs to mCheckBoxs[i].
		PagerAdapter adap = new MainPageAdapter(getSupportFragmentManager(), mTabArr);
		mViewPager.setAdapter(adap);
		mCheckBoxs = new MyCheckBox[mTabArr.length];
		for (int i = 0; i < mTabArr.length; i++) {
			TabBean tab = mTabArr[i];
			MyCheckBox chckBox = ((MyCheckBox) findViewById(tab.tabId));
			chckBox.setOnCheckedChangeListener(tabCheckedListener);
			mCheckBoxs[i] = chckBox;
		}
		// The limit equals the tab count (6 with the patrol tab, 5 without), so every page stays
		// attached when switching tabs.
		mViewPager.setOffscreenPageLimit(mTabArr.length);

		isInBackground = false;
		StatusList.getInstance().getAllStatusReq();
		DownloadDao.updateDownloadStatus(this);

		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		// Only senders holding the JPUSH_MESSAGE permission can deliver broadcasts to MyReceiver.
		registerReceiver(myReceiver,new IntentFilter("com.zaldalio.gzk.MainActivity"),
				Manifest.permission.JPUSH_MESSAGE, null);

		String from = getIntent().getStringExtra("FROM");
		if (from != null && from.equals("UnlockGesturePasswordActivity")) {
			setGestureWithCheck();
		}

		// An explicit ACTIVE_TAB extra takes priority and must be a valid index for the chosen
		// layout, e.g. 0 to 4 without the patrol tab. Otherwise an admin on first login lands on
		// the contact tab and is shown the guide, and everyone else lands on the default tab.
		int tabIndex = getIntent().getIntExtra(ACTIVE_TAB, -1);
		if (tabIndex != -1) {
			mViewPager.setCurrentItem(tabIndex);
			// Checking the box fires tabCheckedListener, which unchecks and re-enables the other
			// boxes.
			mCheckBoxs[tabIndex].setChecked(true);
		} else {
			if (GInfo.getInstance().ifAdminAndFirstLogin()) {
				mViewPager.setCurrentItem(contactTabIndex);
				mCheckBoxs[contactTabIndex].setChecked(true);
				startGuideActivity();
			} else {
				mViewPager.setCurrentItem(gzkTabIndex);
				mCheckBoxs[gzkTabIndex ].setChecked(true);
			}
		}

		// The same screen is opened on the PatrolActivity path, so a password change is confirmed
		// whichever layout is used.
		if (isChange) {
			startFinishPasswordActivity();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	private void startFinishPasswordActivity() {
		Intent intent = new Intent(this, FinishPasswordActivity.class);
		intent.putExtra("FROM", "MainActivity");
		startActivity(intent);
	}

	private void startGuideActivity() {
		Intent intent = new Intent(this, GuideActivity.class);
		startActivity(intent);
	}

	private void setGestureWithCheck() {
		ConfirmDialog dialog = new ConfirmDialog(this,
				getString(R.string.set_gestures),
				getString(R.string.reset_gestures),
				getString(R.string.cancel),
				getString(R.string.reset));
		dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirmListener() {
				Intent intent = new Intent(MainActivity.this, CreateGesturePasswordActivity.class);
				MainActivity.this.startActivity(intent);
			}

			@Override
			public void onCancelListener() {

			}
		});
		dialog.show();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only a return that followed a back or home press refreshes statuses and lets
		// BrowserWindow re-enter; other restarts do nothing extra.
		if (isInBackground) {
			StatusList.getInstance().getAllStatusReq();
			BrowserWindow.getInstance().onReenterSystem();
			isInBackground = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkUpgradeOneDay();
	}

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long ONE_DAY_TIME = 24 * 60 * 60 * 1000;

	private void checkUpgradeOneDay() {
		// The stored time of the last non-forced successful check. It defaults to 0, so the first
		// resume always checks.
		long checkUpdgradeTime = Prefutil.getLong(this, "pref.check.upgrade", 0);
		long currentTime = System.currentTimeMillis();
		if (currentTime - checkUpdgradeTime > ONE_DAY_TIME) {
			checkUpgrade();
		}
	}

	private void checkUpgrade() {
		RequestHelper.CheckUpgrade(this, new ServerClient.ExcuteFinish() {
			@Override
			public void onFinished(Object arg) {
				CheckUpgradeRsp rsp = (CheckUpgradeRsp) arg;
				if (rsp != null && rsp.m_rcode == 0) {
					// The time is stored only for responses that are not forced. A forced upgrade
					// therefore leaves the old time in place and is checked again on every resume.
					if (rsp.force_upgrade != 1) {
						Prefutil.setLong(MainActivity.this, "pref.check.upgrade", System.currentTimeMillis());
					}
					if (rsp.upgrade == 1) {
						//有更新
						startUpgradeDialogActivity(rsp);
					}
				}
			}

			@Override
			public void onFailed() {
			}
		});
	}

	private void startUpgradeDialogActivity(CheckUpgradeRsp rsp) {
		Intent intent = new Intent(this, UpgradeDialogActivity.class);
		intent.putExtra("CHECK_UPGRADE_RSP", rsp);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 0 carries file-chooser results for BrowserWindow. The single-Uri callback
		// is served first, otherwise the array callback, and each is nulled after use so it
		// receives exactly one answer.
		if (requestCode == 0) {
			if (data != null) {
				if (BrowserWindow.mUploadMessage != null) {
					Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
					BrowserWindow.mUploadMessage.onReceiveValue(result);
					BrowserWindow.mUploadMessage = null;
				} else if (BrowserWindow.mUploadCallbackAboveL != null) {
					String dataString = data.getDataString();
					ClipData clipData = data.getClipData();
					Uri[] results = null;
					if (clipData != null) {
						results = new Uri[clipData.getItemCount()];
						for (int i = 0; i < clipData.getItemCount(); i++) {
							ClipData.Item item = clipData.getItemAt(i);
							results[i] = item.getUri();
						}
					}
					// A non-null data string replaces any clip-data list, so a single pick becomes
					// a one-element array.
					if (dataString != null) {
						results = new Uri[]{Uri.parse(dataString)};
					}
					BrowserWindow.mUploadCallbackAboveL.onReceiveValue(results);
					BrowserWindow.mUploadCallbackAboveL = null;
				}
			} else {
				// With no result data, whichever callback is pending still receives null so the
				// web chooser is released.
				if (BrowserWindow.mUploadMessage != null) {
					BrowserWindow.mUploadMessage.onReceiveValue(null);
					BrowserWindow.mUploadMessage = null;
				} else if (BrowserWindow.mUploadCallbackAboveL != null) {
					BrowserWindow.mUploadCallbackAboveL.onReceiveValue(null);
					BrowserWindow.mUploadCallbackAboveL = null;
				}
			}
		} else {
			// Every other request code is handed to IntentParser together with this activity.
			IntentParser.parserIntent(this, requestCode, data);
		}
	}

	private TabCheckedListener tabCheckedListener = new TabCheckedListener();

	class TabCheckedListener implements MyCheckBox.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(MyCheckBox checkBox, boolean isChecked) {
			// Only check events act; the false events caused by unchecking the other boxes fall
			// through. The chosen box switches the page without animation and is disabled so a
			// second tap cannot uncheck it, while the others are unchecked and re-enabled.
			if (isChecked) {
				int len = mCheckBoxs.length;
				for (int i = 0; i < len; i++) {
					if (mCheckBoxs[i] != checkBox) {
						mCheckBoxs[i].setChecked(!isChecked);
						mCheckBoxs[i].setEnabled(true);
					} else {
						fromChatActivity = false;
						mViewPager.setCurrentItem(i, false);
						mCheckBoxs[i].setEnabled(false);
						TJEvent.setHomeEvent(MainActivity.this,i);
						// The contact tab additionally triggers its own status request each time
						// it is selected.
						if(i == contactTabIndex){
							StatusList.getInstance().getAllStatusReqOnContactClick();
						}
					}

				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		fallInBackground();
		// The activity is marked as backgrounded first, then IntentWrapper handles the back press.
		IntentWrapper.onBackPressed(this);
	}

	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
		String SYSTEM_REASON = "reason";
		String SYSTEM_HOME_KEY = "homekey";// home key
		String SYSTEM_HOME_KEY_LONG = "recentapps";// long home key

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A home-key press counts as going to the background, while the recent-apps reason is
			// ignored.
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
					// home key
					fallInBackground();
				} else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
					// long press home key or activity switch
				}
			}
		}
	};

	private void fallInBackground() {
		// Pending messages in StatusList are cleared too, and onRestart later requests all
		// statuses again.
		isInBackground = true;
		StatusList.getInstance().clearMsg();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		isRestored = true;
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// After a restore, the receivers stay registered and the shared state stays in place.
			if (!isRestored) {
				unregisterReceiver(mHomeKeyEventReceiver);
				unregisterReceiver(myReceiver);
				AddUserTask.clear();
				SendTask.clear();
				BrowserWindow.clear();
				ImageDownloader.clearSoftCache();
				ALoader.clear();
				ContactList.clear();
				GSessionList.clear();
				SessionPopupView.clear();
				GArea.clear();

				mViewPager.removeAllViews();
				// The pager is dropped after its views are removed; nothing in this class reads it
				// after destroy.
				mViewPager = null;
			}
			LogUtil.dout("MainActivity onDestroy");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public class MyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Sets the static fields before opening the notice, so they are in place when
			// BrowserWindow shows it.
			if (intent != null){
				fromChatActivity = true;
				mBean = (ChatBean) intent.getSerializableExtra("CHAT_BEAN");
				String content = intent.getStringExtra("CONTENT");
				openNotice(content);
			}

		}
	}
	public void setMsgCount(int len) {
		BtnUtil.setNum(msgNumText, len);
	}

	public void setTabCount(String textStr,int len){
		// Each badge is matched by either a fixed label or its string resource. A label that
		// matches neither changes no badge.
		if(textStr.equals("事项") || textStr.equals(getString(R.string.task))){
			BtnUtil.setNum(taskNumText, len);
		}else if(textStr.equals("工作快") || textStr.equals(getString(R.string.app_name))){
			BtnUtil.setNum(appNumText, len);
		}else if(textStr.equals("我") || textStr.equals(getString(R.string.setting))){
			BtnUtil.setNum(myNumText, len);
		}
	}

	private void openNotice(String content) {
        JSONObject noticeJson = null;
        try {
            // If content is not valid JSON, noticeJson stays null and BrowserWindow is still
            // called with null.
            noticeJson = new JSONObject(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BrowserWindow.getInstance().openNotice(noticeJson);
    }

}
