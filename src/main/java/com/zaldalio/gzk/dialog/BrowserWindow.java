/*
 * Hosts one WebView in a transparent Dialog and exposes this object to the loaded page as the
 * script object "jsObj", so page script can drive native screens, lists, dialogs and broadcasts.
 * The dialog is parked at one pixel high until the page calls showWebView, which makes it full
 * screen. Calls from script arrive off the UI thread. Most bridge methods therefore parse their
 * JSON argument and hop to the UI thread, either through the Activity's runOnUiThread or through
 * the main-looper Handler. They then start an Activity, send a broadcast, or hand a parsed bean to
 * the registered listener lists. Native code answers the page by loading "javascript:" URLs,
 * mostly runCallbackFunc with a JSON object carrying a funcIndex. The singleton must be init()ed
 * with an Activity before any other use, and clear() tears it down so a later init can rebuild it.
 */
package com.zaldalio.gzk.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.zaldalio.gzk.AboutActivity;
import com.zaldalio.gzk.AddCoordinateActivity;
import com.zaldalio.gzk.App;
import com.zaldalio.gzk.AppFragment;
import com.zaldalio.gzk.AudioRecoderActivity;
import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.BrowserActivity;
import com.zaldalio.gzk.ChoiceActivity;
import com.zaldalio.gzk.CodeDetailActivity;
import com.zaldalio.gzk.ConfirmDialogActivity;
import com.zaldalio.gzk.DateActivity;
import com.zaldalio.gzk.FileActivity;
import com.zaldalio.gzk.FunctionMapActivity;
import com.zaldalio.gzk.HiddenDangerActivity;
import com.zaldalio.gzk.JifangAppFragment;
import com.zaldalio.gzk.MainActivity;
import com.zaldalio.gzk.NewPatrolTaskActivity;
import com.zaldalio.gzk.PatrolFragment;
import com.zaldalio.gzk.PatrolHistoryTraceActivity;
import com.zaldalio.gzk.PatrolRecordActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.SelectTaizhanActivity;
import com.zaldalio.gzk.ShareActivity;
import com.zaldalio.gzk.SignActivity;
import com.zaldalio.gzk.StartPatrolActivity;
import com.zaldalio.gzk.StartXiazhanActivity;
import com.zaldalio.gzk.VideoRecorderActivity;
import com.zaldalio.gzk.WaiqinRecordActivity;
import com.zaldalio.gzk.XianluAppFragment;
import com.zaldalio.gzk.bean.ActionItem;
import com.zaldalio.gzk.bean.AppBean;
import com.zaldalio.gzk.bean.AppBean.AppItemBean;
import com.zaldalio.gzk.bean.ChoiceBean;
import com.zaldalio.gzk.bean.ConfirmBean;
import com.zaldalio.gzk.bean.CurYinyanLocation;
import com.zaldalio.gzk.bean.PageBean;
import com.zaldalio.gzk.bean.WebBean;
import com.zaldalio.gzk.bean.WebFilterBean;
import com.zaldalio.gzk.bean.WebFilterItemBean;
import com.zaldalio.gzk.bean.WebItemBean;
import com.zaldalio.gzk.bean.WebSortBean;
import com.zaldalio.gzk.bean.Xunxianjihua;
import com.zaldalio.gzk.capture.CaptureActivity;
import com.zaldalio.gzk.capture.PageActivity;
import com.zaldalio.gzk.customer.CustomerDetailActivity;
import com.zaldalio.gzk.customer.CustomerFullMapActivity;
import com.zaldalio.gzk.customer.CustomerListActivity;
import com.zaldalio.gzk.customer.NearCustomerActivity;
import com.zaldalio.gzk.customer.NearUserActivity;
import com.zaldalio.gzk.customer.bean.CustomerBean;
import com.zaldalio.gzk.db.AppDao;
import com.zaldalio.gzk.db.JifangAppDao;
import com.zaldalio.gzk.db.XianluAppDao;
import com.zaldalio.gzk.download.FileDownload;
import com.zaldalio.gzk.global.GCamera;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.pb.bean.LoginCompanyUserInfo;
import com.zaldalio.gzk.printer.Barcode;
import com.zaldalio.gzk.printer.PInterface;
import com.zaldalio.gzk.service.TraceServiceImpl;
import com.zaldalio.gzk.util.ChatUtil;
import com.zaldalio.gzk.util.DeviceIdUtil;
import com.zaldalio.gzk.util.LocationUtil;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.StringUtil;
import com.zaldalio.gzk.util.SystemUtility;
import com.zaldalio.gzk.util.TimeUtil;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.ProgressView;
import com.zaldalio.gzk.widget.TitlePopup;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single bridge between the page and native code; it also receives taps on the header's back
 * and right buttons and on items of the native popup menu.
 */
@SuppressLint("SetJavaScriptEnabled") public class BrowserWindow implements View.OnClickListener,
		TitlePopup.OnItemOnClickListener {

	/**
	 * The lazily created shared instance returned by getInstance; clear() sets it back to null.
	 */
	private static BrowserWindow mBrowerWindow;
	/**
	 * Static, so that clear() can reset it together with the instance; while true, further init
	 * calls are ignored even if they pass a different context.
	 */
	private static boolean hasInit = false;
	/**
	 * Cast to Activity by almost every bridge method, by the timer and by the file chooser, so
	 * init must receive an Activity.
	 */
	private Context mContext;
	private Dialog dialog;
	private View mContentView;
	private WebView webview;
	/**
	 * Intent extra key under which openWaiqin passes the record id to PatrolHistoryTraceActivity.
	 */
	public static final String WAIQIN_ID = "waiqin_id";
	private WebViewClient client;
	private WebChromeClient chromeClient;
	private ProgressView mProgressView;
	private TextView mTitleView;
	private ImageView mRightView;
	/**
	 * Intent extra flag set to true by openXunxian and openWaiqin when they open the trace screen.
	 */
	public static final String FROM_WEB = "from_web";
	/**
	 * Static hand-off for the path JSON of openMap; the intent itself carries only the literal
	 * marker "by_static_path".
	 */
	public static String openMapPath;
	/**
	 * Pending multi-file chooser callback kept after onShowFileChooser; a later request replaces
	 * it.
	 */
	public static ValueCallback<Uri[]> mUploadCallbackAboveL;
	/**
	 * Pending single-file chooser callback; while it is non-null, openFileChooser ignores new
	 * requests, so whoever consumes the result has to reset it to null.
	 */
	public static ValueCallback<Uri> mUploadMessage;
	/**
	 * The full URL with query string built by getUrl; shouldOverrideUrlLoading compares link hosts
	 * against its host, and reloadUrl loads it again as is.
	 */
	private String mUrl;
	/**
	 * Native popup used when showPopupMenu targets controlId "-1"; its item clicks come back
	 * through onItemClick.
	 */
	private TitlePopup titlePopup;
	/**
	 * The listener lists are plain ArrayLists: add accepts duplicates, remove drops the first
	 * match, and they are walked only inside UI-thread runnables.
	 */
	private List<OnDataChangeListener> mListenerList = new ArrayList<OnDataChangeListener>();
	private OnAppDataChangeListener onAppDataChangeListener;
	private OnXianluAppDataChangeListener onXianluAppDataChangeListener;
	private List<OnSetTitleListener> mSetTitleListeners = new ArrayList<OnSetTitleListener>();
	private List<onReturnValueListener> mReturnValueListenerList = new ArrayList<onReturnValueListener>();
	private List<OnPageListener> mPageListnerList = new ArrayList<OnPageListener>();
	/**
	 * True while this window holds one count in BaseWindow.refCount, so repeated showWebView or
	 * hideWebView calls change the shared counter at most once each way.
	 */
	public boolean hasShowDialog = false;
	/**
	 * Read only by onReenterSystem; it is set at the very start of createList, before that list is
	 * parsed.
	 */
	private boolean hasCreateList = false; // 页面是否创建表格

	// 判断当前页面是否加载了URL
	public boolean hasLoadUrl = false;
	/**
	 * Selects which fragment's static app bean getAppList reads: 0 after setAppList, 1 after
	 * setXianluAppList, 2 after setJifangAppList.
	 */
	int appListType = 0;
	/**
	 * Periodic re-show timer created in onCreate; only clear() cancels it.
	 */
	private Timer timer;

	/**
	 * Message codes handled by mMainHandler; senders post them so that dialog and WebView work
	 * runs on the main thread.
	 */
	public static final int SHOW_PROGRESS_DIALOG = 1;
	public static final int HIDE_PROGRESS_DIALOG = 2;
	public static final int SHOW_DIALOG = 3;
	public static final int CANCEL_DIALOG = 4;
	public static final int RELOAD = 5;

	/**
	 * Runs on the main looper whatever thread sends the message; any Exception or Error is
	 * swallowed, so a failed step simply leaves that message without effect.
	 */
	protected Handler mMainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case SHOW_PROGRESS_DIALOG:
					// msg.obj is the raw JSON string given to showLoading, not plain display text.
					String message = (String) msg.obj;
					showProgressDialog(message);
					break;
				case HIDE_PROGRESS_DIALOG:
					ProgressDialog.getInstance(mContext).cancel();
					break;
				case SHOW_DIALOG:
					LogUtil.doutTrack("====SHOW_DIALOG收到打开Dialog通知");
					// Widens the window from the one-pixel height set in onCreate to full screen
					// before showing it.
					LayoutParams lp = dialog.getWindow().getAttributes();
					lp.width = LayoutParams.MATCH_PARENT;
					lp.height = LayoutParams.MATCH_PARENT;
					dialog.getWindow().setAttributes(lp);
					dialog.show();
					dialog.show();
					break;
				case CANCEL_DIALOG:
					LogUtil.doutTrack("====CANCEL_DIALOG收到关闭Dialog通知");
					dialog.cancel();
					break;
				case RELOAD:
					reloadUrl();
					break;
				}
			} catch (Exception ex) {
			} catch (Error e) {
			}
		}
	};

	private BrowserWindow() {
	}

	/**
	 * Not synchronized; callers are expected to obtain the instance on one thread before the
	 * bridge starts calling in.
	 */
	public static BrowserWindow getInstance() {
		if (mBrowerWindow == null) {
			mBrowerWindow = new BrowserWindow();
		}
		return mBrowerWindow;
	}

	/**
	 * Only the first call builds the dialog, WebView and popup and starts loading the page;
	 * calling it again after clear() builds a fresh window.
	 */
	public synchronized void init(Context context) {
		if (!hasInit) {
			mContext = context;
			onCreate();
			ProgressDialog.getInstance(context);
			// Popup sized to its content and bound to this object, so menu item taps reach
			// onItemClick.
			titlePopup = new TitlePopup(context, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			titlePopup.setItemOnClickListener(this);
			hasInit = true;
		}
	}

	/**
	 * Single slot that replaces any earlier listener; setJifangAppList and setAppUnreadCount
	 * report to this same slot.
	 */
	public void setOnAppDataChangeListener(OnAppDataChangeListener l) {
		onAppDataChangeListener = l;
	}

	public void setOnXianluAppDataChangeListener(OnXianluAppDataChangeListener l) {
		onXianluAppDataChangeListener = l;
	}

	/**
	 * The add/remove pairs below feed the lists that the bridge methods walk on the UI thread.
	 */
	public void addReturnValueListener(onReturnValueListener l) {
		mReturnValueListenerList.add(l);
	}

	public void removeReturnValueListener(onReturnValueListener l) {
		mReturnValueListenerList.remove(l);
	}

	public void addDataChangeListener(OnDataChangeListener l) {
		mListenerList.add(l);
	}

	public void removeDataChangedListener(OnDataChangeListener l) {
		mListenerList.remove(l);
	}

	public void addSetTitleListener(OnSetTitleListener l) {
		mSetTitleListeners.add(l);
	}

	public void removeSetTitleListener(OnSetTitleListener l) {
		mSetTitleListeners.remove(l);
	}

	public void addPageListener(OnPageListener l) {
		mPageListnerList.add(l);
	}

	public void removePageListener(OnPageListener l) {
		mPageListnerList.remove(l);
	}

	/**
	 * Builds the dialog and its views, configures the WebView through initData, parks the window,
	 * wires the back key, shows the dialog and starts the re-show timer, in that order.
	 */
	private void onCreate() {
		LogUtil.dout("Start BrowserWindow OnCreate");
		dialog = new Dialog(mContext, R.style.Dialog_Transparent);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContentView = inflater.inflate(R.layout.activity_browser, null);
		dialog.setContentView(mContentView);
		webview = (WebView) mContentView.findViewById(R.id.webview);
		mProgressView = (ProgressView) mContentView.findViewById(R.id.progress_bar);
		// initHead must run before initData, since initData starts the page load and page calls
		// such as setWebViewTitle use the header views.
		initHead();
		initData();
		// Parks the window at the top-left corner, full width but one pixel high. This assignment
		// replaces all earlier window flags with FLAG_NOT_TOUCH_MODAL alone, so touches outside
		// the small window reach the activity beneath.
		LayoutParams lp = dialog.getWindow().getAttributes();
		dialog.getWindow().setWindowAnimations(0);
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.x = 0;
		lp.y = 0;
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = 1;
		lp.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL;
		dialog.getWindow().setAttributes(lp);
		dialog.setCanceledOnTouchOutside(true);
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard work with inputs inside the
		// WebView.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// Back-key presses go to the page instead of closing the dialog. Only the first
		// ACTION_DOWN (repeat count 0) is forwarded, held-key repeats are consumed silently, and
		// every back key-down returns true.
		dialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (event.getRepeatCount() == 0) {
						onPressWebViewGoBack();
					}
					return true;
				}
				return false;
			}
		});
		LogUtil.dout("After Start BrowserWindow OnCreate");
		// Shown at once while still one pixel high, so the page lives in an attached window;
		// showWebView later makes it full screen.
		dialog.show();
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				LogUtil.dout("====dialog关闭回调");
			}
		});
		// Every 60 seconds, starting 60 seconds after creation, this runs on the UI thread, sets
		// the cached attributes back to full width and one pixel high, and calls show again. A
		// dialog cancelled by CANCEL_DIALOG or by a touch outside therefore comes back as the thin
		// strip.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (dialog != null) {
							LayoutParams lp = dialog.getWindow().getAttributes();
							lp.width = LayoutParams.MATCH_PARENT;
							lp.height = 1;
							dialog.show();
						}
					}
				});
			}
		}, 60000, 60000);
	}

	/**
	 * Sets the default header text and wires the back and right buttons to onClick. The right
	 * button has no tag yet, so tapping it reaches doRunCallbackFunc with null and does nothing
	 * until setWebViewTitle or setPageTitle sets a tag.
	 */
	private void initHead() {
		mTitleView = (TextView) mContentView.findViewById(R.id.title);
		mTitleView.setText("事项");
		mRightView = (ImageView) mContentView.findViewById(R.id.right);
		mRightView.setImageResource(R.drawable.add_normal);
		mRightView.setOnClickListener(this);
		mContentView.findViewById(R.id.back).setOnClickListener(this);
	}

	// 日志中去掉URL参数，避免输出密码
	static String stripQuery(String url) {
		if (url == null) {
			return null;
		}
		int index = url.indexOf('?');
		return index < 0 ? url : url.substring(0, index);
	}

	/**
	 * Applies WebView settings, installs the page and chrome clients, registers this object as
	 * "jsObj", then builds the start URL and loads it only when the device is online.
	 */
	private void initData() {
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDefaultTextEncodingName("utf-8");
		webview.getSettings().setDatabaseEnabled(true);
		// Web databases live in the app-private directory obtained through getDir with the name
		// "databases".
		String dir = mContext.getDir("databases", Context.MODE_PRIVATE).getPath();
		webview.getSettings().setDatabasePath(dir);
		webview.getSettings().setDomStorageEnabled(true); // 启用本地存储
		// App cache limit of 1024 * 1024 * 8 = 8,388,608 bytes, stored under the application cache
		// directory.
		webview.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);

		String appCacheDir = mContext.getApplicationContext().getCacheDir().getAbsolutePath();
		webview.getSettings().setAppCachePath(appCacheDir); // 设置cache存储路径
		webview.getSettings().setAllowFileAccess(true); // 设置允许访问文件数据
		webview.getSettings().setAppCacheEnabled(true); // 启用cache

		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// The cache mode is chosen once, from the connectivity at init time: offline prefers
		// cached copies, online uses the default policy. reloadUrl does not re-evaluate it.
		if (!SystemUtility.isNetWorking(mContext.getApplicationContext())) {
			webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		} else {
			webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}
		// Every @JavascriptInterface method of this object becomes callable as window.jsObj.<name>
		// by any page loaded in this WebView.
		webview.addJavascriptInterface(this, "jsObj");
		client = new WebViewClient() {
			// Links whose host differs from mUrl's host are sent to an external ACTION_VIEW intent
			// and kept out of the WebView. For example, with mUrl on host a.example, a link to
			// b.example opens outside and returns true. Same-host links, links without a host, and
			// every link while mUrl is null return false, so the WebView loads them itself.
			public boolean shouldOverrideUrlLoading(WebView webview, String arg1) {
				LogUtil.dout("BrowserWindow  shouldOverrideUrlLoading" + stripQuery(arg1));
				LogUtil.doutOA("[JAVA]BrowserWindow  shouldOverrideUrlLoading " + stripQuery(arg1));
				String host = Uri.parse(arg1).getHost();
				if (mUrl != null && host != null && !host.equalsIgnoreCase(Uri.parse(mUrl).getHost())) {
					try {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(arg1)));
					} catch (Exception ex) {
					}
					return true;
				}
				return false;
			}

			@Override
			public void onLoadResource(WebView webview, String arg1) {
				LogUtil.dout("BrowserWindow  onLoadResource");
				LogUtil.doutOA("[JAVA]BrowserWindow  onLoadResource " + stripQuery(arg1));
				super.onLoadResource(webview, arg1);
			}

			@Override
			public void onPageStarted(WebView webview, String arg1, Bitmap arg2) {
				LogUtil.dout("BrowserWindow  onPageStarted");
				LogUtil.doutOA("[JAVA]BrowserWindow  onPageStarted " + stripQuery(arg1));
				super.onPageStarted(webview, arg1, arg2);
			}

			@Override
			public void onPageFinished(WebView webview, String arg1) {
				LogUtil.dout("BrowserWindow  onPageFinished");
				LogUtil.doutOA("[JAVA]BrowserWindow  onPageFinished " + stripQuery(arg1));
				// 页面加载完成后，当前页面已经加载了URL，设置变量为true
				hasLoadUrl = true;
				super.onPageFinished(webview, arg1);
			}

			// Any certificate error aborts the load.
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}
		};
		chromeClient = new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// The bar is made visible for any value other than 100 and hidden once both the
				// reported value and the bar's stored value reach 100; for example 40 shows it at
				// 40, and 100 sets it to 100 and hides it.
				if (newProgress != 100) {
					/* 网页加载进度条 */
					mProgressView.setVisibility(View.VISIBLE);
				}
				// 获得进度值,改变进度条进度
				mProgressView.setProgress(newProgress);
				if (newProgress >= 100 && mProgressView.getProgress() >= 100) {
					mProgressView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
					long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Always grants twice the estimated size, whatever the current quota; an estimate
				// of 5 MB is granted 10 MB.
				quotaUpdater.updateQuota(estimatedSize * 2);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
				// A script alert() becomes a toast. result.cancel() lets the script continue at
				// once, and returning true stops the WebView from showing its own alert dialog.
				if (null != message) {
					ToastUtil.showToast(message);
				}
				result.cancel();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}

			// Single-file chooser entry reached through the overloads below. It opens a chooser
			// for any openable type with request code 0, and ignores the request while an earlier
			// callback is still pending.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				if (mUploadMessage != null) {
					return;
				}
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				((Activity) mContext).startActivityForResult(Intent.createChooser(i, "文件选择"), 0);
			}

			// The accept type and the capture hint are dropped; both overloads end in the
			// single-argument version.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				openFileChooser(uploadMsg);
			}

			@Override
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				openFileChooser(uploadMsg, acceptType);
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams) {
				// Multi-file entry. It stores the callback, launches the same chooser with request
				// code 0, and returns true to claim the request, so the callback must later be
				// answered from the activity's result.
				super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
				mUploadCallbackAboveL = filePathCallback;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				((Activity) mContext).startActivityForResult(Intent.createChooser(i, "文件选择"), 0);
				return true;
			}
		};
		webview.setWebViewClient(client);
		webview.setWebChromeClient(chromeClient);
		// cid -1 makes getUrl use the company stored in GInfo. When offline, nothing is loaded and
		// hasLoadUrl stays false; reloadUrl or reloadUrlInMain can load it later.
		mUrl = getUrl(-1);
		if (mUrl != null) {
			if (SystemUtility.isNetWorking(mContext)) {
				LogUtil.doutOA("[JAVA]BrowserWindow  loadUrl " + stripQuery(mUrl));
				webview.loadUrl(mUrl);
			} else { // 没网络的时候如果当前页面没有加载url，设置变量为false
				hasLoadUrl = false;
			}
		}
	}

	// 在主线程进行reload
	public void reloadUrlInMain() {
		// Lets callers on any thread trigger reloadUrl, since WebView methods must be called on
		// the UI thread.
		mMainHandler.sendEmptyMessage(RELOAD);
	}

	/**
	 * Loads the stored mUrl again without rebuilding it, so its time parameter keeps its old
	 * value. It does nothing when mUrl is null and only clears hasLoadUrl when offline.
	 */
	public void reloadUrl() {
		if (mUrl != null) {
			if (SystemUtility.isNetWorking(mContext)) {
				LogUtil.doutOA("[JAVA]BrowserWindow  reloadUrl " + stripQuery(mUrl));
				webview.loadUrl(mUrl);
			} else { // 没网络的时候如果当前页面没有加载url，设置变量为false
				hasLoadUrl = false;
			}
		}
	}

	/**
	 * Builds the page URL for a company and records that company in GInfo as the current one. cid
	 * -1 reads the stored cid and URL. Any other cid looks up its URL, and if none exists it shows
	 * a toast and returns null, leaving GInfo unchanged.
	 */
	private String getUrl(int cid) {
		// 公司Id为-1时候显示默认URL,否则显示对应公司的URL
		String username = GInfo.getInstance().username;
		String realUrl = null;
		int currentOACid = -1;
		if (cid == -1) {
			currentOACid = GInfo.getInstance().getCid(mContext);
			realUrl = GInfo.getInstance().getOAUrl(mContext);
		} else {
			currentOACid = cid;
			realUrl = GInfo.getInstance().getOAUrl(cid);
			if (realUrl == null) {
				ToastUtil.showToast("无法切换该公司");
				return null;
			}
		}
		String password = GInfo.getInstance().password;
		String companyStr = "";
		// Companies are serialized as a JSON array of {cid, short_name}, then URL-encoded. For
		// example [{"cid":3,"short_name":"A"}] becomes
		// %5B%7B%22cid%22%3A3%2C%22short_name%22%3A%22A%22%7D%5D. With no company list the value
		// stays empty, giving "companyList=&".
		JSONArray jsonArray = new JSONArray();
		List<LoginCompanyUserInfo> companyList = GInfo.getInstance().getCompanyList();
		if (companyList != null) {
			for (LoginCompanyUserInfo companyUserInfo : companyList) {
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("cid", companyUserInfo.m_cid);
					jsonObject.put("short_name", companyUserInfo.m_short_name);
					jsonArray.put(jsonObject);
				} catch (Exception ex) {

				}
			}
			try {
				companyStr = URLEncoder.encode(jsonArray.toString(), "UTF-8");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// The query carries user, password, cid, versionCode, machine, companyList and
		// versionDetail, followed by the current time in milliseconds and the language. User and
		// password are escaped with Uri.encode.
		String urlParam = "user=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&cid=" + currentOACid + "&versionCode="
				+ SystemUtility.getVersionCode(mContext) + "&machine=android" + "&companyList=" + companyStr + "&versionDetail=" + getVersionDetail();
		String fullUrl = realUrl + "?" + urlParam + "&time=" + System.currentTimeMillis() + "&language=" + SystemUtility.getLanguage();
		// Side effect: every successful build makes this base URL and cid the current ones in
		// GInfo.
		GInfo.getInstance().setOAUrl(realUrl);
		GInfo.getInstance().currentOACid = currentOACid;
		return fullUrl;
	}

	/**
	 * Returns "V" + version name, with "_" and the APK update time added when that time is known;
	 * for example version 2.1 with update time T gives "V2.1_T", and without a time just "V2.1".
	 */
	private String getVersionDetail() {
		String apkUpdateTime = AboutActivity.getApkUpdateTime(mContext);
		if (!TextUtils.isEmpty(apkUpdateTime)) {
			return "V" + SystemUtility.getVersionName(mContext) + "_" + apkUpdateTime;
		} else {
			return "V" + SystemUtility.getVersionName(mContext);
		}
	}

	/**
	 * Calls the page's runCallbackFunc with the JSON object written inline as a literal. For
	 * {"funcIndex":"7"} the loaded URL is javascript:runCallbackFunc({"funcIndex":"7"}). Null
	 * params are ignored, and the posting happens from any thread.
	 */
	public void runCallbackFunc(final JSONObject params) {
		if (params == null)
			return;
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webview.loadUrl("javascript:runCallbackFunc(" + params + ")");
				}
			});
			// Logged as soon as the runnable is queued; the script itself may not have run yet.
			LogUtil.doutTrack("====运行runCallbackFunc结束");
		} catch (Exception ex) {
			LogUtil.doutTrack("====运行runCallbackFunc失败=" + ex.getMessage());
		}
	}

	/***************************** JS调用 ******************************/
	@JavascriptInterface
	public void createList(final String json) {
		// Parses a list description on the UI thread, then either opens a new BrowserListDialog
		// for it or hands it to the data listeners, depending on controlId and isSearchResultPage.
		LogUtil.dout("start BrowserWindow createList");
		LogUtil.doutTrack("start BrowserWindow createList");
		// Set on the bridge thread before any parsing, so onReenterSystem starts calling the page
		// even if this JSON turns out to be malformed.
		hasCreateList = true; // 页面创建表格,设置变量为true
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogUtil.dout("start BrowserWindow createList ui");
				LogUtil.doutTrack("开始解析对象=" + json);
				WebBean webBean = new WebBean();
				List<WebItemBean> webList = new ArrayList<WebItemBean>();
				JSONObject obj = null;
				try {
					obj = new JSONObject(json);
				} catch (JSONException e1) {
					e1.printStackTrace();
					LogUtil.doutTrack("解析传递过来JSON对象出错=" + e1.getMessage());
				}
				webBean.isParentNative = obj.optBoolean("isParentNative");
				webBean.controlId = obj.optString("controlId");
				webBean.title = obj.optString("title");
				webBean.removeOldData = obj.optBoolean("removeOldData");
				webBean.hasMoreData = obj.optBoolean("hasMoreData");
				webBean.onClickItem = obj.optString("onClickItem");
				webBean.showIcon = obj.optBoolean("showIcon");
				webBean.onLoadMoreData = obj.optString("onLoadMoreData");
				webBean.onRefreshData = obj.optString("onRefreshData");
				webBean.onClickPopupMenu = obj.optString("onClickPopupMenu");
				webBean.listType = obj.optString("listType");
				webBean.onClose = obj.optString("onClose");
				webBean.onSearchText = obj.optString("onSearchText");
				webBean.searchPageControlId = obj.optString("searchPageControlId");
				webBean.isSearchResultPage = obj.optBoolean("isSearchResultPage");
				webBean.searchPlaceholder = obj.optString("searchPlaceholder");
				webBean.maxDetailLineCount = obj.optInt("maxDetailLineCount");
				JSONObject webItemJson = null;
				// Each dataList entry becomes one WebItemBean; an entry that fails to parse is
				// logged and skipped, and the rest are kept.
				JSONArray dataList = obj.optJSONArray("dataList");
				if (dataList != null)
					for (int i = 0; i < dataList.length(); i++) {
						try {
							webItemJson = dataList.getJSONObject(i);
							String recordId = webItemJson.optString("recordId");
							String iconId = webItemJson.optString("iconUid");
							String iconUrl = webItemJson.optString("iconUrl");
							String leftData = webItemJson.optString("leftData");
							String detailData = webItemJson.optString("detailData");
							String rightData = webItemJson.optString("rightData");
							int unreadCount = webItemJson.optInt("unreadCount");
							// StringUtil.getStyle's result is read as index 0 for font weight and
							// index 1 for color, for the left, right and detail texts alike.
							String[] leftStyle = StringUtil.getStyle(webItemJson.optString("leftStyle"));
							String leftFontWeight = leftStyle[0];
							String leftColor = leftStyle[1];
							String[] rightStyle = StringUtil.getStyle(webItemJson.optString("rightStyle"));
							String rightFontWeight = rightStyle[0];
							String rightColor = rightStyle[1];
							String[] detailStyle = StringUtil.getStyle(webItemJson.optString("detailStyle"));
							String detailFontWeight = detailStyle[0];
							String detailColor = detailStyle[1];

							WebItemBean webItemBean = new WebItemBean();
							webItemBean.recordId = recordId;
							webItemBean.leftData = leftData;
							webItemBean.detailData = detailData;
							webItemBean.rightData = rightData;
							webItemBean.iconId = "" + iconId;
							webItemBean.iconUrl = iconUrl;
							webItemBean.unreadCount = unreadCount;
							webItemBean.leftFontWeight = leftFontWeight;
							webItemBean.leftColor = leftColor;
							webItemBean.rightFontWeight = rightFontWeight;
							webItemBean.rightColor = rightColor;
							webItemBean.detailFontWeight = detailFontWeight;
							webItemBean.detailColor = detailColor;

							webList.add(webItemBean);
						} catch (JSONException e) {
							e.printStackTrace();
							LogUtil.doutTrack("解析JSON对象dataList字段数组出错=" + e.getMessage());
						}
					}
				// 解析sortData
				JSONObject sortJson = obj.optJSONObject("sortData");
				if (sortJson != null) {
					try {
						WebSortBean sortBean = new WebSortBean();
						sortBean.onSort = sortJson.optString("onSort");
						JSONArray sortArray = sortJson.optJSONArray("list");
						if (sortArray != null) {
							sortBean.sortList = new ArrayList<>();
							for (int i = 0; i < sortArray.length(); i++) {
								sortBean.sortList.add(sortArray.getString(i));
							}
						}
						webBean.sortBean = sortBean;
					} catch (Exception ex) {
						LogUtil.doutTrack("排序出错=" + ex.getMessage());
					}
				}
				// Optional filter block. Each entry gives text, type, onChange and an optional
				// valueList. Any failure inside, including an entry that is not an object, drops
				// the whole filterBean rather than a single entry.
				JSONObject filterJson = obj.optJSONObject("filterData");
				if (filterJson != null) {
					try {
						WebFilterBean filterBean = new WebFilterBean();
						filterBean.onFilter = filterJson.optString("onFilter");
						JSONArray filterArray = filterJson.optJSONArray("filterList");
						if (filterArray != null) {
							filterBean.listBean = new ArrayList<>();
							for (int i = 0; i < filterArray.length(); i++) {
								WebFilterItemBean bean = new WebFilterItemBean();
								JSONObject itemJson = filterArray.optJSONObject(i);
								bean.text = itemJson.optString("text");
								bean.type = itemJson.optString("type");
								JSONArray valueListArray = itemJson.optJSONArray("valueList");
								bean.onChange = itemJson.optString("onChange");
								if (valueListArray != null) {
									bean.valueList = new ArrayList<>();
									for (int j = 0; j < valueListArray.length(); j++) {
										bean.valueList.add(valueListArray.getString(j));
									}
								}
								filterBean.listBean.add(bean);
							}
						}
						webBean.filterBean = filterBean;
					} catch (Exception ex) {
						LogUtil.doutTrack("过滤出错=" + ex.getMessage());
					}
				}
				// optString yields "" for a missing controlId, so only an explicit "0", or a
				// search result page, goes to the listeners. Anything else, including a missing
				// id, opens its own list dialog.
				if (webBean.controlId != null && !webBean.controlId.equals("0") && !webBean.isSearchResultPage) {
					webBean.webList = webList;
					BrowserListDialog dialog = new BrowserListDialog(mContext);
					// The second argument is true unless the page marked the list's parent as
					// native.
					dialog.show(webBean, webBean.isParentNative ? false : true);
					LogUtil.doutTrack("=====发送CANCEL_DIALOG消息====");
					// This window is cancelled 200 ms after the list dialog is shown, leaving the
					// list dialog on screen.
					mMainHandler.sendEmptyMessageDelayed(CANCEL_DIALOG, 200);
				} else {
					LogUtil.doutTrack("=====未发送CANCEL_DIALOG消息====");
					for (OnDataChangeListener listener : mListenerList) {
						listener.createList(webBean, webList);
					}
				}
				LogUtil.dout("after start BrowserWindow createList ui");
				LogUtil.doutTrack("after start BrowserWindow createList ui");
			}
		});
		LogUtil.dout("after BrowserWindow createList");
		LogUtil.doutTrack("after BrowserWindow createList");
	}

	/**
	 * Builds one string-type filter entry from text and valueList, then sends it as the "bean"
	 * extra of an app-wide broadcast with action "setFilterValueList". Parsing runs on the bridge
	 * thread; only the send is moved to the UI thread.
	 */
	@JavascriptInterface
	public void setFilterValueList(String json) { // 设置过滤的项目值
		try {
			final JSONObject obj = new JSONObject(json);
			final WebFilterItemBean itemBean = new WebFilterItemBean();
			itemBean.text = obj.optString("text");
			itemBean.type = "string";
			JSONArray valueListArray = obj.optJSONArray("valueList");
			if (valueListArray != null) {
				itemBean.valueList = new ArrayList<>();
				for (int i = 0; i < valueListArray.length(); i++) {
					itemBean.valueList.add(valueListArray.getString(i));
				}
			}
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent();
					intent.setAction("setFilterValueList");
					intent.putExtra("bean", itemBean);
					mContext.sendBroadcast(intent);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses dataList items the same way createList does and passes controlId and the items to
	 * every data listener's updateListItem; no dialog is opened.
	 */
	@JavascriptInterface
	public void updateListItem(final String json) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String controlId = "";
				List<WebItemBean> webList = new ArrayList<WebItemBean>();
				JSONObject obj = null;
				try {
					obj = new JSONObject(json);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				controlId = obj.optString("controlId");
				JSONObject webItemJson = null;
				JSONArray dataList = obj.optJSONArray("dataList");
				if (dataList != null)
					for (int i = 0; i < dataList.length(); i++) {
						try {
							webItemJson = dataList.getJSONObject(i);
							String recordId = webItemJson.optString("recordId");
							String iconId = webItemJson.optString("iconUid");
							String iconUrl = webItemJson.optString("iconUrl");
							String leftData = webItemJson.optString("leftData");
							String detailData = webItemJson.optString("detailData");
							String rightData = webItemJson.optString("rightData");
							int unreadCount = webItemJson.optInt("unreadCount");
							String[] leftStyle = StringUtil.getStyle(webItemJson.optString("leftStyle"));
							String leftFontWeight = leftStyle[0];
							String leftColor = leftStyle[1];
							String[] rightStyle = StringUtil.getStyle(webItemJson.optString("rightStyle"));
							String rightFontWeight = rightStyle[0];
							String rightColor = rightStyle[1];
							String[] detailStyle = StringUtil.getStyle(webItemJson.optString("detailStyle"));
							String detailFontWeight = detailStyle[0];
							String detailColor = detailStyle[1];

							WebItemBean webItemBean = new WebItemBean();
							webItemBean.recordId = recordId;
							webItemBean.leftData = leftData;
							webItemBean.detailData = detailData;
							webItemBean.rightData = rightData;
							webItemBean.iconId = "" + iconId;
							webItemBean.iconUrl = iconUrl;
							webItemBean.unreadCount = unreadCount;
							webItemBean.leftFontWeight = leftFontWeight;
							webItemBean.leftColor = leftColor;
							webItemBean.rightFontWeight = rightFontWeight;
							webItemBean.rightColor = rightColor;
							webItemBean.detailFontWeight = detailFontWeight;
							webItemBean.detailColor = detailColor;

							webList.add(webItemBean);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				for (OnDataChangeListener listener : mListenerList) {
					listener.updateListItem(controlId, webList);
				}
			}
		});
	}

	/**
	 * The first call after a hide closes the chat activity and takes one BaseWindow.refCount
	 * count. Every call posts SHOW_DIALOG. For example, show, show, hide changes the counter by +1
	 * and then -1, a net of zero.
	 */
	@JavascriptInterface
	public void showWebView() {
		if (!hasShowDialog) {
			BaseWindow.finishChatActivity(mContext);
			BaseWindow.refCount.incrementAndGet();
			hasShowDialog = true;
		}
		mMainHandler.sendEmptyMessage(SHOW_DIALOG);
	}

	/**
	 * Parses a smaller set of WebBean fields than createList (controlId, removeOldData,
	 * hasMoreData and the three callbacks), plus the items, and passes them to addToDataList on
	 * every data listener.
	 */
	@JavascriptInterface
	public void addDataToList(final String json) {
		LogUtil.dout("start BrowserWindow addDataToList");
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogUtil.dout("start BrowserWindow addDataToList ui");
				WebBean webBean = new WebBean();
				List<WebItemBean> webList = new ArrayList<WebItemBean>();
				JSONObject obj = null;
				try {
					obj = new JSONObject(json);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				webBean.controlId = obj.optString("controlId");
				webBean.removeOldData = obj.optBoolean("removeOldData");
				webBean.hasMoreData = obj.optBoolean("hasMoreData");
				webBean.onClickItem = obj.optString("onClickItem");
				webBean.onLoadMoreData = obj.optString("onLoadMoreData");
				webBean.onRefreshData = obj.optString("onRefreshData");
				JSONObject webItemJson = null;
				JSONArray dataList = obj.optJSONArray("dataList");
				if (dataList != null)
					for (int i = 0; i < dataList.length(); i++) {
						try {
							webItemJson = dataList.getJSONObject(i);
							String recordId = webItemJson.optString("recordId");
							String iconId = webItemJson.optString("iconUid");
							String iconUrl = webItemJson.optString("iconUrl");
							String leftData = webItemJson.optString("leftData");
							String detailData = webItemJson.optString("detailData");
							String rightData = webItemJson.optString("rightData");
							int unreadCount = webItemJson.optInt("unreadCount");
							String[] leftStyle = StringUtil.getStyle(webItemJson.optString("leftStyle"));
							String leftFontWeight = leftStyle[0];
							String leftColor = leftStyle[1];
							String[] rightStyle = StringUtil.getStyle(webItemJson.optString("rightStyle"));
							String rightFontWeight = rightStyle[0];
							String rightColor = rightStyle[1];
							String[] detailStyle = StringUtil.getStyle(webItemJson.optString("detailStyle"));
							String detailFontWeight = detailStyle[0];
							String detailColor = detailStyle[1];

							WebItemBean webItemBean = new WebItemBean();
							webItemBean.recordId = recordId;
							webItemBean.leftData = leftData;
							webItemBean.detailData = detailData;
							webItemBean.rightData = rightData;
							webItemBean.iconId = iconId;
							webItemBean.iconUrl = iconUrl;
							webItemBean.unreadCount = unreadCount;
							webItemBean.leftFontWeight = leftFontWeight;
							webItemBean.leftColor = leftColor;
							webItemBean.rightFontWeight = rightFontWeight;
							webItemBean.rightColor = rightColor;
							webItemBean.detailFontWeight = detailFontWeight;
							webItemBean.detailColor = detailColor;

							webList.add(webItemBean);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				for (OnDataChangeListener listener : mListenerList) {
					listener.addToDataList(webBean, webList);
				}
				LogUtil.dout("after start BrowserWindow addDataToList ui");
			}
		});
		LogUtil.dout("after start BrowserWindow addDataToList");
	}

	/**
	 * Reached from the handler with the JSON given to showLoading. It shows the shared progress
	 * dialog with "message". If the user cancels it, the "onCancel" index is sent back, for
	 * example {"onCancel":"12"} becomes runCallbackFunc({"funcIndex":"12"}).
	 */
	private void showProgressDialog(final String json) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject obj = null;
				try {
					obj = new JSONObject(json);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				String message = obj.optString("message");
				final String onCancel = obj.optString("onCancel");
				ProgressDialog.getInstance(mContext).show(message, new BaseWindow.OnCancelListener() {
					@Override
					public void onCancel() {
						JSONObject obj = new JSONObject();
						try {
							obj.put("funcIndex", onCancel);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						runCallbackFunc(obj);
					}
				});
			}
		});
	}

	/**
	 * 请求显示进度条
	 */
	@JavascriptInterface
	public void showLoading(String message) {
		LogUtil.dout("start BrowserWindow showLoading");
		// Only queues the raw JSON; parsing and display happen later in showProgressDialog on the
		// main thread.
		Message msg = Message.obtain();
		msg.what = SHOW_PROGRESS_DIALOG;
		msg.obj = message;
		mMainHandler.sendMessage(msg);
		LogUtil.dout("after start BrowserWindow showLoading");
	}

	/**
	 * 隐藏进度条
	 */
	@JavascriptInterface
	public void hideLoading() {
		LogUtil.dout("start BrowserWindow hideLoading");
		// Cancels the shared ProgressDialog through the main-thread handler.
		Message msg = Message.obtain();
		msg.what = HIDE_PROGRESS_DIALOG;
		mMainHandler.sendMessage(msg);
		LogUtil.dout("after start BrowserWindow hideLoading");
	}

	/**
	 * Opens DateActivity with the given date and time fields, the show flags and the page's
	 * onOkFunc and validateFunc names. Missing numeric fields arrive as 0 and missing flags as
	 * false.
	 */
	@JavascriptInterface
	public void openDateTickPicker(final String json) {
		LogUtil.dout("start BrowserWindow openDateTickPicker");
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogUtil.dout("start BrowserWindow openDateTickPicker ui");
				JSONObject obj = null;
				try {
					obj = new JSONObject(json);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				int year = obj.optInt("year");
				int month = obj.optInt("month");
				int day = obj.optInt("day");
				int hour = obj.optInt("hour");
				int minutes = obj.optInt("minute");
				obj.optInt("stepMinute");
				String onOkFunc = obj.optString("onOkFunc");
				String validateFunc = obj.optString("validateFunc");
				boolean isDate = obj.optBoolean("showDate");
				boolean isTime = obj.optBoolean("showTime");
				Intent intent = new Intent(mContext, DateActivity.class);
				intent.putExtra("year", year);
				intent.putExtra("month", month);
				intent.putExtra("day", day);
				intent.putExtra("hour", hour);
				intent.putExtra("minute", minutes);
				intent.putExtra("showDate", isDate);
				intent.putExtra("showTime", isTime);
				intent.putExtra("onOkFunc", onOkFunc);
				intent.putExtra("validateFunc", validateFunc);
				mContext.startActivity(intent);
				LogUtil.dout("after start BrowserWindow openDateTickPicker ui");
			}
		});
		LogUtil.dout("after start BrowserWindow openDateTickPicker");
	}

	/**
	 * Passes "value" (empty when missing) to every return-value listener.
	 */
	@JavascriptInterface
	public void setReturnValue(final String json) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject obj = null;
				try {
					obj = new JSONObject(json);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				String value = obj.optString("value");
				for (onReturnValueListener listener : mReturnValueListenerList) {
					listener.setReturnValue(value);
				}
			}
		});
	}

	/**
	 * Builds a ChoiceBean (title, singleValue, onOkFunc and the items in "list") and opens
	 * ChoiceActivity with it under "CHOICE_BEAN". Items that fail to parse are skipped.
	 */
	@JavascriptInterface
	public void openSelectDialog(final String json) {
		LogUtil.doutTrack("====显示选择列表object=" + json.toString());
		LogUtil.dout("start BrowserWindow openSelectDialog");
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogUtil.dout("start BrowserWindow openSelectDialog ui");
				JSONObject obj = null;
				try {
					obj = new JSONObject(json);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				ChoiceBean bean = new ChoiceBean();
				bean.title = obj.optString("title");
				bean.singleValue = obj.optBoolean("singleValue");
				bean.onOkFunc = obj.optString("onOkFunc");
				bean.itemList = new ArrayList<ChoiceBean.ChoiceItemBean>();
				JSONObject itemJson = null;
				JSONArray itemArray = obj.optJSONArray("list");
				for (int i = 0; i < itemArray.length(); i++) {
					try {
						itemJson = itemArray.getJSONObject(i);
						ChoiceBean.ChoiceItemBean item = new ChoiceBean.ChoiceItemBean();
						item.value = itemJson.optString("value");
						item.display = itemJson.optString("display");
						item.detail = itemJson.optString("detail");
						item.selected = itemJson.optBoolean("selected");
						bean.itemList.add(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent(mContext, ChoiceActivity.class);
				intent.putExtra("CHOICE_BEAN", bean);
				mContext.startActivity(intent);
				LogUtil.dout("after BrowserWindow openSelectDialog ui");
			}
		});
		LogUtil.dout("after start BrowserWindow openSelectDialog");
	}

	/**
	 * Opens the full map centred on the given coordinates, with the address, the move limit and
	 * the onSelectLocation callback name. Missing coordinates or maxMoveDistance become NaN
	 * through optDouble.
	 */
	@JavascriptInterface
	public void openMap(final String json) {
		LogUtil.dout("start BrowserWindow openMap");
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogUtil.dout("start BrowserWindow openMap ui");
				LogUtil.dout(" openMap object=" + json);
				JSONObject obj = null;
				try {
					obj = new JSONObject(json);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				PoiInfo info = new PoiInfo();
				info.name = "当前地址";
				LatLng pt = new LatLng(obj.optDouble("latitude"), obj.optDouble("longitude"));
				info.location = pt;
				String path = obj.optString("json");
				double maxMoveDistance = obj.optDouble("maxMoveDistance");
				String onSelectLocation = obj.optString("onSelectLocation");
				LogUtil.doutTrack("=====openMap=path=" + path);
				Intent intent = new Intent(mContext, CustomerFullMapActivity.class);
				intent.putExtra("POI_INFO", info);
				// The path JSON travels through the static field instead of the intent, so it
				// stays there until the next openMap overwrites it.
				openMapPath = path;
				intent.putExtra("path", "by_static_path");
				String address = obj.optString("address");
				intent.putExtra("address", address);
				intent.putExtra("maxMoveDistance", maxMoveDistance);
				intent.putExtra("onSelectLocation", onSelectLocation);
				mContext.startActivity(intent);
				LogUtil.dout("after BrowserWindow openMap ui");
			}
		});
		LogUtil.dout("after start BrowserWindow openMap");
	}

	/**
	 * Sends text and onClick in a local broadcast with PatrolFragment's header action;
	 * setTaskFooterMessage below does the same with the footer action.
	 */
	@JavascriptInterface
	public void setTaskHeaderMessage(final String json) {
		LogUtil.dout("start BrowserWindow setTaskHeaderMessage");
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogUtil.dout(" setTaskHeaderMessage object=" + json);
				JSONObject obj = null;
				try {
					obj = new JSONObject(json);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				String text = obj.optString("text");
				String onClick = obj.optString("onClick");
				Intent intent = new Intent(PatrolFragment.TASK_HEADER_MESSAGE);
				intent.putExtra("text", text);
				intent.putExtra("onClick", onClick);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				LogUtil.dout("after BrowserWindow setTaskHeaderMessage ui");
			}
		});
		LogUtil.dout("after start BrowserWindow setTaskHeaderMessage");
	}

	@JavascriptInterface
	public void setTaskFooterMessage(final String json) {
		LogUtil.dout("start BrowserWindow setTaskFooterMessage");
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogUtil.dout(" setTaskFooterMessage object=" + json);
				JSONObject obj = null;
				try {
					obj = new JSONObject(json);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				String text = obj.optString("text");
				String onClick = obj.optString("onClick");
				Intent intent = new Intent(PatrolFragment.TASK_FOOTER_MESSAGE);
				intent.putExtra("text", text);
				intent.putExtra("onClick", onClick);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				LogUtil.dout("after BrowserWindow setTaskFooterMessage ui");
			}
		});
		LogUtil.dout("after start BrowserWindow setTaskFooterMessage");
	}

	/**
	 * Builds a ConfirmBean from title, content and an optional "buttons" array, adds a Barcode
	 * when a "barcode" object is present, and opens ConfirmDialogActivity. Any failure, including
	 * JSON that cannot be parsed, ends silently with no screen.
	 */
	@JavascriptInterface
	public void openConfirmDialog(final String json) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject obj = null;
					try {
						obj = new JSONObject(json);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					ConfirmBean bean = new ConfirmBean();
					bean.title = obj.optString("title");
					bean.content = obj.optString("content");
					bean.itemList = new ArrayList<>();
					JSONObject itemJson = null;
					JSONArray itemArray = obj.optJSONArray("buttons");
					for (int i = 0; itemArray != null && i < itemArray.length(); i++) {
						try {
							itemJson = itemArray.getJSONObject(i);
							ConfirmBean.BtnItem item = new ConfirmBean.BtnItem();
							item.buttonText = itemJson.optString("buttonText");
							item.onClick = itemJson.optString("onClick");
							bean.itemList.add(item);
						} catch (JSONException ex) {
							ex.printStackTrace();
						}
					}
					JSONObject barcodeObj = obj.optJSONObject("barcode");
					startConfirmDialogAcitity(bean, barcodeObj == null ? null : parseBarcode(barcodeObj));
				} catch (Exception ex) {
				} catch (Error e) {
				}
			}
		});
	}

	/**
	 * Both extras are always put; BARCODE is null when the page sent no barcode.
	 */
	private void startConfirmDialogAcitity(ConfirmBean bean, Barcode barcode) {
		Intent intent = new Intent(mContext, ConfirmDialogActivity.class);
		intent.putExtra("CONFIRM_BEAN", bean);
		intent.putExtra("BARCODE", barcode);
		mContext.startActivity(intent);
	}

	/**
	 * Sends ConfirmDialogActivity.ACTIVITY_FINISH as an app-wide broadcast rather than a local
	 * one.
	 */
	@JavascriptInterface
	public void closeConfirmDialog() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					mContext.sendBroadcast(new Intent(ConfirmDialogActivity.ACTIVITY_FINISH));
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Updates this window's own header. optString never returns null, so a missing title clears
	 * the header to empty text.
	 */
	@JavascriptInterface
	public void setWebViewTitle(final String json) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject obj = null;
				try {
					obj = new JSONObject(json);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				final String title = obj.optString("title");
				final String onClickPopupMenu = obj.optString("onClickPopupMenu");
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (title != null) {
							mTitleView.setText(title);
						}

						// A non-empty onClickPopupMenu becomes the right button's tag and makes
						// the button visible; a tap then sends that index through onClick.
						// Otherwise the button is hidden.
						if (!TextUtils.isEmpty(onClickPopupMenu)) {
							mRightView.setVisibility(View.VISIBLE);
							mRightView.setTag(onClickPopupMenu);
							mRightView.setOnClickListener(BrowserWindow.this);
						} else {
							mRightView.setVisibility(View.GONE);
						}
					}
				});
			}
		});
	}

	/**
	 * Builds ActionItems from "menuList", which is required: without it getJSONArray throws and
	 * nothing is shown. controlId "-1" targets this window's popup; any other id goes to the title
	 * listeners.
	 */
	@JavascriptInterface
	public void showPopupMenu(final String json) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject obj = null;
				try {
					obj = new JSONObject(json);
					String controlId = obj.optString("controlId");
					List<ActionItem> list = new ArrayList<ActionItem>();
					JSONArray objArray = obj.getJSONArray("menuList");
					for (int i = 0; i < objArray.length(); i++) {
						JSONObject objArrayItem = objArray.getJSONObject(i);
						String menuText = objArrayItem.optString("menuText");
						String onClickMenu = objArrayItem.optString("onClickMenu");
						ActionItem item = new ActionItem(menuText, onClickMenu);
						list.add(item);
					}
					// The native popup's items are replaced, not appended, and it opens anchored
					// at the right button. For example {"menuText":"Delete","onClickMenu":"5"}
					// leads, when tapped, to runCallbackFunc({"funcIndex":"5"}).
					if (controlId != null && controlId.equals("-1")) {
						titlePopup.cleanAction();
						for (ActionItem item : list) {
							titlePopup.addAction(item);
						}
						titlePopup.show(mRightView);
					} else {
						for (OnSetTitleListener l : mSetTitleListeners) {
							l.showPopupMenu(controlId, list);
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	/********************* 首页得到条目 ***************************/

	@JavascriptInterface
	public void setAppList(final String json) {
		// Parses the home app list on the bridge thread; "appList" is required. Delivery happens
		// on the UI thread, and setMobileInfo is queued afterwards.
		try {
			JSONObject obj = new JSONObject(json);
			AppBean appBean = new AppBean();
			appBean.onRefreshData = obj.optString("onRefreshData");
			appBean.itemList = new ArrayList<AppItemBean>();
			JSONArray objArray = obj.getJSONArray("appList");
			for (int i = 0; i < objArray.length(); i++) {
				AppItemBean itemBean = new AppItemBean();
				JSONObject objArrayItem = objArray.getJSONObject(i);
				itemBean.app_name = objArrayItem.optString("name");
				itemBean.icon_url = objArrayItem.optString("iconUrl");
				itemBean.app_id = objArrayItem.optString("id");
				itemBean.unreadCount = objArrayItem.optInt("unreadCount");
				itemBean.onClick = objArrayItem.optString("onClick");
				appBean.itemList.add(itemBean);
			}
			final AppBean finalBean = appBean;
			Activity activity = (Activity) mContext;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// appListType must be set before getAppList runs, because getAppList picks the
					// fragment bean from it. Both run in this same UI-thread runnable.
					appListType = 0;
					if (onAppDataChangeListener != null) {
						onAppDataChangeListener.setAppList(finalBean);
					} else {
						// Without a listener the bean is kept in the fragment's static field and
						// the combined list is stored through AppDao.
						AppFragment.mAppBean = finalBean;
						AppDao.addAll(mContext, getAppList(mContext));
					}
				}
			});
			// Only the home app list triggers pushing device information back to the page.
			setMobileInfo();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends {"id": device id, "versionDate": APK update time} to the page's setMobileInfo
	 * function. A failure while building the object is swallowed and nothing is sent.
	 */
	void setMobileInfo() {
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", DeviceIdUtil.getDeviceId(mContext));
			jsonObject.put("versionDate", AboutActivity.getApkUpdateTime(mContext));
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webview.loadUrl("javascript:setMobileInfo(" + jsonObject + ")");
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Same parsing as setAppList, but with type 1: delivered to the Xianlu listener, or stored in
	 * XianluAppFragment and XianluAppDao when no listener is set.
	 */
	@JavascriptInterface
	public void setXianluAppList(final String json) {
		try {
			JSONObject obj = new JSONObject(json);
			AppBean appBean = new AppBean();
			appBean.onRefreshData = obj.optString("onRefreshData");
			appBean.itemList = new ArrayList<AppItemBean>();
			JSONArray objArray = obj.getJSONArray("appList");
			for (int i = 0; i < objArray.length(); i++) {
				AppItemBean itemBean = new AppItemBean();
				JSONObject objArrayItem = objArray.getJSONObject(i);
				itemBean.app_name = objArrayItem.optString("name");
				itemBean.icon_url = objArrayItem.optString("iconUrl");
				itemBean.app_id = objArrayItem.optString("id");
				itemBean.unreadCount = objArrayItem.optInt("unreadCount");
				itemBean.onClick = objArrayItem.optString("onClick");
				appBean.itemList.add(itemBean);
			}
			final AppBean finalBean = appBean;
			Activity activity = (Activity) mContext;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					appListType = 1;
					if (onXianluAppDataChangeListener != null) {
						onXianluAppDataChangeListener.setAppList(finalBean);
					} else {
						XianluAppFragment.mAppBean = finalBean;
						XianluAppDao.addAll(mContext, getAppList(mContext));
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same parsing again with type 2. With a listener set, the bean goes to the same
	 * onAppDataChangeListener slot as setAppList; otherwise it is stored in JifangAppFragment and
	 * JifangAppDao.
	 */
	@JavascriptInterface
	public void setJifangAppList(final String json) {
		try {
			JSONObject obj = new JSONObject(json);
			AppBean appBean = new AppBean();
			appBean.onRefreshData = obj.optString("onRefreshData");
			appBean.itemList = new ArrayList<AppItemBean>();
			JSONArray objArray = obj.getJSONArray("appList");
			for (int i = 0; i < objArray.length(); i++) {
				AppItemBean itemBean = new AppItemBean();
				JSONObject objArrayItem = objArray.getJSONObject(i);
				itemBean.app_name = objArrayItem.optString("name");
				itemBean.icon_url = objArrayItem.optString("iconUrl");
				itemBean.app_id = objArrayItem.optString("id");
				itemBean.unreadCount = objArrayItem.optInt("unreadCount");
				itemBean.onClick = objArrayItem.optString("onClick");
				appBean.itemList.add(itemBean);
			}
			final AppBean finalBean = appBean;
			Activity activity = (Activity) mContext;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					appListType = 2;
					if (onAppDataChangeListener != null) {
						onAppDataChangeListener.setAppList(finalBean);
					} else {
						JifangAppFragment.mAppBean = finalBean;
						JifangAppDao.addAll(mContext, getAppList(mContext));
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The menu string is forwarded unparsed in a local broadcast with action "xunxian_menu".
	 */
	@JavascriptInterface
	public void setXunxianMenu(final String menu) { // 得到巡线的条目并且设置Menu
		LogUtil.dout("start BrowserWindow setXunxianMenu object=" + menu);
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent("xunxian_menu");
				intent.putExtra("menu", menu);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			}
		});
		LogUtil.dout("after start BrowserWindow setXunxianMenu");
	}

	/**
	 * Shows the "message" field of the JSON as a toast, directly from the calling thread.
	 */
	@JavascriptInterface
	public void showToast(String json) { // 显示Toast消息
		try {
			try {
				final JSONObject obj = new JSONObject(json);
				ToastUtil.showToast(obj.optString("message"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Exception ex) {
		} catch (Error e) {
		}
	}

	/**
	 * Returns the items of the fragment bean chosen by appListType. Only for type 0, and only when
	 * SystemUtility.needKaoqinqiandao is true, a fixed entry is first inserted at the front of
	 * AppFragment.mAppBean.itemList, which changes the shared bean itself.
	 */
	private List<AppItemBean> getAppList(Context context) {
		List<AppItemBean> lists = new ArrayList<AppItemBean>();
		if (appListType == 0) { // 首页才有考勤签到
			if (SystemUtility.needKaoqinqiandao(context)) {
				AppItemBean bean = new AppItemBean();
				bean.app_id = "考勤签到";
				bean.app_name = "考勤签到";
				bean.icon_url = "2131165685";
				if (appListType == 0) {
					if (AppFragment.mAppBean != null) {
						AppFragment.mAppBean.itemList.add(0, bean);
					}
				} else if (appListType == 1) {
					if (XianluAppFragment.mAppBean != null) {
						XianluAppFragment.mAppBean.itemList.add(0, bean);
					}
				} else {
					if (JifangAppFragment.mAppBean != null)
						JifangAppFragment.mAppBean.itemList.add(0, bean);
				}

				// When the home bean is null, the fixed entry cannot be inserted into it, so it is
				// returned alone. For example, a bean [A, B] gives [entry, A, B], and a null bean
				// gives [entry].
				if (AppFragment.mAppBean == null) {
					lists.add(bean);
				}
			}
		}
		// Copies the current type's items; a null bean or item list contributes nothing.
		if (appListType == 0) {
			if (AppFragment.mAppBean != null && AppFragment.mAppBean.itemList != null)
				lists.addAll(AppFragment.mAppBean.itemList);
		} else if (appListType == 1) {
			if (XianluAppFragment.mAppBean != null && XianluAppFragment.mAppBean.itemList != null)
				lists.addAll(XianluAppFragment.mAppBean.itemList);
		} else {
			if (JifangAppFragment.mAppBean != null && JifangAppFragment.mAppBean.itemList != null)
				lists.addAll(JifangAppFragment.mAppBean.itemList);
		}
		return lists;
	}

	/**
	 * Releases this window's count if it held one, then closes the dialog.
	 */
	@JavascriptInterface
	public void hideWebView() {
		LogUtil.doutTrack("=====隐藏界面hideWebView");
		if (hasShowDialog) {
			BaseWindow.refCount.decrementAndGet();
			hasShowDialog = false;
		}
		// When the main activity came from chat and no window still holds a count, chat is
		// restarted and this dialog is cancelled 500 ms later. For example, with two windows shown
		// the counter goes 2 to 1, so the dialog closes immediately and chat is not restarted.
		if (MainActivity.fromChatActivity && BaseWindow.refCount.get() == 0) {
			BaseWindow.startChatActivity(mContext);
			mMainHandler.sendEmptyMessageDelayed(CANCEL_DIALOG, 500);
		} else {
			mMainHandler.sendEmptyMessage(CANCEL_DIALOG);
		}
	}

	/**
	 * controlId "-1" updates this window's header exactly as setWebViewTitle does; any other id,
	 * including a missing one (""), goes to every title listener.
	 */
	@JavascriptInterface
	public void setPageTitle(final String json) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject obj = null;
				try {
					obj = new JSONObject(json);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				String controlId = obj.optString("controlId");
				String title = obj.optString("title");
				String onClickPopupMenu = obj.optString("onClickPopupMenu");
				if (controlId != null && controlId.equals("-1")) {
					if (title != null)
						mTitleView.setText(title);
					if (!TextUtils.isEmpty(onClickPopupMenu)) {
						mRightView.setVisibility(View.VISIBLE);
						mRightView.setTag(onClickPopupMenu);
						mRightView.setOnClickListener(BrowserWindow.this);
					} else {
						mRightView.setVisibility(View.GONE);
					}
				} else {
					for (OnSetTitleListener l : mSetTitleListeners) {
						l.setPageTitle(controlId, title, onClickPopupMenu);
					}
				}
			}
		});
	}

	/**
	 * For type "baiduyingyan", once a cached trace fix exists (locTime non-zero), the page gets
	 * latitude, longitude, radius and describe at once through runCallbackFunc. Otherwise
	 * LocationUtil is given the callback index and started, with its loading indicator when
	 * showLoading is true.
	 */
	@JavascriptInterface
	public void getCurrentPosition(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject obj = new JSONObject(json);
						String onSuccess = obj.optString("onSuccess");
						String type = obj.optString("type");
						boolean showLoading = obj.optBoolean("showLoading");
						LogUtil.doutTrack("CurYingyanLocation =" + CurYinyanLocation.toStr());
						if ("baiduyingyan".equals(type) && CurYinyanLocation.locTime != 0) {
							JSONObject result = new JSONObject();
							try {
								result.put("funcIndex", onSuccess);
								result.put("latitude", CurYinyanLocation.latitude);
								result.put("longitude", CurYinyanLocation.longitude);
								result.put("radius", CurYinyanLocation.radius);
								result.put("describe", CurYinyanLocation.describe);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// getInstance() here is this same singleton, so the answer goes to
							// this WebView.
							BrowserWindow.getInstance().runCallbackFunc(result);
						} else {
							LocationUtil.getInstance(mContext).setFunIndex(onSuccess);
							LocationUtil.getInstance(mContext).start(showLoading);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error e) {
		}
	}

	/**
	 * Passes controlId and recordId to every data listener's deleteListItem.
	 */
	@JavascriptInterface
	public void deleteListItem(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject obj = new JSONObject(json);
						String controlId = obj.optString("controlId");
						String recordId = obj.optString("recordId");
						for (OnDataChangeListener listener : mListenerList) {
							listener.deleteListItem(controlId, recordId);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error e) {
		}
	}

	/*** 设置Cid，进而设置Url刷新界面 ***/
	@JavascriptInterface
	public void changeCid(final String json) {
		// Switches the company by rebuilding mUrl through getUrl with the parsed cid. The page is
		// not loaded here; title listeners receive ("0", "reload", "") as the signal. If the
		// company has no URL, mUrl becomes null and reloadUrl does nothing until it is set again.
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject obj = new JSONObject(json);
						String cid = obj.optString("cid");
						mUrl = getUrl(Integer.parseInt(cid));
						if (mUrl != null) {
							for (OnSetTitleListener l : mSetTitleListeners) {
								l.setPageTitle("0", "reload", "");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error e) {
		}
	}

	/**
	 * Opens FileActivity with a download bean built from the url and fileName.
	 */
	@JavascriptInterface
	public void downloadFile(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject obj = new JSONObject(json);
						String fileName = obj.optString("fileName");
						String url = obj.optString("url");
						startFileActivity(url, fileName);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error e) {
		}
	}

	/**
	 * Opens BrowserActivity with the address under the upper-case key "URL".
	 */
	@JavascriptInterface
	public void openBrowser(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject obj = new JSONObject(json);
						String url = obj.optString("url");
						startBrowserActivity(url);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error e) {
		}
	}

	/**
	 * Opens BrowserActivity with lower-case "url" and "title" keys; startBrowserActivity supplies
	 * a fixed default title when the title is empty.
	 */
	@JavascriptInterface
	public void openInLineWebView(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject obj = new JSONObject(json);
						String title = obj.optString("title");
						String url = obj.optString("url");
						startBrowserActivity(url, title);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error e) {
		}
	}

	/**
	 * Casts the context to MainActivity, so this works only when init received the MainActivity.
	 */
	@JavascriptInterface
	public void setTabUnreadCount(final String json) {
		try {
			final Activity activity = (Activity) mContext;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject obj = new JSONObject(json);
						String tabName = obj.optString("tabName");
						int unreadCount = obj.optInt("unreadCount");
						((MainActivity) activity).setTabCount(tabName, unreadCount);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error e) {
		}
	}

	/**
	 * Reported only to onAppDataChangeListener and dropped when none is set; the Xianlu listener's
	 * setAppUnreadCount is never called from this class.
	 */
	@JavascriptInterface
	public void setAppUnreadCount(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject obj = new JSONObject(json);
						String id = obj.optString("id");
						int unreadCount = obj.optInt("unreadCount");
						if (onAppDataChangeListener != null) {
							onAppDataChangeListener.setAppUnreadCount(id, unreadCount);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error e) {
		}
	}

	/**
	 * Opens CodeDetailActivity without arguments.
	 */
	@JavascriptInterface
	public void openWidthDetail() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent(mContext, CodeDetailActivity.class);
					mContext.startActivity(intent);
				}
			});
		} catch (Exception ex) {
		} catch (Error e) {
		}
	}

	/**
	 * CustomerListActivity is constructed and shown directly instead of being started through an
	 * Intent. openGenjintixing and openKehugonghai do the same, passing "BrowserWindow" and
	 * "gonghai" instead of "" as the second argument.
	 */
	@JavascriptInterface
	public void openKehuList() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					CustomerListActivity window = new CustomerListActivity(mContext, "");
					window.show();
				}
			});
		} catch (Exception ex) {
		} catch (Error e) {
		}
	}

	/**
	 * Opens NearCustomerActivity; openNearbyUser below opens NearUserActivity the same way.
	 */
	@JavascriptInterface
	public void openNearbyKehu() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent(mContext, NearCustomerActivity.class);
					mContext.startActivity(intent);
				}
			});
		} catch (Exception ex) {
		} catch (Error e) {
		}
	}

	@JavascriptInterface
	public void openNearbyUser() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent(mContext, NearUserActivity.class);
					mContext.startActivity(intent);
				}
			});
		} catch (Exception ex) {
		} catch (Error e) {
		}
	}

	@JavascriptInterface
	public void openGenjintixing() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					CustomerListActivity dialog = new CustomerListActivity(mContext, "BrowserWindow");
					dialog.show();
				}
			});
		} catch (Exception ex) {
		} catch (Error e) {
		}
	}

	/**
	 * Opens SignActivity with the extra FROM set to "BrowserWindow".
	 */
	@JavascriptInterface
	public void openWaiqinqiandao() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent(mContext, SignActivity.class);
					intent.putExtra("FROM", "BrowserWindow");
					mContext.startActivity(intent);
				}
			});
		} catch (Exception ex) {
		} catch (Error e) {
		}
	}

	@JavascriptInterface
	public void openKehugonghai() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					CustomerListActivity dialog = new CustomerListActivity(mContext, "gonghai");
					dialog.show();
				}
			});
		} catch (Exception ex) {
		} catch (Error e) {
		}
	}

	/**
	 * A missing id becomes 0 through optInt; the detail screen is constructed and shown directly
	 * with a CustomerBean holding only that id.
	 */
	@JavascriptInterface
	public void openKehuDetail(final String josn) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject obj = new JSONObject(josn);
						int id = obj.optInt("id");
						CustomerBean bean = new CustomerBean();
						bean.id = id;
						new CustomerDetailActivity(mContext, "openKehuDetail", bean).show();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error e) {
		}
	}

	/**
	 * Writes a non-empty "message" to the OA log from the calling thread; all failures are
	 * swallowed.
	 */
	@JavascriptInterface
	public void log(final String json) {
		try {
			JSONObject obj = new JSONObject(json);
			String message = obj.optString("message");
			if (!TextUtils.isEmpty(message)) {
				LogUtil.doutOA(message);
			}
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Opens CaptureActivity with the page's onScanSuccess callback index.
	 */
	@JavascriptInterface
	public void openScan(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject obj = new JSONObject(json);
						String onScanSuccess = obj.optString("onScanSuccess");
						Intent intent = new Intent(mContext, CaptureActivity.class);
						intent.putExtra("onScanSuccess", onScanSuccess);
						mContext.startActivity(intent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Closes the scanner through an app-wide broadcast with CaptureActivity's finish action.
	 */
	@JavascriptInterface
	public void closeScan() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					mContext.sendBroadcast(new Intent("com.zaldalio.gzk.capture.CaptureActivity.finish"));
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Passes "desc" to every return-value listener's setScanDesc.
	 */
	@JavascriptInterface
	public void setScanDesc(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject obj = new JSONObject(json);
						String desc = obj.optString("desc");
						for (onReturnValueListener listener : mReturnValueListenerList) {
							listener.setScanDesc(desc);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Parses the page description with getPageBean on the UI thread and opens PageActivity with it
	 * under "PAGE_BEAN".
	 */
	@JavascriptInterface
	public void openPage(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					PageBean pageBean = getPageBean(json);
					Intent intent = new Intent(mContext, PageActivity.class);
					intent.putExtra("PAGE_BEAN", pageBean);
					mContext.startActivity(intent);
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Never returns null. On a top-level parse failure it returns whatever was filled in so far,
	 * possibly an empty bean. Controls and buttons are appended to ctrlList and btnList without
	 * being created here, so PageBean has to create those lists itself.
	 */
	private PageBean getPageBean(final String json) {
		PageBean bean = new PageBean();
		try {
			JSONObject obj = new JSONObject(json);
			bean.pageId = obj.optString("pageId");
			bean.title = obj.optString("title");
			JSONArray ctrlArray = obj.optJSONArray("controls");
			if (ctrlArray != null) {
				for (int i = 0; i < ctrlArray.length(); i++) {
					try {
						JSONObject itemObj = ctrlArray.getJSONObject(i);
						PageBean.ControlItem item = new PageBean.ControlItem();
						item.id = itemObj.optString("id");
						item.type = itemObj.optString("type");
						item.label = itemObj.optString("label");
						try {
							// getString, unlike optString, leaves the field null when the key is
							// missing and turns non-string values into text, for example 5 becomes
							// "5".
							String content = itemObj.getString("displayValue");
							if (content != null)
								item.displayValue = content;
						} catch (Exception ex) {
							item.displayValue = null;
						}
						try {
							String value = itemObj.getString("value");
							if (value != null)
								item.value = value;
						} catch (Exception ex) {
							item.value = null;
						}
						item.placeholder = itemObj.optString("placeholder");
						// readonly and visible are set only when present: "true" in any case gives
						// true, any other text such as "yes" gives false, and an absent key keeps
						// the bean's default.
						String readonlyStr = itemObj.optString("readonly");
						if (!TextUtils.isEmpty(readonlyStr)) {
							item.readonly = Boolean.parseBoolean(readonlyStr);
						}
						String visibleStr = itemObj.optString("visible");
						if (!TextUtils.isEmpty(visibleStr)) {
							item.visible = Boolean.parseBoolean(visibleStr);
						}
						// valueList and displayList are read as independent string arrays; a
						// failing element aborts only this control.
						JSONArray valueListArray = itemObj.optJSONArray("valueList");
						if (valueListArray != null) {
							item.valueList = new ArrayList<>();
							for (int j = 0; j < valueListArray.length(); j++) {
								item.valueList.add(valueListArray.getString(j));
							}
						}
						JSONArray displayListArray = itemObj.optJSONArray("displayList");
						if (displayListArray != null) {
							item.displayList = new ArrayList<>();
							for (int j = 0; j < displayListArray.length(); j++) {
								item.displayList.add(displayListArray.getString(j));
							}
						}
						item.multiSelect = itemObj.optBoolean("multiSelect");
						item.onClick = itemObj.optString("onClick");
						item.onChange = itemObj.optString("onChange");
						bean.ctrlList.add(item);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}

			// Buttons reuse ConfirmBean.BtnItem with buttonText and onClick; a button that fails
			// to parse is skipped.
			JSONArray btnArray = obj.optJSONArray("buttons");
			if (btnArray != null) {
				for (int i = 0; i < btnArray.length(); i++) {
					try {
						JSONObject btnObj = btnArray.getJSONObject(i);
						ConfirmBean.BtnItem item = new ConfirmBean.BtnItem();
						item.buttonText = btnObj.optString("buttonText");
						item.onClick = btnObj.optString("onClick");
						bean.btnList.add(item);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return bean;
	}

	/**
	 * Parses with getPageBean and passes the result to every page listener's updatePage.
	 */
	@JavascriptInterface
	public void updatePage(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					PageBean pageBean = getPageBean(json);
					for (OnPageListener l : mPageListnerList) {
						l.updatePage(pageBean);
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Collects pageId, the "ids" strings (skipping bad entries) and callbackFunc, and passes them
	 * to every page listener's getControlValues.
	 */
	@JavascriptInterface
	public void getControlValues(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject obj = new JSONObject(json);
						String pageId = obj.optString("pageId");
						List<String> ids = new ArrayList<String>();
						JSONArray idsArray = obj.optJSONArray("ids");
						if (idsArray != null) {
							for (int i = 0; i < idsArray.length(); i++) {
								try {
									ids.add(idsArray.getString(i));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						String callbackFunc = obj.optString("callbackFunc");
						for (OnPageListener l : mPageListnerList) {
							l.getControlValues(pageId, ids, callbackFunc);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Closes the page screen through an app-wide broadcast with PageActivity's finish action.
	 */
	@JavascriptInterface
	public void closePage() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					mContext.sendBroadcast(new Intent("com.zaldalio.gzk.capture.PageActivity.finish"));
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Closes the topmost activity in App.activityStack. When that activity is
	 * StartXiazhanActivity, a broadcast closes the list dialog instead of finishing the activity.
	 */
	@JavascriptInterface
	public void popPage() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					if (App.activityStack.peek() instanceof StartXiazhanActivity) {
						mContext.sendBroadcast(new Intent("com.zaldalio.gzk.dialog.BrowserListDialog.finish"));
					} else {
						App.activityStack.peek().finish();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Parses the barcode on the UI thread and starts the printer's progress screen with the
	 * hosting activity.
	 */
	@JavascriptInterface
	public void printBarcode(final String json) {
		try {
			final Activity activity = (Activity) mContext;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						PInterface.startProgressDialogActivity(activity, parseBarcode(new JSONObject(json)));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Also used by openConfirmDialog. Missing numeric fields become 0, "cmds" is optional, and a
	 * command that fails to parse is skipped. For example
	 * {"width":40,"height":30,"cmds":[{"type":"text","startX":10,"content":"A1"}]} gives width 40,
	 * height 30, gap 0 and one command with startX 10 and startY 0.
	 */
	static Barcode parseBarcode(JSONObject obj) {
		Barcode barcode = new Barcode();
		barcode.width = obj.optInt("width");
		barcode.height = obj.optInt("height");
		barcode.gap = obj.optInt("gap");
		barcode.offset = obj.optInt("offset");
		barcode.direction = obj.optInt("direction");
		barcode.printNum = obj.optInt("printNum");
		barcode.cmdList = new ArrayList<>();
		JSONArray array = obj.optJSONArray("cmds");

		for (int i = 0; array != null && i < array.length(); i++) {
			try {
				JSONObject cmdObj = array.getJSONObject(i);
				Barcode.BCmd cmd = new Barcode.BCmd();
				cmd.startX = cmdObj.optInt("startX");
				cmd.startY = cmdObj.optInt("startY");
				cmd.type = cmdObj.optString("type");
				cmd.fontType = cmdObj.optInt("fontType");
				cmd.barHeight = cmdObj.optInt("barHeight");
				cmd.barNarrow = cmdObj.optInt("barNarrow");
				cmd.barWidth = cmdObj.optInt("barWidth");
				cmd.content = cmdObj.optString("content");
				barcode.cmdList.add(cmd);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return barcode;
	}

	@JavascriptInterface
	public void openCamera(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					LogUtil.doutTrack("====开始跳转到拍照界面");
					try {
						JSONObject obj = new JSONObject(json);
						String onSuccess = obj.optString("onSuccess");
						LogUtil.doutTrack("====onSuccess=" + onSuccess);
						// The success index is stored in the GCamera singleton before capture
						// starts.
						GCamera.getCamera().setOnSucess(onSuccess);
						// The capture runs on the most recently listed BaseActivity rather than
						// mContext. With an empty list, get(-1) throws and the inner catch only
						// logs it.
						int size = BaseActivity.listA.size();
						Activity activity = BaseActivity.listA.get(size - 1);
						if (activity != null) {
							ChatUtil.takePhotoForCameraNew(activity);
						}
						LogUtil.doutTrack("====跳转到拍照界面");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Opens VideoRecorderActivity with the page's onSuccess index as "funcIndex".
	 */
	@JavascriptInterface
	public void openVideoRecorder(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject obj = new JSONObject(json);
						String onSuccess = obj.optString("onSuccess");
						Intent intent = new Intent(mContext, VideoRecorderActivity.class);
						intent.putExtra("funcIndex", onSuccess);
						mContext.startActivity(intent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Same as openVideoRecorder but for AudioRecoderActivity, with a fade transition applied to
	 * the hosting activity.
	 */
	@JavascriptInterface
	public void openAudioRecorder(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject obj = new JSONObject(json);
						String onSuccess = obj.optString("onSuccess");
						Intent intent = new Intent(mContext, AudioRecoderActivity.class);
						intent.putExtra("funcIndex", onSuccess);
						mContext.startActivity(intent);
						((Activity) mContext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Opens FunctionMapActivity with type 1 at the given coordinates; missing coordinates become
	 * NaN. The no-argument overload omits the coordinate extras.
	 */
	@JavascriptInterface
	public void openHuxianxuanchuanMap(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject obj = new JSONObject(json);
						LogUtil.doutTrack("====object" + json);
						double longitude = obj.optDouble("longitude");
						double latitude = obj.optDouble("latitude");
						Intent intent = new Intent(mContext, FunctionMapActivity.class);
						intent.putExtra("type", 1);
						intent.putExtra("latitude", latitude);
						intent.putExtra("longitude", longitude);
						mContext.startActivity(intent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	@JavascriptInterface
	public void openHuxianxuanchuanMap() { // 打开全部护线宣传点
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent(mContext, FunctionMapActivity.class);
					intent.putExtra("type", 1);
					mContext.startActivity(intent);
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Type 2 variant of the same map screen, with and without coordinates.
	 */
	@JavascriptInterface
	public void openWeihuziyuanMap(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject obj = new JSONObject(json);
						LogUtil.doutTrack("====object" + json);
						double longitude = obj.optDouble("longitude");
						double latitude = obj.optDouble("latitude");
						Intent intent = new Intent(mContext, FunctionMapActivity.class);
						intent.putExtra("type", 2);
						intent.putExtra("latitude", latitude);
						intent.putExtra("longitude", longitude);
						mContext.startActivity(intent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	@JavascriptInterface
	public void openWeihuziyuanMap() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent(mContext, FunctionMapActivity.class);
					intent.putExtra("type", 2);
					mContext.startActivity(intent);
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Type 3 variant of the same map screen; here the raw JSON is logged before parsing.
	 */
	@JavascriptInterface
	public void openWeizhidiancaijiMap(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					LogUtil.doutTrack("====object" + json);
					try {
						JSONObject obj = new JSONObject(json);
						double longitude = obj.optDouble("longitude");
						double latitude = obj.optDouble("latitude");
						Intent intent = new Intent(mContext, FunctionMapActivity.class);
						intent.putExtra("type", 3);
						intent.putExtra("latitude", latitude);
						intent.putExtra("longitude", longitude);
						mContext.startActivity(intent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	@JavascriptInterface
	public void openWeizhidiancaijiMap() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent(mContext, FunctionMapActivity.class);
					intent.putExtra("type", 3);
					mContext.startActivity(intent);
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Opens HiddenDangerActivity at the given coordinates; the overload below passes none.
	 */
	@JavascriptInterface
	public void openYinhuanMap(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject obj = new JSONObject(json);
						LogUtil.doutTrack("====object" + json);
						double longitude = obj.optDouble("longitude");
						double latitude = obj.optDouble("latitude");
						Intent intent = new Intent(mContext, HiddenDangerActivity.class);
						intent.putExtra("latitude", latitude);
						intent.putExtra("longitude", longitude);
						mContext.startActivity(intent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	@JavascriptInterface
	public void openYinhuanMap() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent(mContext, HiddenDangerActivity.class);
					mContext.startActivity(intent);
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Opens PatrolRecordActivity without arguments.
	 */
	@JavascriptInterface
	public void openXunxianjilu() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent(mContext, PatrolRecordActivity.class);
					mContext.startActivity(intent);
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Native-to-page call: passes params to the page function of the same name. Null params are
	 * ignored, and the call is posted to the UI thread so it can come from any thread. The other
	 * javascript: helpers below follow this pattern.
	 */
	public void openHuxianxuanchuanDetail(final JSONObject params) {
		if (params == null)
			return;
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					webview.loadUrl("javascript:openHuxianxuanchuanDetail(" + params + ")");
				}
			});
		} catch (Exception ex) {
		}
	}

	public void openWeihuziyuanDetail(final JSONObject params) {
		if (params == null)
			return;
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					webview.loadUrl("javascript:openWeihuziyuanDetail(" + params + ")");
				}
			});
		} catch (Exception ex) {
		}
	}

	public void openWeizhidiancaijiDetail(final JSONObject params) {
		if (params == null)
			return;
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					webview.loadUrl("javascript:openWeizhidiancaijiDetail(" + params + ")");
				}
			});
		} catch (Exception ex) {
		}
	}

	/**
	 * Opens AddCoordinateActivity without arguments.
	 */
	@JavascriptInterface
	public void newWeizhidiancaiji() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent(mContext, AddCoordinateActivity.class);
					mContext.startActivity(intent);
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Opens PatrolHistoryTraceActivity with the record "id" (0 when missing), FROM_WEB and the
	 * PatrolRecordActivity flag.
	 */
	@JavascriptInterface
	public void openXunxian(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject object = new JSONObject(json);
						int id = object.optInt("id");
						Intent intent = new Intent(mContext, PatrolHistoryTraceActivity.class);
						intent.putExtra("id", id);
						intent.putExtra(FROM_WEB, true);
						intent.putExtra("PatrolRecordActivity", true);
						mContext.startActivity(intent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Same screen, but the id goes under WAIQIN_ID and the PatrolRecordActivity flag is not set.
	 */
	@JavascriptInterface
	public void openWaiqin(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject object = new JSONObject(json);
						int id = object.optInt("id");
						Intent intent = new Intent(mContext, PatrolHistoryTraceActivity.class);
						intent.putExtra(FROM_WEB, true);
						intent.putExtra(WAIQIN_ID, id);
						mContext.startActivity(intent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Refuses with a toast while the app's curXunxianStatus is non-zero, or while any plan has
	 * status 1 or 2. For example, plan statuses [0, 3, 2] are stopped by the third plan. Otherwise
	 * it opens NewPatrolTaskActivity.
	 */
	@JavascriptInterface
	public void newXunxian() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					if (((App) mContext.getApplicationContext()).curXunxianStatus != 0) {
						ToastUtil.showToast("当前有未结束巡线");
						return;
					}
					for (Xunxianjihua xunxianjihua : ((App) mContext.getApplicationContext()).xunxianList) {
						if (xunxianjihua.status == 1 || xunxianjihua.status == 2) {
							ToastUtil.showToast("当前有未结束巡线");
							return;
						}
					}
					Intent intent = new Intent(mContext, NewPatrolTaskActivity.class);
					mContext.startActivity(intent);
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Requests a start through a local broadcast with needRemark true, but only when
	 * PatrolFragment.isWaiqin is false; otherwise it shows a toast.
	 */
	@JavascriptInterface
	public void kaishiwaiqin() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					if (!PatrolFragment.isWaiqin) {
						Intent intent = new Intent(PatrolFragment.QUEST_START_WAIQIN);
						intent.putExtra("needRemark", true);
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
					} else {
						ToastUtil.showToast("当前正在外勤中..");
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Mirror of kaishiwaiqin: broadcasts the finish request only while isWaiqin is true.
	 */
	@JavascriptInterface
	public void jieshuwaiqin() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					if (PatrolFragment.isWaiqin) {
						Intent intent = new Intent(PatrolFragment.QUEST_FINISH_WAIQIN);
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
					} else {
						ToastUtil.showToast("当前未开始外勤");
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Opens WaiqinRecordActivity without arguments.
	 */
	@JavascriptInterface
	public void openWaiqinjilu() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					Intent intent = new Intent(mContext, WaiqinRecordActivity.class);
					mContext.startActivity(intent);
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Opens the trace screen for the current record only while isWaiqin is true and the record's
	 * date string equals TimeUtil.getTodayFormat() exactly, so both must use the same format.
	 */
	@JavascriptInterface
	public void openWaiqinguiji() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					if (PatrolFragment.isWaiqin) {
						if (!TimeUtil.getTodayFormat().equals(PatrolFragment.waiqin.date)) {
							ToastUtil.showToast("外勤日期不合法");
						} else {
							Intent intent = new Intent(mContext, StartPatrolActivity.class);
							intent.putExtra("isWaiqin", true);
							intent.putExtra("Waiqin", PatrolFragment.waiqin);
							mContext.startActivity(intent);
						}
					} else {
						ToastUtil.showToast("当前未开始外勤");
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Opens SelectTaizhanActivity with the onSuccess index and a fade transition.
	 */
	@JavascriptInterface
	public void selectTaizhan(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject object = new JSONObject(json);
						String onSuccess = object.optString("onSuccess");
						Intent intent = new Intent(mContext, SelectTaizhanActivity.class);
						intent.putExtra("funcIndex", onSuccess);
						mContext.startActivity(intent);
						((Activity) mContext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	/**
	 * Sends the local broadcast straight from the bridge thread; LocalBroadcastManager delivers it
	 * on the main thread.
	 */
	@JavascriptInterface
	public void refreshXiazhan() {
		Intent intent = new Intent(PatrolFragment.REFRESH_XIAZHAN);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * Opens ShareActivity with title, content, url and display_list passed as plain strings;
	 * display_list is not parsed here.
	 */
	@JavascriptInterface
	public void share(final String json) {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject obj = new JSONObject(json);
						Intent intent = new Intent(mContext, ShareActivity.class);
						intent.putExtra("title", obj.optString("title"));
						intent.putExtra("content", obj.optString("content"));
						intent.putExtra("url", obj.optString("url"));
						intent.putExtra("display_list", obj.optString("display_list"));
						mContext.startActivity(intent);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
		} catch (Error ex) {
		}
	}

	@JavascriptInterface
	public void setUploadTrackSuccessTime(final String successTime) {
		// 上传本地轨迹结果
		LogUtil.doutTrack("==上传本地轨迹结果=" + successTime);
		// Drops uploaded points from the shared track list, assuming it is ordered by ascending
		// time. successTime is read with optLong, so a missing field gives 0.
		try {
			JSONObject object = new JSONObject(successTime);
			long successT = object.optLong("successTime");
			synchronized (TraceServiceImpl.nativeTrackList) {
				if (TraceServiceImpl.nativeTrackList == null || TraceServiceImpl.nativeTrackList.size() == 0) {
					return;
				}
				// 移除掉上传成功的轨迹
				int index = 0;
				// Scans from newest to oldest for the last point whose time is at most successT
				// and keeps only the points after it. For example times [100, 200, 300, 400] with
				// successT 250 stop at 200, so index is 2 and [300, 400] remain. When no point is
				// old enough, index stays 0 and all are kept.
				for (int i = TraceServiceImpl.nativeTrackList.size() - 1; i >= 0; i--) {
					if (TraceServiceImpl.nativeTrackList.get(i).time <= successT) {
						index = i + 1;
						break;
					}
				}
				// The kept tail is copied into a new list, because subList is only a view of the
				// old one.
				TraceServiceImpl.nativeTrackList = new ArrayList<>(TraceServiceImpl.nativeTrackList.subList(index, TraceServiceImpl.nativeTrackList.size()));
			}
		} catch (Exception ex) {
			LogUtil.doutTrack("==上传本地轨迹结果失败=" + successTime);
		}
	}

	/**
	 * No-argument page calls posted to the UI thread; openMobileConfigDoc and onKaishixunxian are
	 * called the same way.
	 */
	public void openMobileConfigDoc() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					webview.loadUrl("javascript:openMobileConfigDoc()");
				}
			});
		} catch (Exception ex) {
		}
	}

	public void onKaishixunxian() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					webview.loadUrl("javascript:onKaishixunxian()");
				}
			});
		} catch (Exception ex) {
		}
	}

	/**
	 * Calls the page's openHetongList (not openHetong) with params; null params are ignored.
	 */
	public void openHetong(final JSONObject params) {
		if (params == null)
			return;
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					webview.loadUrl("javascript:openHetongList(" + params + ")");
				}
			});
		} catch (Exception ex) {
		}
	}

	/**
	 * Calls the page's newTixingImpl with the task JSON; null is ignored.
	 */
	public void openTiXing(final JSONObject taskJson) {
		if (taskJson == null)
			return;
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					webview.loadUrl("javascript:newTixingImpl(" + taskJson + ")");
				}
			});
		} catch (Exception ex) {
		}
	}

	/**
	 * An empty title falls back to a fixed default text before BrowserActivity starts.
	 */
	private void startBrowserActivity(String url, String title) {
		Intent intent = new Intent(mContext, BrowserActivity.class);
		intent.putExtra("url", url);
		if (TextUtils.isEmpty(title)) {
			title = "全国企业信息查询";
		}
		intent.putExtra("title", title);
		mContext.startActivity(intent);
	}

	private void startBrowserActivity(String url) {
		Intent intent = new Intent(mContext, BrowserActivity.class);
		intent.putExtra("URL", url);
		mContext.startActivity(intent);
	}

	/**
	 * FileDownload builds the bean from url and fileName; FileActivity receives it as
	 * "DOWNLOAD_BEAN".
	 */
	private void startFileActivity(String url, String fileName) {
		Intent intent = new Intent(mContext, FileActivity.class);
		intent.putExtra("DOWNLOAD_BEAN", FileDownload.toDownloadBean(mContext, url, fileName));
		mContext.startActivity(intent);
	}

	/**
	 * The back key and the header back button both end up here. Native code never calls goBack;
	 * the page's onPressWebViewGoBack decides what back means.
	 */
	public void onPressWebViewGoBack() {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webview.loadUrl("javascript:onPressWebViewGoBack()");
			}
		});
	}

	/**
	 * Passes the notice JSON to the page's openNotice; null is ignored.
	 */
	public void openNotice(final JSONObject pushNoticeJson) {
		if (pushNoticeJson == null)
			return;
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					webview.loadUrl("javascript:openNotice(" + pushNoticeJson + ")");
				}
			});
		} catch (Exception ex) {
		}
	}

	/**
	 * Passes the record JSON to the page's openYinhuanDetail; null is ignored.
	 */
	public void openYinhuanDetail(final JSONObject wxjlJson) {
		if (wxjlJson == null)
			return;
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					webview.loadUrl("javascript:openYinhuanDetail(" + wxjlJson + ")");
				}
			});
		} catch (Exception ex) {
		}
	}

	/**
	 * The following no-argument helpers each call the page function of the same name on the UI
	 * thread.
	 */
	public void newYinhuan() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					webview.loadUrl("javascript:newYinhuan()");
				}
			});
		} catch (Exception ex) {
		}
	}

	public void onCreateXunxianMenu() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					webview.loadUrl("javascript:onCreateXunxianMenu()");
				}
			});
		} catch (Exception ex) {
		}
	}

	public void onClickPaizhaodianGenjin() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					webview.loadUrl("javascript:onClickPaizhaodianGenjin()");
				}
			});
		} catch (Exception ex) {
		}
	}

	public void onClickYinhuanGenjin() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					webview.loadUrl("javascript:onClickYinhuanGenjin()");
				}
			});
		} catch (Exception ex) {
		}
	}

	public void onCalcCurrentXunxianInfo() {
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					webview.loadUrl("javascript:onCalcCurrentXunxianInfo()");
				}
			});
		} catch (Exception ex) {
		}
	}

	/**
	 * The remaining JSON helpers skip null input and call the page function of the same name with
	 * the object inline.
	 */
	public void newDingshouqingkuang(final JSONObject xunxianJson) {
		if (xunxianJson == null)
			return;
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					webview.loadUrl("javascript:newDingshouqingkuang(" + xunxianJson + ")");
				}
			});
		} catch (Exception ex) {
		}
	}

	public void openXiazhanDetail(final JSONObject taizhanJson) {
		if (taizhanJson == null)
			return;
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					webview.loadUrl("javascript:openXiazhanDetail(" + taizhanJson + ")");
				}
			});
		} catch (Exception ex) {
		}
	}

	public void finishXiazhan(final JSONObject taizhanJson) {
		if (taizhanJson == null)
			return;
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					webview.loadUrl("javascript:finishXiazhan(" + taizhanJson + ")");
				}
			});
		} catch (Exception ex) {
		}
	}

	public void uploadTrack(final JSONObject obj) {
		if (obj == null)
			return;
		try {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					webview.loadUrl("javascript:uploadTrack(" + obj + ")");
				}
			});
		} catch (Exception ex) {
		}
	}

	/**
	 * Appends arbitrary script text after "javascript:"; null or empty text is ignored.
	 */
	public void runJSCode(final String jsCode) {
		try {
			if (TextUtils.isEmpty(jsCode))
				return;
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					webview.loadUrl("javascript:" + jsCode);
				}
			});
		} catch (Exception ex) {
		}
	}

	/**
	 * Skipped before init (null context), and while no list has been created since init.
	 */
	public void onReenterSystem() {
		if (mContext != null) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					if (webview != null && hasCreateList) {
						webview.loadUrl("javascript:onReenterSystem()");
					}
				}
			});
		}
	}

	/**
	 * Shows full screen without the refCount bookkeeping that showWebView does.
	 */
	public void show() {
		mMainHandler.sendEmptyMessage(SHOW_DIALOG);
	}

	/**
	 * Receives page updates and value requests from updatePage and getControlValues; it is called
	 * on the UI thread.
	 */
	public interface OnPageListener {
		public void updatePage(PageBean pageBean);

		public void getControlValues(String pageId, List<String> ids, String callbackFunc);
	}

	/**
	 * Receives titles and menus for controlIds other than "-1". changeCid also sends it ("0",
	 * "reload", "").
	 */
	public interface OnSetTitleListener {
		public void setPageTitle(String controlId, String title, String onClickPopupMenu);

		public void showPopupMenu(String controlId, List<ActionItem> actionList);
	}

	/**
	 * Receives setReturnValue values and setScanDesc texts.
	 */
	public interface onReturnValueListener {
		public void setReturnValue(String data);

		public void setScanDesc(String data);
	}

	/**
	 * Receives list creation, item updates, appends and deletions for controlIds other than the
	 * ones createList routes to its own dialog.
	 */
	public interface OnDataChangeListener {
		public void createList(WebBean bean, List<WebItemBean> list);

		public void updateListItem(String controlId, List<WebItemBean> list);

		public void addToDataList(WebBean bean, List<WebItemBean> list);

		public void deleteListItem(String controlId, String recordId);
	}

	/**
	 * Receives the home app list, the Jifang app list when set, and unread counts.
	 */
	public interface OnAppDataChangeListener {
		public void setAppList(AppBean appBean);

		public void setAppUnreadCount(String id, int unreadCount);
	}

	/**
	 * Receives only the Xianlu app list; setXianluAppList is its only caller in this class.
	 */
	public interface OnXianluAppDataChangeListener {
		public void setAppList(AppBean appBean);

		public void setAppUnreadCount(String id, int unreadCount);
	}

	/**
	 * Back goes to the page. The right button sends its tag, the index stored by setWebViewTitle
	 * or setPageTitle, which is null until one of them runs.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onPressWebViewGoBack();
			break;
		case R.id.right:
			String onClick = (String) v.getTag();
			doRunCallbackFunc(onClick);
			break;
		}
	}

	/**
	 * mOnMenuclick holds the onClickMenu index given by showPopupMenu for controlId "-1".
	 */
	@Override
	public void onItemClick(ActionItem item, int position) {
		doRunCallbackFunc(item.mOnMenuclick);
	}

	/**
	 * Null is ignored, but an empty string is still sent as funcIndex "".
	 */
	private void doRunCallbackFunc(String onClick) {
		if (onClick == null) {
			return;
		} else {
			JSONObject obj = new JSONObject();
			try {
				obj.put("funcIndex", onClick);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			runCallbackFunc(obj);
		}
	}

	/**
	 * Tears down in order. The timer is cancelled first so it cannot re-show the dialog. Then the
	 * dialog is dismissed, progress dialogs and location are released, and queued handler messages
	 * are dropped so no later SHOW_DIALOG or RELOAD touches the destroyed WebView. Finally the
	 * WebView is destroyed.
	 */
	public static void clear() { // 清空对象
		if (mBrowerWindow != null) {
			if (mBrowerWindow.timer != null) {
				mBrowerWindow.timer.cancel();
			}
			if (mBrowerWindow.dialog != null) {
				mBrowerWindow.dialog.dismiss();
			}
			ProgressDialog.clearAll();
			LocationUtil.destory();
			if (mBrowerWindow.mMainHandler != null) {
				mBrowerWindow.mMainHandler.removeCallbacksAndMessages(null);
			}
			if (mBrowerWindow.webview != null) {
				mBrowerWindow.webview.getSettings().setJavaScriptEnabled(false);
				mBrowerWindow.webview.removeAllViews();
				mBrowerWindow.webview.destroy();
			}
			// Only the data listener list is emptied explicitly; the other lists go away with the
			// discarded instance.
			if (mBrowerWindow.mListenerList != null) {
				mBrowerWindow.mListenerList.clear();
			}
			// Resetting both statics lets the next getInstance and init build a fresh window with
			// a new context.
			hasInit = false;
			mBrowerWindow = null;
		}
	}
}
