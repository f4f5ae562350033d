/*
 * Hosts one full-screen WebView inside a transparent dialog and bridges its page scripts to native
 * screens. getInstance hands out the shared instance, and init must run once before anything else;
 * it builds the dialog, configures the WebView and loads an entry URL built from the current user
 * and company. Page scripts call the methods exposed as "jsObj". Those calls arrive off the main
 * thread, so each one posts its work to the UI thread or to mMainHandler, parses a JSON string,
 * then starts an activity, shows a native dialog or notifies one of the listener lists. Native
 * code answers by loading "javascript:" URLs, and clear tears everything down.
 */
package com.zaldalio.gzk.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.zaldalio.gzk.AddCoordinateActivity;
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
import com.zaldalio.gzk.PatrolHistoryTraceActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.SelectTaizhanActivity;
import com.zaldalio.gzk.ShareActivity;
import com.zaldalio.gzk.SignActivity;
import com.zaldalio.gzk.VideoRecorderActivity;
import com.zaldalio.gzk.bean.ActionItem;
import com.zaldalio.gzk.bean.AppBean;
import com.zaldalio.gzk.bean.ChoiceBean;
import com.zaldalio.gzk.bean.ConfirmBean;
import com.zaldalio.gzk.bean.PageBean;
import com.zaldalio.gzk.bean.WebBean;
import com.zaldalio.gzk.bean.WebFilterBean;
import com.zaldalio.gzk.bean.WebFilterItemBean;
import com.zaldalio.gzk.bean.WebItemBean;
import com.zaldalio.gzk.bean.WebSortBean;
import com.zaldalio.gzk.capture.CaptureActivity;
import com.zaldalio.gzk.capture.PageActivity;
import com.zaldalio.gzk.customer.CustomerDetailActivity;
import com.zaldalio.gzk.customer.CustomerFullMapActivity;
import com.zaldalio.gzk.customer.CustomerListActivity;
import com.zaldalio.gzk.customer.NearCustomerActivity;
import com.zaldalio.gzk.customer.NearUserActivity;
import com.zaldalio.gzk.customer.bean.CustomerBean;
import com.zaldalio.gzk.db.AppDao;
import com.zaldalio.gzk.download.FileDownload;
import com.zaldalio.gzk.global.GCamera;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.pb.bean.LoginCompanyUserInfo;
import com.zaldalio.gzk.printer.Barcode;
import com.zaldalio.gzk.printer.PInterface;
import com.zaldalio.gzk.util.ChatUtil;
import com.zaldalio.gzk.util.LocationUtil;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.StringUtil;
import com.zaldalio.gzk.util.SystemUtility;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.ProgressView;
import com.zaldalio.gzk.widget.TitlePopup;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint warning is suppressed because initData turns JavaScript on, and the page needs it to
 * reach the jsObj bridge and the javascript: callbacks.
 */
@SuppressLint("SetJavaScriptEnabled")
public class XunxianBrowserWindow implements View.OnClickListener, TitlePopup.OnItemOnClickListener
{
	/**
	 * Message codes handled by mMainHandler. showLoading, hideLoading, showWebView, hideWebView,
	 * show, reloadUrlInMain and createList post them so the dialog and WebView work runs on the
	 * main looper.
	 */
	public static final int SHOW_PROGRESS_DIALOG = 1;
	public static final int HIDE_PROGRESS_DIALOG = 2;
	public static final int SHOW_DIALOG = 3;
	public static final int CANCEL_DIALOG = 4;
	public static final int RELOAD = 5;
	/**
	 * Intent extra key that openXunxian sets to true when it starts the trace screen from the
	 * page.
	 */
	public static final String FROM_WEB = "from_web";
	/**
	 * The shared instance. clear sets it back to null, so the next getInstance builds a fresh one
	 * that needs init again.
	 */
	private static XunxianBrowserWindow mBrowerWindow;
	/**
	 * Must be an Activity: almost every method casts it to Activity to call runOnUiThread,
	 * startActivityForResult or overridePendingTransition.
	 */
	private Context mContext;
	/**
	 * Full-screen dialog that holds mContentView. It is built in onCreate and afterwards only
	 * shown or cancelled through mMainHandler messages.
	 */
	private Dialog dialog;
	private View mContentView;
	private WebView webview;
	private ProgressView mProgressView;
	private ImageView mRightView;
	/**
	 * Drop-down menu anchored to mRightView. showPopupMenu refills it when controlId is "-1", and
	 * its item clicks come back to onItemClick.
	 */
	private TitlePopup titlePopup;
	
	/**
	 * The four lists below are filled and emptied by the add/remove pairs. Each bridge call that
	 * targets a native list, title, return value or page walks the matching list on the UI thread,
	 * in the order the listeners were added.
	 */
	private List<OnDataChangeListener> mListenerList = new ArrayList<OnDataChangeListener>();
	private List<OnSetTitleListener> mSetTitleListeners = new ArrayList<OnSetTitleListener>();
	private List<onReturnValueListener> mReturnValueListenerList = new ArrayList<onReturnValueListener>();
	private List<OnPageListener> mPageListnerList = new ArrayList<OnPageListener>();
	/**
	 * True between showWebView and hideWebView. It guards BaseWindow.refCount, so each show/hide
	 * cycle moves the count up by one and back down by one, however often the page calls either
	 * method.
	 */
	public boolean hasShowDialog = false;
	private WebViewClient client;
	private WebChromeClient chromeClient;
	private TextView mTitleView;
	private OnAppDataChangeListener onAppDataChangeListener;
	/**
	 * Set by the first createList call and never cleared here. onReenterSystem notifies the page
	 * only once it is true.
	 */
	private boolean hasCreateList = false;
	/**
	 * True after any page finishes loading. initData and reloadUrl set it to false when they skip
	 * loading because there is no network.
	 */
	public boolean hasLoadUrl = false;
	/**
	 * Private, so getInstance is the only way to get the object. The constructor loads nothing;
	 * init does the real setup.
	 */
	private XunxianBrowserWindow()
	{
		
	}
	
	/**
	 * Lazily creates the shared instance. Callers must follow with init before using other
	 * methods, because those read mContext, dialog and webview, which init fills.
	 */
	public static XunxianBrowserWindow getInstance()
	{
		if(mBrowerWindow == null)
		{
			mBrowerWindow = new XunxianBrowserWindow();
		}
		return mBrowerWindow;
	}
	
	/**
	 * Static, so the flag survives until clear resets it. While it is true, later init calls are
	 * ignored, even with a different context.
	 */
	private static boolean hasInit;
	
	/**
	 * Runs onCreate (dialog, WebView, first load), prepares the ProgressDialog singleton for this
	 * context and builds the title popup, all once per instance. The context given here is kept
	 * for the object's whole life.
	 */
	public synchronized void init(Context context)
	{
		if(!hasInit)
		{
			mContext = context;
			onCreate();
			ProgressDialog.getInstance(mContext);
			titlePopup = new TitlePopup(context, LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			titlePopup.setItemOnClickListener(this);
			hasInit = true;
		}
	}
	
	/**
	 * A single slot rather than a list: a new listener replaces the old one. While it is null,
	 * setAppList stores the app list itself and setAppUnreadCount does nothing.
	 */
	public void setOnAppDataChangeListener(OnAppDataChangeListener listener)
	{
		this.onAppDataChangeListener = listener;
	}
	
	/**
	 * Listeners added here receive the values from setReturnValue and setScanDesc.
	 */
	public void addReturnValueListener(onReturnValueListener listener)
	{
		mReturnValueListenerList.add(listener);
	}
	
	public void removeReturnValueListener(onReturnValueListener listener)
	{
		mReturnValueListenerList.remove(listener);
	}
	/**
	 * Receives createList, addDataToList, updateListItem and deleteListItem calls for lists this
	 * window does not show itself.
	 */
	public void addDataChangeListener(OnDataChangeListener listener)
	{
		mListenerList.add(listener);
	}
	
	public void removeDataChangedListener(OnDataChangeListener listener)
	{
		mListenerList.remove(listener);
	}
	
	/**
	 * Receives title and popup-menu requests whose controlId is not "-1", and also the reload
	 * signal that changeCid sends.
	 */
	public void addSetTitleListener(OnSetTitleListener listener)
	{
		mSetTitleListeners.add(listener);
	}
	
	public void removeSetTitleListener(OnSetTitleListener listener)
	{
		mSetTitleListeners.remove(listener);
	}
	
	
	/**
	 * Receives updatePage and getControlValues requests for native pages opened through openPage.
	 */
	public void addPageListener(OnPageListener listener)
	{
		mPageListnerList.add(listener);
	}
	
	public void removePageListener(OnPageListener listener)
	{
		mPageListnerList.remove(listener);
	}
	
	/**
	 * Inflates activity_browser into a new dialog, finds the WebView and progress bar, wires the
	 * header and WebView, and makes the window fill the screen. It also routes the back key to the
	 * page.
	 */
	private void onCreate()
	{
		LogUtil.dout("Start XunxianBrowserWindow OnCreate");
		dialog = new Dialog(mContext, R.style.Dialog_Transparent);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContentView = inflater.inflate(R.layout.activity_browser, null);
		dialog.setContentView(mContentView);
		webview = (WebView) mContentView.findViewById(R.id.webview);
		mProgressView = (ProgressView)mContentView.findViewById(R.id.progress_bar);
		initHead();
        // initData needs webview and mProgressView, which are found above. It also starts the
        // first page load.
        initData();
		// Gravity TOP|LEFT with x and y at 0 and MATCH_PARENT width and height make the dialog
		// cover the whole screen. Window animations set to 0 make it appear and vanish without a
		// transition.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		dialog.getWindow().setWindowAnimations(0);
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.x = 0;
		lp.y = 0;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(lp);
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard attach to text fields inside the
		// WebView.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// Only the key-down half of a back press reaches the page through onPressWebViewGoBack.
		// Returning true keeps the dialog from cancelling itself, so the page script decides
		// whether to go back or call hideWebView. Other keys return false and keep their default
		// handling.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
			{
				if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) 
				{
					onPressWebViewGoBack();
					return true;
				}
				return false;
			}
		});
		LogUtil.dout("After Start XunxianBrowserWindow OnCreate");
		// Showing and then hiding at once makes the dialog build its window now while it stays
		// invisible until SHOW_DIALOG arrives.
		dialog.show();
		dialog.hide();
	}
	
	/**
	 * Sets the default caption and the add icon. The icon and the back button both report to
	 * onClick, which tells them apart by view id.
	 */
	private void initHead() {
		mTitleView = (TextView)mContentView.findViewById(R.id.title);
		mTitleView.setText("事项");
		mRightView = (ImageView)mContentView.findViewById(R.id.right);
		mRightView.setImageResource(R.drawable.add_normal);
		mRightView.setOnClickListener(this);
		mContentView.findViewById(R.id.back).setOnClickListener(this);
	}

	/**
	 * Turns on JavaScript, UTF-8 text, web database and DOM storage, an app cache and file access.
	 * It then installs the jsObj bridge and both clients, and loads the URL from getUrl(-1) when
	 * online.
	 */
	private void initData()
	{
		webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDefaultTextEncodingName("utf-8");
        webview.getSettings().setDatabaseEnabled(true);
        // Web databases are kept in the app-private "databases" directory.
        String dir = mContext.getDir("databases", Context.MODE_PRIVATE).getPath();
        webview.getSettings().setDatabasePath(dir);
        webview.getSettings().setDomStorageEnabled(true);
        // 1024*1024*8 = 8,388,608 bytes, an 8 MiB app cache placed in the application's cache
        // directory.
        webview.getSettings().setAppCacheMaxSize(1024*1024*8);
        String appCachePath = mContext.getApplicationContext().getCacheDir().getAbsolutePath();
        webview.getSettings().setAppCachePath(appCachePath);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setAppCacheEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The cache mode is chosen once, when the window is created. Offline, cached pages are
        // served and the network is used only when nothing is cached. Online, normal HTTP caching
        // applies.
        if(!SystemUtility.isNetWorking(mContext.getApplicationContext())) {
            webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        // Every @JavascriptInterface method of this object becomes callable from page scripts as
        // jsObj.name(...). Public methods without the annotation stay out of the page's reach.
        webview.addJavascriptInterface(this, "jsObj");
        client = new WebViewClient()
        {
        	// http and https links to a host other than mUrl's open in BrowserActivity and are
        	// kept out of this WebView. Links on the same host, other schemes, and any link seen
        	// while mUrl is null load here. Example: with mUrl on host A, a link to host A in any
        	// letter case stays, and a link to host B leaves.
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url)
        	{
        		LogUtil.dout("XunxianBrowserWindow  shouldOverrideUrlLoading" + BrowserWindow.stripQuery(url));
        		LogUtil.doutOA("[JAVA]XunxianBrowserWindow  shouldOverrideUrlLoading "+BrowserWindow.stripQuery(url));
        		String scheme = Uri.parse(url).getScheme();
        		if(("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
        				&& mUrl != null && !isOAHost(url)) {
        			startBrowserActivity(url);
        			return true;
        		}
        		return false;
        	}
        	
        	@Override
        	public void onLoadResource(WebView view, String url)
        	{
        		LogUtil.dout("XunxianBrowserWindow  onLoadResource");
        		LogUtil.doutOA("[JAVA]XunxianBrowserWindow  onLoadResource "+BrowserWindow.stripQuery(url));
        		super.onLoadResource(view, url);
        	}
        	
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon)
        	{
        		LogUtil.dout("XunxianBrowserWindow  onPageStarted");
        		LogUtil.doutOA("[JAVA]XunxianBrowserWindow  onPageStarted "+BrowserWindow.stripQuery(url));
        		super.onPageStarted(view, url, favicon);
        	}
        	
        	// Records that a page has finished loading at least once.
        	@Override
        	public void onPageFinished(WebView view, String url)
        	{
        		LogUtil.dout("XunxianBrowserWindow  onPageFinished");
        		LogUtil.doutOA("[JAVA]XunxianBrowserWindow  onPageFinished "+BrowserWindow.stripQuery(url));
        		hasLoadUrl = true;
        		super.onPageFinished(view, url);
        	}
        	
        	// Any certificate error cancels that load; it never proceeds.
        	@Override
        	public void onReceivedSslError(WebView view, SslErrorHandler handler,
        			SslError error)
        	{
        		handler.cancel();
        	}
        };
        chromeClient = new WebChromeClient()
        {
        	// Shows the bar for any value below 100 and hides it once both the reported and the
        	// stored progress reach 100. Example: 40 shows the bar at 40. 100 sets 100,
        	// getProgress() then reads 100, and the bar goes away.
        	@Override
        	public void onProgressChanged(WebView view, int newProgress)
        	{
        		super.onProgressChanged(view, newProgress);
        		
        		if(newProgress != 100) {
        			mProgressView.setVisibility(View.VISIBLE);
        		}
        		mProgressView.setProgress(newProgress);
        		if(newProgress >= 100 && mProgressView.getProgress() >= 100) {
        			mProgressView.setVisibility(View.GONE);
        		}
        	}
        	// Grants twice what the page estimates it needs. Example: an estimate of 500,000 bytes
        	// gives a quota of 1,000,000.
        	@Override
        	public void onExceededDatabaseQuota(String url,
        			String databaseIdentifier, long currentQuota,
        			long estimatedSize, long totalUsedQuota,
        			WebStorage.QuotaUpdater quotaUpdater)
        	{
        		quotaUpdater.updateQuota(estimatedSize * 2);
        	}
        	// Page alerts become toasts instead of a modal dialog. Cancelling the result lets the
        	// script continue, and returning true suppresses the default alert dialog.
        	@Override
        	public boolean onJsAlert(WebView view, String url, String message,
        			JsResult result)
        	{
        		if(message != null) 
        		{
        			ToastUtil.showToast(message);
        		}
        		result.cancel();
        		return true;
        	}
        	
        	@Override
        	public boolean onJsConfirm(WebView view, String url, String message,
        			JsResult result)
        	{
        		return super.onJsConfirm(view, url, message, result);
        	}
        	
        	// Only one pick may be pending. While mUploadMessage is non-null, new requests are
        	// dropped, so the code that handles request code 0 must set it back to null.
        	// acceptType is ignored and any file type is offered.
        	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
        	{
        		if(mUploadMessage != null) {
        			return;
        		}
        		mUploadMessage = uploadMsg;
        		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        		i.addCategory(Intent.CATEGORY_OPENABLE);
        		i.setType("*/*");
        		((Activity)mContext).startActivityForResult(Intent.createChooser(i, "文件选择"),0);
        	}
        	
        	// The one- and three-argument forms forward to the two-argument one. The capture
        	// argument is dropped.
        	public void openFileChooser(ValueCallback<Uri> uploadMsg)
        	{
        		openFileChooser(uploadMsg, "");
        	}
        	
        	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
        	{
        		openFileChooser(uploadMsg, acceptType);
        	}
        };
        webview.setWebViewClient(client);
        webview.setWebChromeClient(chromeClient);
        // mUrl becomes the entry URL with sign-in parameters. Offline the first load is skipped
        // and hasLoadUrl stays false, so reloadUrl can try again later.
        mUrl = getUrl(-1);
        if(mUrl != null) {
        	if(SystemUtility.isNetWorking(mContext)) {
        		LogUtil.doutOA("[JAVA]XunxianBrowserWindow  loadUrl");
        		webview.loadUrl(mUrl);
        	} else {
        		hasLoadUrl = false;
        	}
        }
        webview.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Posts RELOAD so that reloadUrl runs on the main looper when the caller is on another thread.
	 */
	public void reloadUrlInMain() {
		mMainHandler.sendEmptyMessage(RELOAD);
	}
	
	/**
	 * Loads the current mUrl again. After changeCid this moves the page to the new company.
	 * Offline it loads nothing and clears hasLoadUrl; when mUrl is null it does nothing.
	 */
	public void reloadUrl() {
		if(mUrl != null) {
        	if(SystemUtility.isNetWorking(mContext)) {
        		LogUtil.doutOA("[JAVA]XunxianBrowserWindow  reloadUrl");
        		webview.loadUrl(mUrl);
        	} else {
        		hasLoadUrl = false;
        	}
        }
	}
	
	/**
	 * Entry URL with the sign-in query. It is also the reference host that isOAHost compares links
	 * against.
	 */
	private String mUrl;
	
	/**
	 * Compares hosts without regard to letter case. It returns false when either URL is null or
	 * mUrl has no host, and shouldOverrideUrlLoading then treats the link as outside.
	 */
	private boolean isOAHost(String url) {
		if(mUrl == null || url == null) {
			return false;
		}
		String host = Uri.parse(mUrl).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
	}
	
	/**
	 * 
	 * @param cid 为-1表示使用当前公司，无需切换公司
	 */
	private String getUrl(int cid) {
		// Builds oaUrl +
		// "?user=<enc>&password=<enc>&cid=<cid>&versionCode=<n>&machine=android&companyList=<enc
		// JSON>&time=<ms>&language=<code>". With -1 it uses the current company and its address.
		// Otherwise it uses that cid's address, and shows a toast and returns null when none
		// exists.
		String username = GInfo.getInstance().username;
		String oaUrl;
		if(cid == -1) {
			cid = GInfo.getInstance().getCid(mContext);
			oaUrl = GInfo.getInstance().getOAUrl(mContext);
		} else {
			oaUrl = GInfo.getInstance().getOAUrl(cid);
			if(oaUrl == null) {
				ToastUtil.showToast("无法切换该公司");
				return null;
			}
		}
		String password = GInfo.getInstance().password;
		List<LoginCompanyUserInfo> companyList;
		// companyList is a JSON array such as [{"cid":3,"short_name":"X"}], URL-encoded as a
		// whole. Entries that fail to serialize are skipped, and without a company list the
		// parameter is left empty.
		JSONArray jsonlist = new JSONArray();
		String companyArray = "";
		if((companyList=GInfo.getInstance().getCompanyList())!=null)
		{
			for(LoginCompanyUserInfo companyInfo : companyList)
			{
				try {
					JSONObject json = new JSONObject();
					json.put("cid", companyInfo.m_cid);
					json.put("short_name", companyInfo.m_short_name);
					jsonlist.put(json);
				} catch (Exception e) {
				}
			}
			
			try {
				companyArray = URLEncoder.encode(jsonlist.toString(), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				
			}
		}
		// Username and password go through Uri.encode, so characters such as & or = inside them
		// cannot split the query.
		String param = "user="+Uri.encode(username)+"&password="+Uri.encode(password)+"&cid="+cid
		+"&versionCode="+SystemUtility.getVersionCode(mContext)+"&machine=android"
		+"&companyList="+companyArray;
        // The millisecond time makes each built URL unique. The language comes from the device
        // setting through SystemUtility.
        String retString = oaUrl+"?"+param+"&time="+System.currentTimeMillis()+"&language="+SystemUtility.getLanguage();
        // Records the chosen address and cid globally as the current ones, before the URL has been
        // loaded.
        GInfo.getInstance().setOAUrl(oaUrl);
        GInfo.getInstance().currentOACid = cid;
		return retString;
	}
	
	/**
	 * Calls the page function runCallbackFunc with the object as a JavaScript literal. Example:
	 * {"funcIndex":"7"} becomes javascript:runCallbackFunc({"funcIndex":"7"}). It runs on the UI
	 * thread because WebView calls must, and a null object is ignored.
	 */
	public void runCallbackFunc(final JSONObject object) {
		if(object == null) {
			return;
		}
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					webview.loadUrl("javascript:runCallbackFunc("+String.valueOf(object)+")");
				}
			});
		} catch (Exception e) {
		}
	}
		
	
	/**
	 * Builds a WebBean and its items from the page's JSON on the UI thread. A controlId other than
	 * "0" on a page that is not a search result opens a new BrowserListDialog and cancels this
	 * dialog 200 ms later. "0" or a search result page goes to the data listeners instead.
	 */
	@JavascriptInterface
	public void createList(final String jsonString) {
		LogUtil.dout("start XunxianBrowserWindow createList");
		LogUtil.doutTrack("start XunxianBrowserWindow createList");
		// Set before the UI work is posted, so onReenterSystem sees it even if the runnable has
		// not run yet.
		hasCreateList = true;
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				LogUtil.dout("start XunxianBrowserWindow createList ui");
				LogUtil.doutTrack("开始解析对象="+jsonString);
				WebBean bean = new WebBean();
				List<WebItemBean> dataList = new ArrayList<WebItemBean>();
				JSONObject object = null;
				try {
					object = new JSONObject(jsonString);
				} catch (JSONException e) {
					e.printStackTrace();
					LogUtil.doutTrack("解析传递过来JSON对象出错="+e.getMessage());
				}
				// The opt getters return defaults for missing keys: false, "" or 0. A missing
				// controlId therefore reads as "", which is not "0" and takes the list-dialog
				// branch.
				bean.isParentNative = object.optBoolean("isParentNative");
				bean.controlId = object.optString("controlId");
				bean.title = object.optString("title");
				bean.removeOldData = object.optBoolean("removeOldData");
				bean.hasMoreData = object.optBoolean("hasMoreData");
				bean.onClickItem = object.optString("onClickItem");
				bean.showIcon = object.optBoolean("showIcon");
				bean.onLoadMoreData = object.optString("onLoadMoreData");
				bean.onRefreshData = object.optString("onRefreshData");
				bean.onClickPopupMenu = object.optString("onClickPopupMenu");
				bean.listType = object.optString("listType");
				bean.onClose = object.optString("onClose");
				bean.onSearchText = object.optString("onSearchText");
				bean.searchPageControlId = object.optString("searchPageControlId");
				bean.isSearchResultPage = object.optBoolean("isSearchResultPage");
				bean.searchPlaceholder = object.optString("searchPlaceholder");
				bean.maxDetailLineCount = object.optInt("maxDetailLineCount");
				
				JSONArray dataListArray = object.optJSONArray("dataList");
				if(dataListArray != null) {
					// Each item is parsed on its own, so an entry that fails only drops itself and
					// the rest still reach the list.
					for(int i = 0; i < dataListArray.length(); i++) {
						try {
							JSONObject itemObject = dataListArray.getJSONObject(i);
							String recordId = itemObject.optString("recordId");
							String iconId = itemObject.optString("iconUid");
							String iconUrl = itemObject.optString("iconUrl");
							String leftData = itemObject.optString("leftData");
							String detailData = itemObject.optString("detailData");
							String rightData = itemObject.optString("rightData");
							int unreadCount = itemObject.optInt("unreadCount");
							String leftFontWeight, leftColor;
							// This code reads each style result as a pair, with index 0 as font
							// weight and index 1 as colour, for the left, right and detail texts.
							String[] leftStyleArray = StringUtil.getStyle(itemObject.optString("leftStyle"));
							leftFontWeight = leftStyleArray[0];
							leftColor = leftStyleArray[1];
							
							String rightFontWeight, rightColor, detailFontWeight, detailColor;
							String[] rightStyleArray = StringUtil.getStyle(itemObject.optString("rightStyle"));
							rightFontWeight = rightStyleArray[0];
							rightColor = rightStyleArray[1];
							
							String[] detailStyleArray = StringUtil.getStyle(itemObject.optString("detailStyle"));
							detailFontWeight = detailStyleArray[0];
							detailColor = detailStyleArray[1];
							
							WebItemBean item = new WebItemBean();
							item.recordId = recordId;
							item.leftData = leftData;
							item.detailData = detailData;
							item.rightData = rightData;
							item.iconId = "" + iconId;
							item.iconUrl = iconUrl;
							item.unreadCount = unreadCount;
							item.leftFontWeight = leftFontWeight;
							item.leftColor = leftColor;
							item.rightFontWeight = rightFontWeight;
							item.rightColor = rightColor;
							item.detailFontWeight = detailFontWeight;
							item.detailColor = detailColor;
							dataList.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
							LogUtil.doutTrack("解析JSON对象dataList字段数组出错="+e.getMessage());
						}
					}
				}
				// sortData is optional. When present, its "list" fills sortList in order and
				// "onSort" names the page callback. Any error leaves bean.sortBean unset.
				JSONObject obj = object.optJSONObject("sortData");
				if(obj != null) {
					try {
						WebSortBean sortBean = new WebSortBean();
						sortBean.onSort = obj.optString("onSort");
						JSONArray array = obj.optJSONArray("list");
						if(array != null) {
							sortBean.sortList = new ArrayList<String>();
							for(int i = 0; i < array.length(); i ++) {
								sortBean.sortList.add(array.getString(i));
							}
						}
						bean.sortBean = sortBean;
					} catch (Exception e) {
						LogUtil.doutTrack("排序出错="+e.getMessage());
					}
				}
				
				// filterData is optional. Each filterList entry gives text, type and an optional
				// valueList. An error anywhere leaves bean.filterBean unset and throws away the
				// entries already built.
				JSONObject filterObject = object.optJSONObject("filterData");
				if(filterObject != null) {
					try {
						WebFilterBean filterBean = new WebFilterBean();
						filterBean.onFilter = filterObject.optString("onFilter");
						JSONArray array = filterObject.optJSONArray("filterList");
						if(array != null) {
							filterBean.listBean = new ArrayList<WebFilterItemBean>();
							
							for(int i = 0; i < array.length(); i++) {
								WebFilterItemBean itemBean = new WebFilterItemBean();
								JSONObject item = array.optJSONObject(i);
								itemBean.text = item.optString("text");
								itemBean.type = item.optString("type");
								JSONArray subArray = item.optJSONArray("valueList");
								if(subArray != null) {
									itemBean.valueList = new ArrayList<String>();
									for(int j = 0; j < subArray.length(); j++) {
										itemBean.valueList.add(subArray.getString(j));
									}
								}
								filterBean.listBean.add(itemBean);
							}
						}
						bean.filterBean = filterBean;
					} catch (Exception e) {
						LogUtil.doutTrack("过滤出错="+e.getMessage());
					}
				}
				
				// isParentNative is passed negated as the second argument of show, together with
				// the bean holding the items.
				if(bean.controlId != null && !bean.controlId.equals("0") && !bean.isSearchResultPage) {
					bean.webList = dataList;
					new BrowserListDialog(mContext).show(bean, !bean.isParentNative);
					mMainHandler.sendEmptyMessageDelayed(CANCEL_DIALOG, 200);
				} else {
					for (OnDataChangeListener onDataChangeListener : mListenerList)
					{
						onDataChangeListener.createList(bean, dataList);
					}
				}
				LogUtil.dout("after start XunxianBrowserWindow createList ui");
				LogUtil.doutTrack("after start XunxianBrowserWindow createList ui");
			}
		});
		LogUtil.dout("after XunxianBrowserWindow createList");
		LogUtil.doutTrack("after XunxianBrowserWindow createList");
	}
	
	/**
	 * Parses the same item fields as createList and gives the controlId and items to every data
	 * listener's updateListItem. No dialog is opened here, and items that fail to parse are
	 * skipped.
	 */
	@JavascriptInterface
	public void updateListItem(final String jsonString) {
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				JSONObject object = null;
				try {
					object = new JSONObject(jsonString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String controlId = object.optString("controlId");
				List<WebItemBean> dataList = new ArrayList<WebItemBean>();
				JSONArray dataListArray = object.optJSONArray("dataList");
				if(dataListArray != null) {
					for(int i = 0; i < dataListArray.length(); i++) {
						try {
							JSONObject itemObject = dataListArray.getJSONObject(i);
							String recordId = itemObject.optString("recordId");
							String iconId = itemObject.optString("iconUid");
							String iconUrl = itemObject.optString("iconUrl");
							String leftData = itemObject.optString("leftData");
							String detailData = itemObject.optString("detailData");
							String rightData = itemObject.optString("rightData");
							int unreadCount = itemObject.optInt("unreadCount");
							String leftFontWeight, leftColor;
							String[] leftStyleArray = StringUtil.getStyle(itemObject.optString("leftStyle"));
							leftFontWeight = leftStyleArray[0];
							leftColor = leftStyleArray[1];
							
							String rightFontWeight, rightColor, detailFontWeight, detailColor;
							String[] rightStyleArray = StringUtil.getStyle(itemObject.optString("rightStyle"));
							rightFontWeight = rightStyleArray[0];
							rightColor = rightStyleArray[1];
							
							String[] detailStyleArray = StringUtil.getStyle(itemObject.optString("detailStyle"));
							detailFontWeight = detailStyleArray[0];
							detailColor = detailStyleArray[1];
							
							WebItemBean item = new WebItemBean();
							item.recordId = recordId;
							item.leftData = leftData;
							item.detailData = detailData;
							item.rightData = rightData;
							item.iconId = "" + iconId;
							item.iconUrl = iconUrl;
							item.unreadCount = unreadCount;
							item.leftFontWeight = leftFontWeight;
							item.leftColor = leftColor;
							item.rightFontWeight = rightFontWeight;
							item.rightColor = rightColor;
							item.detailFontWeight = detailFontWeight;
							item.detailColor = detailColor;
							dataList.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				for (OnDataChangeListener onDataChangeListener : mListenerList)
				{
					onDataChangeListener.updateListItem(controlId, dataList);
				}
			
			}
		});
	}
	
	/**
	 * Brings the dialog up. The first call of a show cycle closes the chat activity through
	 * BaseWindow and increments BaseWindow.refCount. Repeated calls only post SHOW_DIALOG again.
	 */
	@JavascriptInterface
	public void showWebView() {
		if(!hasShowDialog) {
			BaseWindow.finishChatActivity(mContext);
			BaseWindow.refCount.incrementAndGet();
			hasShowDialog = true;
		}
		mMainHandler.sendEmptyMessage(SHOW_DIALOG);
	}
	
	/**
	 * Reads only controlId, the paging flags and the three callback names plus the items, then
	 * gives them to addToDataList of every data listener. Unlike createList, iconId is copied as
	 * is.
	 */
	@JavascriptInterface
	public void addDataToList(final String jsonString) {
		LogUtil.dout("start XunxianBrowserWindow addDataToList");
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				LogUtil.dout("start XunxianBrowserWindow addDataToList ui");
				WebBean bean = new WebBean();
				List<WebItemBean> dataList = new ArrayList<WebItemBean>();
				JSONObject object = null;
				try {
					object = new JSONObject(jsonString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				bean.controlId = object.optString("controlId");
				bean.removeOldData = object.optBoolean("removeOldData");
				bean.hasMoreData = object.optBoolean("hasMoreData");
				bean.onClickItem = object.optString("onClickItem");
				bean.onLoadMoreData = object.optString("onLoadMoreData");
				bean.onRefreshData = object.optString("onRefreshData");
				JSONArray dataListArray = object.optJSONArray("dataList");
				if(dataListArray != null) {
					for(int i = 0; i < dataListArray.length(); i++) {
						try {
							JSONObject itemObject = dataListArray.getJSONObject(i);
							String recordId = itemObject.optString("recordId");
							String iconId = itemObject.optString("iconUid");
							String iconUrl = itemObject.optString("iconUrl");
							String leftData = itemObject.optString("leftData");
							String detailData = itemObject.optString("detailData");
							String rightData = itemObject.optString("rightData");
							int unreadCount = itemObject.optInt("unreadCount");
							String leftFontWeight, leftColor;
							String[] leftStyleArray = StringUtil.getStyle(itemObject.optString("leftStyle"));
							leftFontWeight = leftStyleArray[0];
							leftColor = leftStyleArray[1];
							
							String rightFontWeight, rightColor, detailFontWeight, detailColor;
							String[] rightStyleArray = StringUtil.getStyle(itemObject.optString("rightStyle"));
							rightFontWeight = rightStyleArray[0];
							rightColor = rightStyleArray[1];
							
							String[] detailStyleArray = StringUtil.getStyle(itemObject.optString("detailStyle"));
							detailFontWeight = detailStyleArray[0];
							detailColor = detailStyleArray[1];
							
							WebItemBean item = new WebItemBean();
							item.recordId = recordId;
							item.leftData = leftData;
							item.detailData = detailData;
							item.rightData = rightData;
							item.iconId = iconId;
							item.iconUrl = iconUrl;
							item.unreadCount = unreadCount;
							item.leftFontWeight = leftFontWeight;
							item.leftColor = leftColor;
							item.rightFontWeight = rightFontWeight;
							item.rightColor = rightColor;
							item.detailFontWeight = detailFontWeight;
							item.detailColor = detailColor;
							dataList.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				for (OnDataChangeListener onDataChangeListener : mListenerList)
				{
					onDataChangeListener.addToDataList(bean, dataList);
				}
				LogUtil.dout("after start XunxianBrowserWindow addDataToList ui");
			}
		});
		LogUtil.dout("after start XunxianBrowserWindow addDataToList");
	}
	
	/**
	 * Shows the shared progress dialog with the page's message. When the user cancels it, the
	 * onCancel name goes back to the page as funcIndex through runCallbackFunc.
	 */
	private void showProgressDialog(final String jsonString) {
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				JSONObject object = null;
				try {
					object = new JSONObject(jsonString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String message = object.optString("message");
				final String onCancel = object.optString("onCancel");
				ProgressDialog.getInstance(mContext).show(message, new BaseWindow.OnCancelListener()
				{
					@Override
					public void onCancel()
					{
						JSONObject object = new JSONObject();
						try {
							object.put("funcIndex", onCancel);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						runCallbackFunc(object);
					}
				});
			}
		});
	}
	
	/**
	 * Passes the JSON to mMainHandler as msg.obj. The handler hands it to showProgressDialog, so
	 * the dialog is created from the main looper.
	 */
	@JavascriptInterface
	public void showLoading(String jsonString) {
		LogUtil.dout("start XunxianBrowserWindow showLoading");
		Message msg = Message.obtain();
		msg.what = SHOW_PROGRESS_DIALOG;
		msg.obj = jsonString;
		mMainHandler.sendMessage(msg);
		LogUtil.dout("after start XunxianBrowserWindow showLoading");
	}
	
	/**
	 * Posts HIDE_PROGRESS_DIALOG, and the handler cancels the shared progress dialog.
	 */
	@JavascriptInterface
	public void hideLoading() {
		LogUtil.dout("start XunxianBrowserWindow hideLoading");
		Message msg = Message.obtain();
		msg.what = HIDE_PROGRESS_DIALOG;
		mMainHandler.sendMessage(msg);
		LogUtil.dout("after start XunxianBrowserWindow hideLoading");
	}
	
	/**
	 * Hands the initial date and time, the showDate and showTime flags and the onOk and validate
	 * callback names to DateActivity. Numbers missing from the JSON arrive as 0.
	 */
	@JavascriptInterface
	public void openDateTickPicker(final String jsonString) {
		LogUtil.dout("start XunxianBrowserWindow openDateTickPicker");
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				LogUtil.dout("start XunxianBrowserWindow openDateTickPicker ui");
				JSONObject object = null;
				try {
					object = new JSONObject(jsonString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				int year = object.optInt("year");
				int month = object.optInt("month");
				int day = object.optInt("day");
				int hour = object.optInt("hour");
				int minute = object.optInt("minute");
				int stepMinute = object.optInt("stepMinute");
				String onOkFunc = object.optString("onOkFunc");
				String validateFunc = object.optString("validateFunc");
				boolean showDate = object.optBoolean("showDate");
				boolean showTime = object.optBoolean("showTime");
				Intent intent = new Intent(mContext, DateActivity.class);
				intent.putExtra("year", year);
				intent.putExtra("month", month);
				intent.putExtra("day", day);
				intent.putExtra("hour", hour);
				intent.putExtra("minute", minute);
				intent.putExtra("showDate", showDate);
				intent.putExtra("showTime", showTime);
				intent.putExtra("onOkFunc", onOkFunc);
				intent.putExtra("validateFunc", validateFunc);
				mContext.startActivity(intent);
				LogUtil.dout("after start XunxianBrowserWindow openDateTickPicker ui");
			}
		});
		LogUtil.dout("after start XunxianBrowserWindow openDateTickPicker");
	}
	
	/**
	 * Forwards the "value" string, or "" when it is absent, to every return-value listener on the
	 * UI thread.
	 */
	@JavascriptInterface
	public void setReturnValue(final String jsonString) {
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				JSONObject object = null;
				try {
					object = new JSONObject(jsonString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String value = object.optString("value");
				for (onReturnValueListener listener : mReturnValueListenerList)
				{
					listener.setReturnValue(value);
				}
			}
		});
	}
	
	/**
	 * Builds a ChoiceBean from the title, the single-selection flag, the onOk callback and the
	 * list entries, then opens ChoiceActivity with it. Entries that fail to parse are skipped.
	 */
	@JavascriptInterface
	public void openSelectDialog(final String jsonString) {
		LogUtil.dout("start XunxianBrowserWindow openSelectDialog");
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				LogUtil.dout("start XunxianBrowserWindow openSelectDialog ui");
				JSONObject object = null;
				try {
					object = new JSONObject(jsonString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ChoiceBean bean = new ChoiceBean();
				bean.title = object.optString("title");
				bean.singleValue = object.optBoolean("singleValue");
				bean.onOkFunc = object.optString("onOkFunc");
				bean.itemList = new ArrayList<ChoiceBean.ChoiceItemBean>();
				JSONArray array = object.optJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject item = array.getJSONObject(i);
						ChoiceBean.ChoiceItemBean itemBean = new ChoiceBean.ChoiceItemBean();
						itemBean.value = item.optString("value");
						itemBean.display = item.optString("display");
						itemBean.detail = item.optString("detail");
						itemBean.selected = item.optBoolean("selected");
						bean.itemList.add(itemBean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent(mContext, ChoiceActivity.class);
				intent.putExtra("CHOICE_BEAN", bean);
				mContext.startActivity(intent);
				LogUtil.dout("after XunxianBrowserWindow openSelectDialog ui");
			}
		});
		LogUtil.dout("after start XunxianBrowserWindow openSelectDialog");
	}
	
	/**
	 * Opens the full map at the given point under the fixed name "当前地址". A missing coordinate
	 * reads as NaN through optDouble. The raw "json" string is passed along as the path extra.
	 */
	@JavascriptInterface
	public void openMap(final String jsonString) {
		LogUtil.dout("start XunxianBrowserWindow openMap");
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				LogUtil.dout("start XunxianBrowserWindow openMap ui");
				JSONObject object = null;
				try {
					object = new JSONObject(jsonString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				PoiInfo info = new PoiInfo();
				info.name = "当前地址";
				info.address = object.optString("address");
				info.location = new LatLng(object.optDouble("latitude"), object.optDouble("longitude"));
				String path = object.optString("json");
				LogUtil.doutTrack("=====openMap=path="+path);
				Intent intent = new Intent(mContext, CustomerFullMapActivity.class);
				intent.putExtra("POI_INFO", info);
				intent.putExtra("path", path);
				mContext.startActivity(intent);
				LogUtil.dout("after XunxianBrowserWindow openMap ui");
			}
		});
		LogUtil.dout("after start XunxianBrowserWindow openMap");
	}
	
	/**
	 * Builds a ConfirmBean from title, content and the buttons (text plus onClick name) and opens
	 * ConfirmDialogActivity. Any exception or error inside is swallowed, so a payload that cannot
	 * be read shows nothing.
	 */
	@JavascriptInterface
	public void openConfirmDialog(final String jsonString) {
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					JSONObject object = null;
					try {
						object = new JSONObject(jsonString);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ConfirmBean bean = new ConfirmBean();
					bean.title = object.optString("title");
					bean.content = object.optString("content");
					bean.itemList = new ArrayList<ConfirmBean.BtnItem>();
					JSONArray array = object.optJSONArray("buttons");
					for (int i = 0; i < array.length(); i++) {
						try {
							JSONObject item = array.getJSONObject(i);
							ConfirmBean.BtnItem itemBean = new ConfirmBean.BtnItem();
							itemBean.buttonText = item.optString("buttonText");
							itemBean.onClick = item.optString("onClick");
							bean.itemList.add(itemBean);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					startConfirmDialogAcitity(bean);
				} catch (Exception e) {
				} catch (Error e) {
				
				}
			}
		});
	}
	
	private void startConfirmDialogAcitity(ConfirmBean bean) {
		Intent intent = new Intent(mContext, ConfirmDialogActivity.class);
		intent.putExtra("CONFIRM_BEAN", bean);
		mContext.startActivity(intent);
	}
	
	@JavascriptInterface
	public void closeConfirmDialog() {
	}
	
	/**
	 * Always targets this window's own header. A non-empty onClickPopupMenu shows the right icon
	 * and stores the callback name as its tag for onClick; an empty one hides the icon.
	 */
	@JavascriptInterface
	public void setWebViewTitle(final String jsonString) {
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				JSONObject object = null;
				try {
					object = new JSONObject(jsonString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final String title = object.optString("title");
				final String onClickPopupMenu = object.optString("onClickPopupMenu");
				((Activity)mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(title != null) {
							mTitleView.setText(title);
						}
						
						if(!TextUtils.isEmpty(onClickPopupMenu)) {
							mRightView.setVisibility(View.VISIBLE);
							mRightView.setTag(onClickPopupMenu);
							mRightView.setOnClickListener(XunxianBrowserWindow.this);
						} else {
							mRightView.setVisibility(View.GONE);
						}
					}
				});
			}
		});
	}
	
	/**
	 * controlId "-1" clears and refills this window's popup and shows it under the right icon. Any
	 * other id goes to the title listeners. menuList is required: getJSONArray throws without it
	 * and nothing is shown.
	 */
	@JavascriptInterface
	public void showPopupMenu(final String jsonString) {
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					JSONObject object = new JSONObject(jsonString);
					final String controlId = object.optString("controlId");
					final List<ActionItem> list = new ArrayList<ActionItem>();
					JSONArray array = object.getJSONArray("menuList");
					for(int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.getJSONObject(i);
						String text = jsonObject.optString("menuText");
						String onClick = jsonObject.optString("onClickMenu");
						list.add(new ActionItem(text, onClick));
					}
					if(controlId != null && controlId.equals("-1")) {
						titlePopup.cleanAction();
						for(ActionItem item : list) {
							titlePopup.addAction(item);
						}
						titlePopup.show(mRightView);
					} else {
						for (OnSetTitleListener onSetTitleListener : mSetTitleListeners)
						{
							onSetTitleListener.showPopupMenu(controlId, list);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	/**
	 * Parses on the calling thread and applies the result on the UI thread. With a listener set,
	 * the bean goes there. Otherwise it becomes AppFragment.mAppBean and is stored through AppDao.
	 * A parse failure drops the whole list.
	 */
	@JavascriptInterface
	public void setAppList(final String jsonString) {
		try {
			JSONObject object = new JSONObject(jsonString);
			final AppBean bean = new AppBean();
			bean.onRefreshData = object.optString("onRefreshData");
			bean.itemList = new ArrayList<AppBean.AppItemBean>();
			JSONArray array = object.getJSONArray("appList");
			for(int i = 0; i < array.length(); i++) {
				AppBean. AppItemBean itemBean = new AppBean. AppItemBean();
				JSONObject jsonObject = array.getJSONObject(i);
				itemBean.app_name = jsonObject.optString("name");
				itemBean.icon_url = jsonObject.optString("iconUrl");
				itemBean.app_id = jsonObject.optString("id");
				itemBean.unreadCount = jsonObject.optInt("unreadCount");
				itemBean.onClick = jsonObject.optString("onClick");
				bean.itemList.add(itemBean);
			}
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(onAppDataChangeListener != null) {
						onAppDataChangeListener.setAppList(bean);
					} else {
						AppFragment.mAppBean = bean;
						AppDao.addAll(mContext, getAppList(mContext));
					}
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When attendance sign-in is needed, inserts a fixed entry at index 0 of
	 * AppFragment.mAppBean.itemList itself, so the shared bean changes too. It then returns a
	 * separate list holding the same entries.
	 */
	private List<AppBean.AppItemBean> getAppList(Context context) {
		List<AppBean.AppItemBean> addList = new ArrayList<AppBean.AppItemBean>();
		
		if (SystemUtility.needKaoqinqiandao(context))
		{
			AppBean.AppItemBean kaoqinqiandao = new AppBean.AppItemBean();
			kaoqinqiandao.app_id = "考勤签到";
			kaoqinqiandao.app_name = "考勤签到";
			kaoqinqiandao.icon_url = "2131165685";
			AppFragment.mAppBean.itemList.add(0, kaoqinqiandao);
		}
		
		if(AppFragment.mAppBean.itemList != null) {
			addList.addAll(AppFragment.mAppBean.itemList);
		}
        
		return addList;
	}
	
	/**
	 * Shows the "message" field as a toast. Malformed JSON is printed and any other failure is
	 * swallowed.
	 */
	@JavascriptInterface
	public void showToast(String json)
	{
		try
		{
			JSONObject obj = new JSONObject(json);
			String msg = obj.optString("message");
			ToastUtil.showToast(msg);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			
		}
		catch (Error e)
		{
			
		}
	}
	
	/**
	 * Ends a show cycle. It decrements BaseWindow.refCount only if showWebView counted one, then
	 * cancels the dialog through the handler.
	 */
	@JavascriptInterface
	public void hideWebView() {
		if(hasShowDialog)
		{
			BaseWindow.refCount.decrementAndGet();
			hasShowDialog = false;
		}
		mMainHandler.sendEmptyMessage(CANCEL_DIALOG);
	}
	
	/**
	 * Works like setWebViewTitle, except that only controlId "-1" updates this header. Other ids
	 * go to the title listeners with the title and the menu callback name.
	 */
	@JavascriptInterface
	public void setPageTitle(final String jsonString) {
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject object = null;
				try {
					object = new JSONObject(jsonString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				String controlId = object.optString("controlId");
				String title = object.optString("title");
				final String onClickPopupMenu = object.optString("onClickPopupMenu");
				if(controlId != null && controlId.equals("-1")) {
					if(title != null) {
						mTitleView.setText(title);
					}
					
					if(!TextUtils.isEmpty(onClickPopupMenu)) {
						mRightView.setVisibility(View.VISIBLE);
						mRightView.setTag(onClickPopupMenu);
						mRightView.setOnClickListener(XunxianBrowserWindow.this);
					} else {
						mRightView.setVisibility(View.GONE);
					}
				} else {
					for(OnSetTitleListener listener : mSetTitleListeners) {
						listener.setPageTitle(controlId, title, onClickPopupMenu);
					}
				}
			}
		});
	}
	
	/**
	 * Stores the onSuccess callback name in LocationUtil before starting it, so the position can
	 * be routed back to the page. showLoading is passed through to start.
	 */
	@JavascriptInterface
	public void getCurrentPosition(final String jsonString) {
		try
		{
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try
					{
						JSONObject object = new JSONObject(jsonString);
						String onSuccess = object.optString("onSuccess");
						boolean showLoading = object.optBoolean("showLoading");
						LocationUtil.getInstance(mContext).setFunIndex(onSuccess);
						LocationUtil.getInstance(mContext).start(showLoading);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}	
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Gives controlId and recordId to every data listener's deleteListItem; missing keys arrive as
	 * "".
	 */
	@JavascriptInterface
	public void deleteListItem(final String jsonString) {
		try
		{
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						JSONObject object = new JSONObject(jsonString);
						String controlId = object.optString("controlId");
						String recordId = object.optString("recordId");
						for (OnDataChangeListener onDataChangeListener : mListenerList)
						{
							onDataChangeListener.deleteListItem(controlId, recordId);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}	
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Rebuilds mUrl for the requested company but does not load it. If the cid has no address,
	 * getUrl returns null, mUrl becomes null and no listener is told. Otherwise the title
	 * listeners receive setPageTitle("0", "reload", "") as the signal.
	 */
	@JavascriptInterface
	public void changeCid(final String jsonString) {
		try
		{
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						JSONObject object = new JSONObject(jsonString);
						String cid = object.optString("cid");
						mUrl = getUrl(Integer.parseInt(cid));
						if(mUrl != null) {
							for(OnSetTitleListener listener : mSetTitleListeners) {
								listener.setPageTitle("0", "reload", "");
							}
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}	
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Turns the url and file name into a download bean through startFileActivity and opens
	 * FileActivity.
	 */
	@JavascriptInterface
	public void downloadFile(final String jsonString) {
		try
		{
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						JSONObject object = new JSONObject(jsonString);
						String fileName = object.optString("fileName");
						String url = object.optString("url");
						startFileActivity(url, fileName);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}	
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	
	/**
	 * Uses the one-argument startBrowserActivity, which passes the address under the "URL" extra
	 * with no title.
	 */
	@JavascriptInterface
	public void openBrowser(final String jsonString) {
		try
		{
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						JSONObject object = new JSONObject(jsonString);
						String url = object.optString("url");
						startBrowserActivity(url);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}	
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Uses the two-argument startBrowserActivity, which passes "url" and "title" extras.
	 */
	@JavascriptInterface
	public void openInLineWebView(final String jsonString) {
		try
		{
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						JSONObject object = new JSONObject(jsonString);
						String title = object.optString("title");
						String url = object.optString("url");
						startBrowserActivity(url, title);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}	
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	@JavascriptInterface
	public void setTabUnreadCount(final String jsonString) {
		try
		{
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						JSONObject object = new JSONObject(jsonString);
						String tabName = object.optString("tabName");
						int unreadCount = object.optInt("unreadCount");
						
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}	
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	
	
	/**
	 * Only the app-data listener is told. With none set, the count is dropped.
	 */
	@JavascriptInterface
	public void setAppUnreadCount(final String jsonString) {
		try
		{
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						JSONObject object = new JSONObject(jsonString);
						String id = object.optString("id");
						int unreadCount = object.optInt("unreadCount");
						if(onAppDataChangeListener != null) {
							onAppDataChangeListener.setAppUnreadCount(id, unreadCount);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Opens CodeDetailActivity with no extras.
	 */
	@JavascriptInterface
	public void openWidthDetail() {
		try
		{
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					Intent intent = new Intent(mContext, CodeDetailActivity.class);
					mContext.startActivity(intent);
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Shows the customer list with "" as its second argument. openGenjintixing and openKehugonghai
	 * show the same list with "XunxianBrowserWindow" and "gonghai" instead.
	 */
	@JavascriptInterface
	public void openKehuList() {
		try
		{
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					new CustomerListActivity(mContext, "").show();
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	@JavascriptInterface
	public void openNearbyKehu() {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(mContext, NearCustomerActivity.class);
					mContext.startActivity(intent);
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	@JavascriptInterface
	public void openNearbyUser() {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = new Intent(mContext, NearUserActivity.class);
					mContext.startActivity(intent);
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	@JavascriptInterface
	public void openGenjintixing() {
		try
		{
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new CustomerListActivity(mContext, "XunxianBrowserWindow").show();
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Opens SignActivity with FROM set to "XunxianBrowserWindow", so it knows where it was started
	 * from.
	 */
	@JavascriptInterface
	public void openWaiqinqiandao() {
		try
		{
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(mContext, SignActivity.class);
					intent.putExtra("FROM", "XunxianBrowserWindow");
					mContext.startActivity(intent);
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	@JavascriptInterface
	public void openKehugonghai() {
		try
		{
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new CustomerListActivity(mContext, "gonghai").show();
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Opens customer detail with a bean that holds only the id, which is 0 when the key is
	 * missing.
	 */
	@JavascriptInterface
	public void openKehuDetail(final String jsonString) {
		try
		{
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject object = new JSONObject(jsonString);
						int id = object.optInt("id");
						CustomerBean bean = new CustomerBean();
						bean.id = id;
						new CustomerDetailActivity(mContext, "openKehuDetail", bean).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Writes non-empty page messages to the OA log. Parse failures are ignored.
	 */
	@JavascriptInterface
	public void log(String jsonString) {
		try {
			JSONObject object = new JSONObject(jsonString);
			String message = object.optString("message");
			if(!TextUtils.isEmpty(message)) {
				LogUtil.doutOA(message);
			}
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * The onScanSuccess callback name travels to CaptureActivity as an extra. closeScan and
	 * setScanDesc act on the scan screen later.
	 */
	@JavascriptInterface
	public void openScan(final String jsonString) {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						JSONObject object = new JSONObject(jsonString);
						String onScanSuccess = object.optString("onScanSuccess");
						Intent intent = new Intent(mContext, CaptureActivity.class);
						intent.putExtra("onScanSuccess", onScanSuccess);
						mContext.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Closes the scan screen by broadcasting its finish action, so no reference to the activity is
	 * needed.
	 */
	@JavascriptInterface
	public void closeScan() {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent finishIntent = new Intent("com.zaldalio.gzk.capture.CaptureActivity.finish");
					mContext.sendBroadcast(finishIntent);
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	
	/**
	 * Forwards the scan description to every return-value listener.
	 */
	@JavascriptInterface
	public void setScanDesc(final String jsonString) {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					try {
						JSONObject object = new JSONObject(jsonString);
						String desc = object.optString("desc");
						for (onReturnValueListener listener : mReturnValueListenerList)
						{
							listener.setScanDesc(desc);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	
	/**
	 * Opens PageActivity with the bean from getPageBean. Because getPageBean never returns null,
	 * even bad JSON opens an empty page.
	 */
	@JavascriptInterface
	public void openPage(final String jsonString) {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PageBean bean = getPageBean(jsonString);
					Intent intent = new Intent(mContext, PageActivity.class);
					intent.putExtra("PAGE_BEAN", bean);
					mContext.startActivity(intent);
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Never returns null: any failure leaves a bean with whatever was parsed so far. A control or
	 * button that fails to parse is skipped, and the rest are kept.
	 */
	private PageBean getPageBean(String jsonString) {
		PageBean bean = new PageBean();
		try {
			JSONObject object = new JSONObject(jsonString);
			bean.pageId = object.optString("pageId");
			bean.title = object.optString("title");
			JSONArray controlArray = object.optJSONArray("controls");
			if(controlArray != null) {
				for (int i = 0; i < controlArray.length(); i++) {
					try {
						JSONObject controlObject = controlArray.getJSONObject(i);
						PageBean.ControlItem item = new PageBean.ControlItem();
						item.id = controlObject.optString("id");
						item.type = controlObject.optString("type");
						item.label = controlObject.optString("label");
						// Unlike optString, getString throws when the key is missing. So an absent
						// displayValue or value stays null, while a present empty one becomes "".
						try {
							String displayValue = controlObject.getString("displayValue");
							
							if(displayValue != null) {
								item.displayValue = displayValue;
							}
						} catch (Exception e) {
							item.displayValue = null;
						}
						try {
							String value = controlObject.getString("value");
							
							if(value != null) {
								item.value = value;
							}
						} catch (Exception e) {
							item.value = null;
						}
						item.placeholder = controlObject.optString("placeholder");
						// readonly and visible keep their defaults unless the key is present.
						// Boolean.parseBoolean turns "true" in any letter case into true and any
						// other text into false, e.g. "TRUE" gives true and "yes" gives false.
						String readonly = controlObject.optString("readonly");
						if(!TextUtils.isEmpty(readonly)) {
							item.readonly = Boolean.parseBoolean(readonly);
						}
						String visible = controlObject.optString("visible");
						if(!TextUtils.isEmpty(visible)) {
							item.visible = Boolean.parseBoolean(visible);
						}
						JSONArray valueList = controlObject.optJSONArray("valueList");
						if(valueList != null) {
							item.valueList = new ArrayList<String>();
							for(int j = 0; j < valueList.length(); j++) {
								item.valueList.add(valueList.getString(j));
							}
						}
						
						JSONArray displayList = controlObject.optJSONArray("displayList");
						if(displayList != null) {
							item.displayList = new ArrayList<String>();
							for(int j = 0; j < displayList.length(); j++) {
								item.displayList.add(displayList.getString(j));
							}
						}
						
						item.multiSelect = controlObject.optBoolean("multiSelect");
						item.onClick = controlObject.optString("onClick");
						item.onChange = controlObject.optString("onChange");
						bean.ctrlList.add(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			JSONArray buttonArray = object.optJSONArray("buttons");
			if(buttonArray != null) {
				for (int i = 0; i < buttonArray.length(); i++) {
					try {
						JSONObject buttonObject = buttonArray.getJSONObject(i);
						ConfirmBean.BtnItem item = new ConfirmBean.BtnItem();
						item.buttonText = buttonObject.optString("buttonText");
						item.onClick = buttonObject.optString("onClick");
						bean.btnList.add(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bean;
	}
	
	/**
	 * Parses the JSON into a fresh PageBean the same way openPage does and gives it to every page
	 * listener.
	 */
	@JavascriptInterface
	public void updatePage(final String jsonString) {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					PageBean bean = getPageBean(jsonString);
					for(OnPageListener listener : mPageListnerList) {
						listener.updatePage(bean);
					}
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Collects the pageId, the requested control ids and the callback name for every page
	 * listener; ids that fail to read are skipped. The listeners are expected to answer through
	 * the named callback.
	 */
	@JavascriptInterface
	public void getControlValues(final String jsonString) {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					try {
						JSONObject object = new JSONObject(jsonString);
						String pageId = object.optString("pageId");
						List<String> ids = new ArrayList<String>();
						JSONArray idsArray = object.optJSONArray("ids");
						if(idsArray != null) {
							for(int i = 0; i < idsArray.length(); i++) {
								try {
									ids.add(idsArray.getString(i));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						String callbackFunc = object.optString("callbackFunc");
						for(OnPageListener listener : mPageListnerList) {
							listener.getControlValues(pageId, ids, callbackFunc);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Closes the native page by broadcasting its finish action.
	 */
	@JavascriptInterface
	public void closePage() {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent("com.zaldalio.gzk.capture.PageActivity.finish");
					mContext.sendBroadcast(intent);
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Broadcasts the finish action of BrowserListDialog, closing the list opened by createList.
	 */
	@JavascriptInterface
	public void popPage() {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent("com.zaldalio.gzk.dialog.BrowserListDialog.finish");
					mContext.sendBroadcast(intent);
					
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * The barcode is parsed from the JSON by BrowserWindow.parseBarcode and handed to the
	 * printer's progress activity. Failures are printed and nothing prints.
	 */
	@JavascriptInterface
	public void printBarcode(final String jsonString) {
		try {
			final Activity activity = (Activity)mContext;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						PInterface.startProgressDialogActivity(activity, BrowserWindow.parseBarcode(new JSONObject(jsonString)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Keeps the onSuccess name in GCamera for the result. The photo is taken from the newest
	 * activity in BaseActivity.listA rather than mContext. With an empty list, size-1 is -1, get
	 * throws inside the try, and nothing opens.
	 */
	@JavascriptInterface
	public void openCamera(final String jsonString) {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject object = new JSONObject(jsonString);
						String onSuccess = object.optString("onSuccess");
						GCamera.getCamera().setOnSucess(onSuccess);
						int size = BaseActivity.listA.size();
						Activity activity = BaseActivity.listA.get(size-1);
						if(activity != null) {
							ChatUtil.takePhotoForCameraNew(activity);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * The onSuccess name travels to VideoRecorderActivity under the "funcIndex" extra.
	 */
	@JavascriptInterface
	public void openVideoRecorder(final String jsonString) {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject object = new JSONObject(jsonString);
						String onSuccess = object.optString("onSuccess");
						Intent intent = new Intent(mContext, VideoRecorderActivity.class);
						intent.putExtra("funcIndex", onSuccess);
						mContext.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Like openVideoRecorder, but opens the audio recorder with a fade transition.
	 */
	@JavascriptInterface
	public void openAudioRecorder(final String jsonString) {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject object = new JSONObject(jsonString);
						String onSuccess = object.optString("onSuccess");
						Intent intent = new Intent(mContext, AudioRecoderActivity.class);
						intent.putExtra("funcIndex", onSuccess);
						mContext.startActivity(intent);
						((Activity)mContext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Opens FunctionMapActivity with type 1 at the given point. openWeihuziyuanMap below differs
	 * only in passing type 2.
	 */
	@JavascriptInterface
	public void openHuxianxuanchuanMap(final String jsonString) {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject object = new JSONObject(jsonString);
						LogUtil.doutTrack("====object"+jsonString);
						double longitude = object.optDouble("longitude");
						double latitude = object.optDouble("latitude");
						Intent intent = new Intent(mContext, FunctionMapActivity.class);
						intent.putExtra("type", 1);
						intent.putExtra("latitude", latitude);
						intent.putExtra("longitude", longitude);
						mContext.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	@JavascriptInterface
	public void openWeihuziyuanMap(final String jsonString) {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject object = new JSONObject(jsonString);
						LogUtil.doutTrack("====object"+jsonString);
						double longitude = object.optDouble("longitude");
						double latitude = object.optDouble("latitude");
						Intent intent = new Intent(mContext, FunctionMapActivity.class);
						intent.putExtra("type", 2);
						intent.putExtra("latitude", latitude);
						intent.putExtra("longitude", longitude);
						mContext.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Opens HiddenDangerActivity centred on the given point. The no-argument overload below opens
	 * it without coordinates.
	 */
	@JavascriptInterface
	public void openYinhuanMap(final String jsonString) {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject object = new JSONObject(jsonString);
						LogUtil.doutTrack("====object"+jsonString);
						double longitude = object.optDouble("longitude");
						double latitude = object.optDouble("latitude");
						Intent intent = new Intent(mContext, HiddenDangerActivity.class);
						intent.putExtra("latitude", latitude);
						intent.putExtra("longitude", longitude);
						mContext.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	@JavascriptInterface
	public void openYinhuanMap() {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(mContext, HiddenDangerActivity.class);
					mContext.startActivity(intent);
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Opens AddCoordinateActivity with no extras.
	 */
	@JavascriptInterface
	public void newWeizhidiancaiji() {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(mContext, AddCoordinateActivity.class);
					mContext.startActivity(intent);
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Opens the trace screen for record id (0 when missing) and marks it as started from the page
	 * with FROM_WEB and the "PatrolRecordActivity" flag.
	 */
	@JavascriptInterface
	public void openXunxian(final String jsonString) {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject jsonObject = new JSONObject(jsonString);
						int id =  jsonObject.optInt("id");
						Intent intent = new Intent(mContext, PatrolHistoryTraceActivity.class);
						intent.putExtra("id", id);
						intent.putExtra(FROM_WEB, true);
						intent.putExtra("PatrolRecordActivity", true);
						mContext.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * The onSuccess name travels as "funcIndex", and the screen opens with a fade transition.
	 */
	@JavascriptInterface
	public void selectTaizhan(final String jsonString) {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject object = new JSONObject(jsonString);
						String onSuccess = object.optString("onSuccess");
						Intent intent = new Intent(mContext, SelectTaizhanActivity.class);
						intent.putExtra("funcIndex", onSuccess);
						mContext.startActivity(intent);
						((Activity)mContext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Forwards title, content, url and display_list as strings, each "" when absent, to
	 * ShareActivity.
	 */
	@JavascriptInterface
	public void share(final String jsonString) {
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject object = new JSONObject(jsonString);
						Intent intent = new Intent(mContext, ShareActivity.class);
						intent.putExtra("title", object.optString("title"));
						intent.putExtra("content", object.optString("content"));
						intent.putExtra("url", object.optString("url"));
						intent.putExtra("display_list", object.optString("display_list"));
						mContext.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
		}
		catch (Error e)
		{
		}
	}
	
	/**
	 * Native-to-page call: runs the page's openHetongList with the object as a literal.
	 * openTiXing, openNotice and the open*Detail methods below follow the same pattern with their
	 * own function names, and all of them ignore null.
	 */
	public void openHetong(final JSONObject object) {
		if(object == null) {
			return;
		}
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webview.loadUrl("javascript:openHetongList("+String.valueOf(object)+")");
				}
			});
		}
		catch (Exception e)
		{
		}
	}
	
	public void openTiXing(final JSONObject object) {
		if(object == null) {
			return;
		}
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webview.loadUrl("javascript:newTixingImpl("+String.valueOf(object)+")");
				}
			});
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * 内嵌网页
	 *
	 * @param url 网页地址
	 */
	private void startBrowserActivity(String url, String title)
	{
		// This overload sends lowercase "url" and "title" extras and uses a fixed caption when
		// title is null. The one-argument overload below sends only "URL".
		Intent intent = new Intent(mContext, BrowserActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title == null ? "全国企业信息查询" : title);
		mContext.startActivity(intent);
	}
	
	private void startBrowserActivity(String url)
	{
		Intent intent = new Intent(mContext, BrowserActivity.class);
		intent.putExtra("URL", url);
		mContext.startActivity(intent);
	}
	
	private void startFileActivity(String url, String fileName)
	{
		Intent intent = new Intent(mContext, FileActivity.class);
		intent.putExtra("DOWNLOAD_BEAN", FileDownload.toDownloadBean(mContext, url, fileName));
		mContext.startActivity(intent);
	}
	
	/**
	 * Bound to the main looper when the instance is built, so messages posted from bridge threads
	 * run on the UI thread. Every exception or error inside is swallowed.
	 */
	protected Handler mMainHandler = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message msg)
		{
			try
			{
				switch (msg.what)
				{
				case RELOAD:
					reloadUrl();
					break;
				case SHOW_DIALOG:
					dialog.show();
					dialog.show();
					break;
				// The WebView stays a field, so the loaded page is still there when the next
				// SHOW_DIALOG arrives.
				case CANCEL_DIALOG:
					dialog.cancel();
					break;
				// msg.obj carries the JSON string that showLoading put there.
				case SHOW_PROGRESS_DIALOG:
					String jsonString = (String) msg.obj;
					showProgressDialog(jsonString);
					break;
				case HIDE_PROGRESS_DIALOG:
					ProgressDialog.getInstance(mContext).cancel();
					break;
				
				default:
					break;
				}
			}
			catch (Exception e)
			{
			}
			catch (Error e)
			{
			}
			
		};
	};
	
	
	/**
	 * Native side of the page's list commands. createList and addToDataList get the parsed bean
	 * with its items, updateListItem the changed items, and deleteListItem a single record id.
	 */
	public interface OnDataChangeListener
	{
		void createList(WebBean bean, List<WebItemBean> dataList);
		
		void addToDataList(WebBean bean, List<WebItemBean> dataList);
		
		void updateListItem(String controlId, List<WebItemBean> itemList);
		
		void deleteListItem(String controlId, String recordId);
	}
	
	/**
	 * Native side of title and popup requests for controls other than "-1". menuId is the page
	 * callback name that a menu tap should trigger.
	 */
	public interface OnSetTitleListener
	{
		void setPageTitle(String controlId, String title, String menuId);
		
		void showPopupMenu(String controlId, List<ActionItem> menuList);
	}
	
	/**
	 * Receives the plain values the page returns through setReturnValue and the scan screen text
	 * through setScanDesc.
	 */
	public interface onReturnValueListener {
		void setReturnValue(String value);
		void setScanDesc(String desc);
	}
	
	/**
	 * Single listener set through setOnAppDataChangeListener for the app grid and its unread
	 * badges.
	 */
	public interface OnAppDataChangeListener{
		public void setAppList(AppBean bean);
		public void setAppUnreadCount(String id, int unreadCount);
	}
	
	/**
	 * Native pages implement this to be refilled by updatePage and to report control values back
	 * under callbackFunc.
	 */
	public interface OnPageListener {
		public void updatePage(PageBean bean);
		public void getControlValues(String pageId, List<String> ids, String callbackFunc);
	}
	
	
	
	/**
	 * 处理文件上传后回调
	 */
	public static ValueCallback<Uri> mUploadMessage;
	
	/**
	 * A popup item carries the page callback name, which is sent back as funcIndex.
	 */
	@Override
	public void onItemClick(ActionItem item, int position)
	{
		doRunCallbackFunc(item.mOnMenuclick);
	}
	
	/**
	 * The back button is routed like the hardware back key. The right icon sends the callback name
	 * stored in its tag by setWebViewTitle or setPageTitle.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back:
			onPressWebViewGoBack();
			break;
		case R.id.right:
			doRunCallbackFunc((String)v.getTag());
			break;
		default:
			break;
		}
	}
	
	/**
	 * Wraps a callback name as {"funcIndex": name} for runCallbackFunc; null does nothing.
	 * Example: tag "5" calls runCallbackFunc({"funcIndex":"5"}).
	 */
	private void doRunCallbackFunc(String onClick) {
		if(onClick == null) {
			return;
		}
		JSONObject object = new JSONObject();
		try {
			object.put("funcIndex", onClick);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		runCallbackFunc(object);
	}
	
	/**
	 * Hands back handling to the page's onPressWebViewGoBack function, which decides whether to go
	 * back in history or close the window.
	 */
	public void onPressWebViewGoBack() {
		((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webview.loadUrl("javascript:onPressWebViewGoBack()");
			}
		});
	}
	
	public void openNotice(final JSONObject object) {
		if(object == null) {
			return;
		}
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webview.loadUrl("javascript:openNotice("+String.valueOf(object)+")");
				}
			});
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * 打开隐患详情
	 * @param object
	 */
	public void openYinhuanDetail(final JSONObject object) {
		if(object == null) {
			return;
		}
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webview.loadUrl("javascript:openYinhuanDetail("+String.valueOf(object)+")");
				}
			});
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * 打开互宣传详情
	 * @param object
	 */
	public void openHuxianxuanchuanDetail(final JSONObject object) {
		if(object == null) {
			return;
		}
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webview.loadUrl("javascript:openHuxianxuanchuanDetail("+String.valueOf(object)+")");
				}
			});
		} catch (Exception e) {
			
		}
	}
	
	public void openWeihuziyuanDetail(final JSONObject object) {
		if(object == null) {
			return;
		}
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webview.loadUrl("javascript:openWeihuziyuanDetail("+String.valueOf(object)+")");
				}
			});
		} catch (Exception e) {
			
		}
	}
	
	public void openWeizhidiancaijiDetail(final JSONObject object) {
		if(object == null) {
			return;
		}
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webview.loadUrl("javascript:openWeizhidiancaijiDetail("+String.valueOf(object)+")");
				}
			});
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * 新建隐患
	 */
	public void newYinhuan() {
		// Calls the page's newYinhuan function with no argument.
		try {
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webview.loadUrl("javascript:newYinhuan()");
				}
			});
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * The same pattern as the open methods, calling the page's newDingshouqingkuang with the
	 * object.
	 */
	public void newDingshouqingkuang(final JSONObject object) {
		try {
			if(object == null) {
				return;
			}
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webview.loadUrl("javascript:newDingshouqingkuang("+String.valueOf(object)+")");
				}
			});
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * 运行js代码
	 * @param code
	 */
	public void runJSCode(final String code) {
		// Runs any code in the page by putting "javascript:" in front of it. Null or empty code is
		// ignored.
		try 
		{
			if(TextUtils.isEmpty(code)) {
				return;
			}
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webview.loadUrl("javascript:"+code);
				}
			});
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Calls the page's onReenterSystem only after the page has built a list with createList. A
	 * null context skips it.
	 */
	public void onReenterSystem() {
		if(mContext != null) {
			((Activity)mContext).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(webview != null && hasCreateList) {
						webview.loadUrl("javascript:onReenterSystem()");
					}
				}
			});
		}
	}
	
	/**
	 * Shows the dialog through mMainHandler without touching BaseWindow.refCount, unlike
	 * showWebView.
	 */
	public void show()
	{
		mMainHandler.sendEmptyMessage(SHOW_DIALOG);
	}
	
	/**
	 * Tears down in an order that keeps queued work off a destroyed WebView: dismiss the dialog,
	 * clear the progress dialogs and location, drop pending handler messages, then turn off
	 * JavaScript and destroy the WebView. Resetting hasInit and the instance lets the next
	 * getInstance().init build everything anew.
	 */
	public static void clear()
	{
		if(mBrowerWindow != null)
		{
			if(mBrowerWindow.dialog != null) 
			{
				mBrowerWindow.dialog.dismiss();
			}
			ProgressDialog.clearAll();
			LocationUtil.destory();
			if(mBrowerWindow.mMainHandler != null) 
			{
				mBrowerWindow.mMainHandler.removeCallbacksAndMessages(null);
			}
			if(mBrowerWindow.webview != null) {
				mBrowerWindow.webview.getSettings().setJavaScriptEnabled(false);
				mBrowerWindow.webview.removeAllViews();
				mBrowerWindow.webview.destroy();
			}
			if(mBrowerWindow.mListenerList != null) 
			{
				mBrowerWindow.mListenerList.clear();
			}
			hasInit = false;
			mBrowerWindow = null;
		}
	}
}
