/*
 * Shows one image, described by the ImageBean passed as "IMAGE_BEAN", in a zoomable PhotoView and
 * lets the user save it to the gallery. onCreate checks the file cache for the full, HD and small
 * paths: a cached small image is shown as a placeholder while progress is visible. It then always
 * starts BitmapTask. The task decodes a cached full or HD file, or downloads the HD image first,
 * and hands the result to the UI thread. That result is kept in mBitmap, which the save button and
 * onDestroy both use.
 */
package com.zaldalio.gzk;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaldalio.gzk.bean.ImageBean;
import com.zaldalio.gzk.pb.PBInferface;
import com.zaldalio.gzk.util.BitmapUtils;
import com.zaldalio.gzk.util.DisplayUtil;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.photoview.PhotoView;

/*****************************************
 * 浏览大图
 * ******************************************/

public class BrowserImageActivity extends BaseActivity implements
		View.OnClickListener {

	private PhotoView mPhotoView;
	private View progressView;
	private Button rightBtn;

	private void initHead() {
		((TextView) findViewById(R.id.title))
				.setText(getString(R.string.preview));
		findViewById(R.id.back).setOnClickListener(this);
		// The save button stays hidden until BitmapTask delivers a non-null bitmap, so addToPhoto
		// is normally reached only with an image loaded.
		rightBtn = (Button) findViewById(R.id.rightBtn);
		rightBtn.setVisibility(View.GONE);
		rightBtn.setText(getString(R.string.save));
		findViewById(R.id.rightBtn).setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_browser_image);
		initHead();
		initView();
		final ImageBean bean = (ImageBean) getIntent().getSerializableExtra(
				"IMAGE_BEAN");
		if (bean == null) {
			finish();
			return;
		}
		// Progress is shown only when neither the full nor the HD file is cached, since only then
		// may the task need a network download. The small placeholder is drawn straight into the
		// view and never stored in mBitmap, so it cannot be saved.
		if (FileUtil.isInFileCache(bean.getFullPath())) {
			progressView.setVisibility(View.GONE);
		} else if (!FileUtil.isInFileCache(bean.getHDFullPath())) {
			progressView.setVisibility(View.VISIBLE);
			String mSmallPath = bean.getSmallFullPath();
			if (FileUtil.isInFileCache(mSmallPath)) {
				Bitmap mBitmap = decodeFile(mSmallPath);
				if (mBitmap != null)
					mPhotoView.setImageBitmap(mBitmap);
			}
		} else {
			progressView.setVisibility(View.GONE);
		}
		// The task runs even when a file is cached, so decoding always happens off the main
		// thread.
		new BitmapTask(bean).execute();
	}

	public class BitmapTask extends AsyncTask<Void, Void, Bitmap> {

		private ImageBean mBean;

		public BitmapTask(ImageBean bean) {
			this.mBean = bean;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			String mPath = mBean.getFullPath();
			if (FileUtil.isInFileCache(mPath))
				return decodeFile(mPath);
			// mPath now holds the HD path, so after a successful download the same HD file is
			// decoded.
			mPath = mBean.getHDFullPath();
			if (FileUtil.isInFileCache(mPath))
				return decodeFile(mPath);
			if (PBInferface.AliyunDownloadImage(mBean.type, 1,
					mBean.session_id, mBean.two_man_session_id, mBean.uid,
					mBean.url, DisplayUtil.mWidth, DisplayUtil.mHeight))
				return decodeFile(mPath);
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			progressView.setVisibility(View.GONE);
			// mBitmap is written here on the UI thread. On a null result the placeholder, if any,
			// stays on screen and saving stays unavailable.
			mBitmap = result;
			if (mBitmap != null) {
				mPhotoView.setImageBitmap(mBitmap);
				rightBtn.setVisibility(View.VISIBLE);
			}
		}

	}

	private void initView() {
		mPhotoView = (PhotoView) findViewById(R.id.preview);
		mPhotoView.setZoomable(true);
		mPhotoView.setMaxScale(3.0f);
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
			addToPhoto();
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BitmapUtils.recycleBitmap(mBitmap);
	}

	private Bitmap mBitmap;

	/**
	 * Decodes with DisplayUtil.mWidth and mHeight as bounds, the same sizes passed to the
	 * download.
	 */
	private Bitmap decodeFile(String filePath) {
		return BitmapUtils.decodeFile(this, filePath, DisplayUtil.mWidth,
				DisplayUtil.mHeight);
	}

	private void addToPhoto() {
		if (mBitmap == null) {
			ToastUtil.showToast(getString(R.string.photo_exception));
		} else {
			boolean saved = false;
			try {
				// insertImage returns a content URI on success, so a non-null result means saved.
				// An exception thrown before this assignment leaves saved false, and the finally
				// block then shows the error toast.
				saved = MediaStore.Images.Media.insertImage(getContentResolver(),
						mBitmap, "", "") != null;
				MediaScannerConnection.scanFile(getApplicationContext(),
						new String[] { Environment
								.getExternalStorageDirectory()
								.getAbsolutePath() }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
							}
						});
			} catch (Exception e) {

			} finally {
				ToastUtil.showToast(getString(saved ? R.string.save_album
						: R.string.photo_exception));
			}
		}
	}

}
