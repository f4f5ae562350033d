/*
 * Builds the "my" tab: it shows the signed-in user's name, position and avatar from ContactList
 * and the gesture-lock state from the pref.lock preference, and it turns taps on settings rows
 * into actions, most of them preceded by an analytics event. The fragment registers with
 * ContactList in onCreate and unregisters in onDestroy, so onContactChanged can refresh the header
 * whenever contacts reload. onCreateView must run before onResume, because onResume and
 * setPasswordStatus use the views that initView looks up. Two static share helpers pick, per
 * target platform, between a card with title and image and a plain-text message.
 */
package com.zaldalio.gzk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.dialog.ProgressDialog;
import com.zaldalio.gzk.global.ALoader;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.lock.GuideGesturePasswordActivity;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.CheckUpgradeRsp;
import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.Prefutil;
import com.zaldalio.gzk.util.SystemUtility;
import com.zaldalio.gzk.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

public class MyFragment extends AbstractFragment implements
		View.OnClickListener, ContactList.OnContactListener {

	private TextView mTextView;
	private ImageView mAvatarView;
	private RelativeLayout docSettingsLayout;
	private TextView mPasswordStatusView;
	private TextView mPositionView;
	/**
	 * Contact record for the current uid and admin cid. It is null until ContactList can supply
	 * it, and it is passed as is to UserInfoActivity.
	 */
	private NodeBean mBean;

	private void initHead() {
		TextView textView = (TextView) rootView.findViewById(R.id.title);
		textView.setText(getString(R.string.my));
		View view = rootView.findViewById(R.id.back);
		view.setVisibility(View.GONE);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ContactList.getInstance().addListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The name text is empty only when initView found no contact record, so a fresh lookup is
		// tried here. The null check covers a resume before onCreateView has inflated the views.
		if(mTextView != null && TextUtils.isEmpty(mTextView.getText().toString())){
			onContactChanged(true);
		}
		setPasswordStatus();
	}
	
	// lock mode: 0 = closed, 1 = open, 2 = not set
	private void setPasswordStatus(){
		// A missing key counts as 2 (not set). Any value other than 0, 1 or 2 leaves the label as
		// it was.
		int mode = Prefutil.getInt(getActivity(), "pref.lock", 2);
		switch(mode){
		case 2:
			mPasswordStatusView.setText(getString(R.string.unsetting));
			break;
		case 1:
			mPasswordStatusView.setText(getString(R.string.open));
			break;
		case 0:
			mPasswordStatusView.setText(getString(R.string.close));
			break;
		}
	}

	@Override
	public void onCreateView() {
		rootView = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_my, null);
		initHead();
		initView();
		// The new_share view from the layout is always hidden on this screen.
		View view = rootView.findViewById(R.id.new_share);
		view.setVisibility(View.GONE);
	}

	private void initView() {
		rootView.findViewById(R.id.contact_layout).setOnClickListener(this);
		rootView.findViewById(R.id.clear_layout).setOnClickListener(this);
		rootView.findViewById(R.id.about_layout).setOnClickListener(this);
		rootView.findViewById(R.id.recommend_layout).setOnClickListener(this);
		rootView.findViewById(R.id.upgrade_layout).setOnClickListener(this);
		rootView.findViewById(R.id.download_layout).setOnClickListener(this);
		rootView.findViewById(R.id.comment_layout).setOnClickListener(this);
		rootView.findViewById(R.id.commission_layout).setOnClickListener(this);
		mTextView = (TextView) rootView.findViewById(R.id.name);
		mPositionView = (TextView) rootView.findViewById(R.id.position);
		int uid = GInfo.getInstance().uid;
		int cid = GInfo.getInstance().getAdminCid();
		// This may return null when the contact list has not loaded this user. Both text views are
		// then blanked, and onResume treats that as the signal to retry.
		mBean = ContactList.getInstance().getNodeBeanByUid(uid, cid);
		if (mBean != null) {
			mTextView.setText(mBean.user_name);
			mPositionView.setText(mBean.user_position_name);
		} else {
			mTextView.setText("");
			mPositionView.setText("");
		}
		mAvatarView = (ImageView) rootView.findViewById(R.id.avatar);
		// The avatar is loaded only when a URL exists; otherwise the layout's default image stays.
		if (mBean != null && mBean.image_url != null) {
			ALoader.getLoader().loadAvatar(uid, mBean.image_url, mAvatarView);
		}

		rootView.findViewById(R.id.password_layout).setOnClickListener(this);
		mPasswordStatusView = (TextView) rootView.findViewById(R.id.password_status);
		rootView.findViewById(R.id.setting_layout).setOnClickListener(this);

        docSettingsLayout = (RelativeLayout) rootView.findViewById(R.id.doc_settings_layout);
        String clientCid = getClientId();
        // The doc settings row is shown and clickable only when the manifest's CLIENT_CID equals
        // this fixed id. The empty string that getClientId returns on failure hides it.
        if ("200013238".equals(clientCid)) {
            docSettingsLayout.setVisibility(View.VISIBLE);
            docSettingsLayout.setOnClickListener(this);
        } else {
            docSettingsLayout.setVisibility(View.GONE);
        }
	}

    /**
     * Reads the CLIENT_CID meta-data value from the application manifest.
     */
    private String getClientId() {
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(
                    getActivity().getPackageName(), PackageManager.GET_META_DATA);
            // toString turns a numeric meta-data value into its digit string, which is the form
            // the comparison in initView expects.
            String clientCid = appInfo.metaData.get("CLIENT_CID").toString(); //使用get，其值为Object类型；getString，其值为String类型
            LogUtil.doutTrack("====clientCid="+clientCid);
            return clientCid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A lookup failure yields an empty string, which hides the doc settings row.
            return "";
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contact_layout:
			MobclickAgent.onEvent(getActivity(), "设置_头像");
			startUserInfoActivity();
			break;
		case R.id.about_layout:
			MobclickAgent.onEvent(getActivity(), "设置_关于");
			startAboutActivity();
			break;
		case R.id.clear_layout:
			clearCache();
			break;
		case R.id.recommend_layout:
			// Opens the share board with six platforms. The chosen one goes to shareBoardlistener,
			// which shares the fixed site address.
			new ShareAction(getActivity())
					.setDisplayList(SHARE_MEDIA.WEIXIN,
							SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ,
							SHARE_MEDIA.SINA,SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL)
					.setShareboardclickCallback(shareBoardlistener).open();
			break;
		case R.id.upgrade_layout:
			MobclickAgent.onEvent(getActivity(), "设置_软件升级");
			checkUpgrade();
			break;
		case R.id.download_layout:
			MobclickAgent.onEvent(getActivity(), "设置_下载管理");
			startDownloadActivity();
			break;
		case R.id.comment_layout:
			rateMe(getActivity());
			break;
		case R.id.password_layout:
			MobclickAgent.onEvent(getActivity(), "设置_手势密码锁定");
			startPasswordActivity();
			break;
		case R.id.commission_layout:
			MobclickAgent.onEvent(getActivity(), "设置_分享享高额佣金");
			startBrowserActivity();
			break;
		case R.id.setting_layout:
			MobclickAgent.onEvent(getActivity(), "设置_设置");
			startSettingActivity();
			break;
        case R.id.doc_settings_layout:
            openMobileConfigDoc();
            break;
		default:
			break;
		}
	}

    private void openMobileConfigDoc() {
        final ProgressDialog progressDialog = ProgressDialog.getInstance(getActivity());
        progressDialog.show("正在加载...");
        // Polling runs on a new thread so the UI thread stays free while the progress dialog is
        // shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                waitAppLoading();
                // If the first wait ends without the app bean, the browser window's main page is
                // reloaded and a second wait follows, so the total wait can reach about 30
                // seconds.
                if (JifangAppFragment.mAppBean == null) {
                    BrowserWindow.getInstance().reloadUrlInMain();
                    waitAppLoading();
                }

                // The dialog is cleared whether or not the bean arrived, and the document is then
                // opened either way.
                ProgressDialog.clearAll();
                Activity activity = getActivity();
                // The fragment may have detached during the wait; in that case nothing is opened.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BrowserWindow.getInstance().openMobileConfigDoc();
                    }
                });
            }
        }).start();
    }

    // Polls up to 30 times (500 ms apart) until the app bean is loaded or the network is gone
    private void waitAppLoading() {
        int count = 0;
        // count++ < 30 allows at most 30 sleeps of 500 ms, about 15 seconds. For example, a bean
        // that appears after 1.2 s ends the loop on its fourth check, at 1.5 s.
        while (JifangAppFragment.mAppBean == null && count++ < 30) {
            try {
                Activity activity = getActivity();
                // A detached fragment or a lost network connection ends the wait at once, without
                // sleeping out the remaining tries.
                if (activity == null || !SystemUtility.isNetWorking(activity)) {
                    break;
                }
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt is logged, and the loop goes on to its next check.
                e.printStackTrace();
            }
        }
    }

    private void clearCache() {
		final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(
				getActivity(), getString(R.string.clearing_cache), false);
		dialog.show();
		// The cache root directory goes to RequestHelper, which reports back through excuteFinish
		// on one of its two callbacks.
		String path = FileUtil.getRootCacheDir();
		ServerClient.ExcuteFinish excuteFinish = new ServerClient.ExcuteFinish() {

			@Override
			public void onFinished(Object o) {
				dialog.cancel();
				// The result is read as a Boolean: true means the cache was cleared, false shows
				// the failure toast.
				boolean bool = (Boolean) o;
				if (bool) {
					ToastUtil.showToast(getString(R.string.clear_success));
				} else {
					ToastUtil.showToast(getString(R.string.clear_fail));
				}
			}

			@Override
			public void onFailed() {
				dialog.cancel();
				ToastUtil.showToast(getString(R.string.clear_fail));
			}
		};
		RequestHelper.clearCache(getActivity(), path, excuteFinish);
	}

	private void startBrowserActivity() {
		int uid = GInfo.getInstance().uid;
		String shareUrl = "http://www.app.example/mobile/share.html";
		// The user id and channel are appended as query parameters; for example, uid 42 gives
		// ?from=42&channel=android after the share page address.
		String url = shareUrl + "?from=" + uid + "&channel=android";

		Intent intent = new Intent(getActivity(),BrowserActivity.class);
		intent.putExtra("title","分享享高额佣金");
		intent.putExtra("URL",url);
		startActivity(intent);
	}

	private void rateMe(Context context) {
		String url = "https://play.google.com/store/apps/details?id="
				+ context.getPackageName();
		String market = "market://details?id=" + context.getPackageName();
		// The market: scheme is tried first. If no app handles it, startActivity throws and the
		// store's web page is opened instead. The five-star toast appears only on the market path.
		try {
			Uri uri = Uri.parse(market);
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setData(uri);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
			ToastUtil.showToast("请给我们打五星哦^-^");
		} catch (Exception e) {
			try {
				Uri uri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setData(uri);
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
			} catch (Exception e1) {
				ToastUtil.showToast("Couldn't launch the market !");
			}
		}

	}
	
	private void startPasswordActivity(){
		int mode = Prefutil.getInt(getActivity(), "pref.lock", 2);
		// Mode 2 means no gesture has been set yet, so the guide flow runs. Any other mode goes to
		// PasswordActivity, where the lock can be toggled or the gesture changed.
		if(mode == 2){
			Intent intent = new Intent(getActivity(),GuideGesturePasswordActivity.class);
			getActivity().startActivity(intent);
		}else{
			Intent intent = new Intent(getActivity(),PasswordActivity.class);
			getActivity().startActivity(intent);
		}
	}

	private void startDownloadActivity() {
		Intent intent = new Intent(getActivity(), DownloadActiviy.class);
		getActivity().startActivity(intent);
	}

	private void checkUpgrade() {
		final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(
				getActivity(), getString(R.string.upgrading), false);
		dialog.show();
		ServerClient.ExcuteFinish excuteFinish = new ServerClient.ExcuteFinish() {

			@Override
			public void onFailed() {
				dialog.cancel();
				ToastUtil.showToast(getString(R.string.upgrade_error));
			}

			@Override
			public void onFinished(Object obj) {
				dialog.cancel();
				CheckUpgradeRsp rsp = (CheckUpgradeRsp) obj;
				// A null response or a non-zero m_rcode is treated as an error. An upgrade value
				// of 0 means the app is already current, and any other value opens the upgrade
				// dialog with the whole response.
				if (rsp != null && rsp.m_rcode == 0) {
					if (rsp.upgrade == 0) {
						ToastUtil.showToast(getString(R.string.upgrade_newest));
					} else {
						startUpgradeDialogActivity(rsp);
					}
				} else {
					ToastUtil.showToast(getString(R.string.upgrade_error));
				}
			}
		};
		RequestHelper.CheckUpgrade(getActivity(), excuteFinish);
	}
	
	@Override
	public void onDestroy() {
		// This pairs with the addListener in onCreate, so ContactList stops notifying this
		// fragment once it is destroyed.
		ContactList.getInstance().removeListener(this);
		super.onDestroy();
	}

	private void startUpgradeDialogActivity(CheckUpgradeRsp rsp) {
		Intent intent = new Intent(getActivity(), UpgradeDialogActivity.class);
		intent.putExtra("CHECK_UPGRADE_RSP", rsp);
		startActivity(intent);
	}

	private void startUserInfoActivity() {
		Intent intent = new Intent(getActivity(), UserInfoActivity.class);
		// mBean can be null here when no contact record was found.
		intent.putExtra("NODE_BEAN", mBean);
		startActivity(intent);
	}

	private void startAboutActivity() {
		Intent intent = new Intent(getActivity(), AboutActivity.class);
		startActivity(intent);
	}

	private void startSettingActivity() {
		Intent intent = new Intent(getActivity(), SettingActivity.class);
		startActivity(intent);
	}


	@Override
	public void onContactChanged(boolean isSuccess) {
		try {
			// Re-reads the contact record on every notification, whether isSuccess is true or
			// false. A null field leaves the matching view unchanged. Any exception is swallowed,
			// so a call that arrives before the views exist does nothing.
			int uid = GInfo.getInstance().uid;
			int cid = GInfo.getInstance().getAdminCid();
			mBean = ContactList.getInstance().getNodeBeanByUid(uid, cid);
			if (mBean != null) {
				if(mBean.user_name != null){
					mTextView.setText(mBean.user_name);	
				}
				if(mBean.user_position_name != null){
					mPositionView.setText(mBean.user_position_name);					
				}
				if(mBean.image_url != null){
					// Unlike initView, the avatar is keyed by the record's own user_id rather than
					// by GInfo's uid.
					ALoader.getLoader().loadAvatar(mBean.user_id, mBean.image_url,mAvatarView);					
				}
			}
		} catch (Exception e) {
		}
	}
	
	private static UMShareListener umShareListener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {

		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {

		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {

		}
	};

	private ShareBoardlistener shareBoardlistener = new ShareBoardlistener() {

		@Override
		public void onclick(SnsPlatform snsPlatform, final SHARE_MEDIA platform) {
			// Every board choice shares the same fixed site address.
			String url = "http://www.app.example";
			share(getActivity(), platform,url);
		}
	};

	 public static void share(Activity activity, SHARE_MEDIA share_media, String url) {
		 // WEIXIN, QQ and WEIXIN_CIRCLE get a card with title, text and the app icon image. Any
		 // other platform gets plain text with the URL appended after a full-width comma.
		 if(share_media.equals(SHARE_MEDIA.WEIXIN) || share_media.equals(SHARE_MEDIA.QQ) || share_media.equals(SHARE_MEDIA.WEIXIN_CIRCLE)){
			    UMImage image = new UMImage(activity, BitmapFactory.decodeResource(activity.getResources(), R.drawable.gzk_orange));
			    String title = "工作快办公平台";
		        String text = "工作要快，就用工作快。高效率高质量随时随地移动办公，工作快做懂你的移动办公软件。";
			 	new ShareAction(activity).setPlatform(share_media).setCallback(umShareListener).withTitle(title).withText(text).withMedia(image).withTargetUrl(url).share();
		 }else{
			 String text = "工作要快，就用工作快。高效率高质量随时随地移动办公，工作快做懂你的移动办公软件。，" + url;
			 new ShareAction(activity).setPlatform(share_media).setCallback(umShareListener).withText(text).withTargetUrl(url).share();
		 }
	      
	    }
	 
	 /**
	  * Uses the same platform split as the three-argument share, but with a caller-supplied title
	  * and text. For plain-text platforms the URL is appended to the caller's text.
	  */
	 public static void share(Activity activity, SHARE_MEDIA share_media,String title,String text, String url) {
		 if(share_media.equals(SHARE_MEDIA.WEIXIN) || share_media.equals(SHARE_MEDIA.QQ) || share_media.equals(SHARE_MEDIA.WEIXIN_CIRCLE)){
			    UMImage image = new UMImage(activity, BitmapFactory.decodeResource(activity.getResources(), R.drawable.gzk_orange));
			 	new ShareAction(activity).setPlatform(share_media).setCallback(umShareListener).withTitle(title).withText(text).withMedia(image).withTargetUrl(url).share();
		 }else{
			 text = text + "，" + url;
			 new ShareAction(activity).setPlatform(share_media).setCallback(umShareListener).withText(text).withTargetUrl(url).share();
		 }
	      
	    }
}
