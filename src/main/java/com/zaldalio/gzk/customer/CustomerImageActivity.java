/*
 * Shows one image, given by the URL extra, full screen in a zoomable view, and can hand that URL
 * back to its caller. onCreate reads the FROM and URL extras, builds the header and the view, then
 * starts an ImageDownloader that loads the image into the PhotoView; onDestroy clears the
 * downloader. When FROM names SignActivity or AddCoordinateActivity, a "删除" (delete) button
 * appears, and pressing it returns the URL with RESULT_OK.
 */
package com.zaldalio.gzk.customer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.util.DisplayUtil;
import com.zaldalio.gzk.util.ImageDownloader;
import com.zaldalio.gzk.widget.photoview.PhotoView;

public class CustomerImageActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * 要显示的图片路径
	 */
	private String mUrl;

	/**
	 * 显示预览图片的控件
	 */
	private PhotoView mPhotoView;

	/**
	 * 显示图片加载进度
	 */
	private View progressView;

	/** 从哪个界面跳转而来 */
	private String mFrom;

	private Button rightBtn;

	private void initHead() {
		((TextView) findViewById(R.id.title)).setText("预览");
		findViewById(R.id.back).setOnClickListener(this);
		// The delete button is set up only for the two callers named here; for any other caller it
		// keeps its layout visibility and gets no listener.
		if (mFrom != null
				&& (mFrom.equals("SignActivity") || "AddCoordinateActivity"
						.equals(mFrom))) {
			rightBtn = (Button) findViewById(R.id.rightBtn);
			rightBtn.setVisibility(View.VISIBLE);
			rightBtn.setText("删除");
			findViewById(R.id.rightBtn).setOnClickListener(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mFrom = getIntent().getStringExtra("FROM");
		setContentView(R.layout.activity_browser_image);
		initHead();
		initView();
		mUrl = getIntent().getStringExtra("URL");
		// Without a URL there is nothing to show, so the screen closes at once and no downloader
		// is created.
		if (mUrl == null) {
			finish();
			return;
		}

		loader = new ImageDownloader(this, R.drawable.image_default);
		// Decoding is bounded by the screen size stored in DisplayUtil.
		loader.loadBitmap(mUrl, DisplayUtil.mWidth, DisplayUtil.mHeight,
				mPhotoView);
	}

	private void initView() {
		mPhotoView = (PhotoView) findViewById(R.id.preview);
		mPhotoView.setZoomable(true);
		// Zoom is limited to three times.
		mPhotoView.setMaxScale(3);
		progressView = findViewById(R.id.progress_bar);
		progressView.setVisibility(View.GONE);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.rightBtn:
			setMyResult();
			break;
		default:
			break;
		}
	}

	private void setMyResult() {
		Intent intent = new Intent();
		// The URL goes back under the same URL key it arrived with.
		intent.putExtra("URL", mUrl);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 没有图片路径时未创建下载器
		if (loader != null) {
			loader.clearAll();
		}
	}

	/** 图片下载工具类 */
	private ImageDownloader loader;
}
