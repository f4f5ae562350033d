/*
 * In-app web viewer. It loads the URL from the "URL" extra, or else from "url", and takes its
 * title from the "title" extra. The activity itself is exposed to page scripts as "shareObj",
 * whose annotated methods show or hide a loading dialog, show a toast, or open a share board. Each
 * of those methods moves its work onto the UI thread. shareURLString stores the page's URL in
 * mUrl, and the share board's listener later passes it to MyFragment.share for the chosen
 * platform. A progress bar follows page loading, and the back key walks back through the web
 * history before leaving.
 */
package com.zaldalio.gzk;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zaldalio.gzk.dialog.ProgressDialog;
import com.zaldalio.gzk.util.SystemUtility;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.ProgressView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserActivity extends BaseActivity implements View.OnClickListener {
	private WebView webview;
	private WebViewClient client;
	private WebChromeClient chromeClient;
	private ProgressView mProgressView;
	/**
	 * Null until the page calls shareURLString; the share listener does nothing while it is null.
	 */
	private String mUrl;
	
	private ShareBoardlistener shareBoardlistener = new ShareBoardlistener() {	
		@Override
		public void onclick(SnsPlatform platform, SHARE_MEDIA media) {
			if(mUrl != null){
				MyFragment.share(BrowserActivity.this, media, mUrl);
			}
		}
	};

	private void initHead() {
		TextView titlev = (TextView) findViewById(R.id.title);
		String title = getIntent().getStringExtra("title");
		if (title != null) {
			titlev.setText(title);
		} else {
			titlev.setText(getString(R.string.browser));
		}
		findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		initHead();
		initViews();
		initData();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// JavaScript must be on for page scripts to reach the "shareObj" bridge added below.
		webview.getSettings().setJavaScriptEnabled(true);

		webview.getSettings().setDefaultTextEncodingName("utf-8");
		webview.getSettings().setAppCacheEnabled(true);
		// With no network the WebView prefers cached copies, even stale ones; online it uses
		// normal cache rules.
		if (!SystemUtility.isNetWorking(getApplicationContext())) {
			webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		} else {
			webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}
		// Page scripts can only call the methods marked @JavascriptInterface, and WebView runs
		// those calls off the UI thread, which is why each one posts a Runnable.
		webview.addJavascriptInterface(this, "shareObj");

		client = new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps link navigation inside this WebView instead of handing it
				// to another app.
				return false;
			}
		};
		chromeClient = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// The bar is shown for any value below 100 and hidden once it reaches 100: at 40
				// it is visible at 40, and at 100 it is set to 100 and then hidden.
				if (newProgress != 100)
					mProgressView.setVisibility(View.VISIBLE);
				mProgressView.setProgress(newProgress);
				if (newProgress >= 100 && mProgressView.getProgress() >= 100) {
					mProgressView.setVisibility(View.GONE);
				}
			}
		};

		webview.setWebViewClient(client);
		webview.setWebChromeClient(chromeClient);
		webview.requestFocus();
		// The uppercase key is tried first; if neither extra is present, nothing is loaded and the
		// page stays blank.
		String url = getIntent().getStringExtra("URL");
		if (url != null) {
			webview.loadUrl(url);
		} else {
			url = getIntent().getStringExtra("url");
			if (url != null) {
				webview.loadUrl(url);
			}
		}
		webview.setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		webview = (WebView) findViewById(R.id.webview);
		mProgressView = (ProgressView) findViewById(R.id.progress_bar);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes to the previous page while there is history; only when none is left does
			// it reach the normal handling that finishes the activity.
			if (webview.canGoBack()) {
				webview.goBack();
				return false;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}

	@JavascriptInterface
	public void showLoading(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// All existing progress dialogs are cleared first, so repeated calls from the page
				// do not stack dialogs.
				ProgressDialog.clearAll();
				ProgressDialog.getInstance(BrowserActivity.this).show(msg);
			}
		});
	}

	@JavascriptInterface
	public void hideLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressDialog.getInstance(BrowserActivity.this).cancel();
			}
		});
	}

	@JavascriptInterface
	public void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastUtil.showToast(msg);
			}
		});
	}

	@JavascriptInterface
	public void shareURLString(final String url) {
		// Null or empty URLs are dropped before moving to the UI thread, so mUrl never becomes
		// empty.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mUrl = url;
				new ShareAction(BrowserActivity.this)
						.setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ,
								SHARE_MEDIA.SINA, SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL)
						.setShareboardclickCallback(shareBoardlistener).open();
			}
		});
	}
}
