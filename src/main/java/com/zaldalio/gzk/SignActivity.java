/*
 * Records a sign-in (attendance on/off duty, field or visit) with the current place, time, a
 * remark and optional photos, and submits it as an insert into the "qiandao" table. Location
 * callbacks from the shared BDLocationUtil fill the address and time views, and the place picked
 * in SignMapActivity comes back through BDLocationUtil's currentPoiInfo. Photos are kept in the
 * HTTP cache under random keys held in urlList. sign() validates, then sendImageAndSave compresses
 * and uploads each photo off the UI thread, and save() posts the record. On success the uploads
 * are moved to their record file URLs, the cached originals are deleted, the uid is stored in
 * "pref.qiandao" and the activity finishes.
 */
package com.zaldalio.gzk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.search.core.PoiInfo;
import com.zaldalio.gzk.adapter.ImageAdapter;
import com.zaldalio.gzk.customer.CustomerImageActivity;
import com.zaldalio.gzk.customer.bean.SaveBean;
import com.zaldalio.gzk.dialog.ProgressDialog;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.util.BDLocationUtil;
import com.zaldalio.gzk.util.ChatUtil;
import com.zaldalio.gzk.util.DeviceIdUtil;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.Prefutil;
import com.zaldalio.gzk.util.StringUtil;
import com.zaldalio.gzk.util.SystemUtility;
import com.zaldalio.gzk.util.TimeUtil;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.HorizontalListView;
import com.zaldalio.gzk.widget.KeybordDetectorLinearLayout;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class SignActivity extends BaseActivity implements View.OnClickListener, BDLocationUtil.OnLocationListener,
		KeybordDetectorLinearLayout.IKeyboardChanged {
	private TextView tvDate;
	private TextView tvAddress;
	private EditText etDesc;
	private HorizontalListView listView;
	private List<String> urlList;
	private ImageAdapter adapter;
	/**
	 * Keys are the ids returned by uploadFile, values the compressed local paths; written by the
	 * upload thread, then read by save() and copyFile(String, int) on the UI thread.
	 */
	private Map<String, String> fileId2PathMap = new HashMap<String, String>();
	/**
	 * The "FROM" extra: "BrowserWindow" or "CustomerDetailActivity" show the single field/visit
	 * button, anything else including null shows the on/off-duty pair; null also makes setMyResult
	 * return no data.
	 */
	private String mFrom;
	private ScrollView mScrollView;
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign);
		KeybordDetectorLinearLayout view = (KeybordDetectorLinearLayout) findViewById(R.id.keybord_detetor_linearlayout);
		view.setKeyboardStateChangedListener(this);
		mScrollView = (ScrollView) findViewById(R.id.scroll);
		BDLocationUtil.destory();
		mFrom = getIntent().getStringExtra("FROM");
		initHead();
		initViews();

		tvDate = (TextView) findViewById(R.id.time);
		tvAddress = (TextView) findViewById(R.id.address);
		etDesc = (EditText) findViewById(R.id.embedded_text_editor);

		findViewById(R.id.left).setOnClickListener(this);
		findViewById(R.id.address_layout).setOnClickListener(this);
		findViewById(R.id.take_photo).setOnClickListener(this);
		if (mFrom != null && (mFrom.equals("BrowserWindow") || mFrom.equals("CustomerDetailActivity"))) {
			findViewById(R.id.waiqin_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.kaoqin_layout).setVisibility(View.GONE);
			findViewById(R.id.waiqin).setOnClickListener(this);
			Button btn = (Button) findViewById(R.id.waiqin);
			if (mFrom != null && mFrom.equals("CustomerDetailActivity")) {
				btn.setText(getString(R.string.visit_sign));
			} else {
				btn.setText(getString(R.string.field_sign));
			}
		} else {
			findViewById(R.id.waiqin_layout).setVisibility(View.GONE);
			findViewById(R.id.kaoqin_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.shangban).setOnClickListener(this);
			findViewById(R.id.xiaban).setOnClickListener(this);
		}
		// Registered here and removed in onDestroy, so this screen only gets location callbacks
		// while it exists.
		BDLocationUtil.getInstance().addLocationListener(this);
	}

	private void initViews() {
		listView = (HorizontalListView) findViewById(R.id.img_list);
		// The upload thread iterates this list while the UI thread may add or remove photos;
		// copy-on-write iteration works on a snapshot, so neither side throws
		// ConcurrentModificationException.
		urlList = new CopyOnWriteArrayList<String>();
		adapter = new ImageAdapter(this, urlList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes urlList directly because the adapter was built on this same
				// list.
				startCustomerImageActivity(urlList.get(position));
			}
		});
	}

	private void startCustomerImageActivity(String url) {
		Intent intent = new Intent(this, CustomerImageActivity.class);
		intent.putExtra("URL", url);
		intent.putExtra("FROM", "SignActivity");
		// Request code 1: a RESULT_OK reply carrying "URL" removes that photo in onActivityResult.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BDLocationUtil.getInstance().startWithCheck(this);
	}

	private void initHead() {
		TextView tvTitle = (TextView) findViewById(R.id.title);
		if (mFrom != null && mFrom.equals("BrowserWindow")) {
			tvTitle.setText(getString(R.string.field_sign));
		} else if (mFrom != null && mFrom.equals("CustomerDetailActivity")) {
			tvTitle.setText(getString(R.string.visit_sign));
		} else {
			tvTitle.setText(getString(R.string.attendance_sign));
		}
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.right).setVisibility(View.GONE);
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location != null) {
			String loc = location.getAddrStr();
			String address;
			if (TextUtils.isEmpty(loc)) {
				// When the reverse-geocoded address is empty, the label falls back to the raw
				// latitude and longitude.
				address = "当前地址经纬度(" + location.getLatitude() + "," + location.getLongitude() + ")";
			} else {
				address = loc;
			}
			setCurrentAddress(address);
		}
	}

	@Override
	public void onGetPoiResult(List<PoiInfo> mPList) {

	}

	private void setCurrentAddress(String address) {
		// A non-empty matchAddress wins over the passed address and is shown green; otherwise the
		// passed text is shown grey.
		String matchAdress = BDLocationUtil.getInstance().matchAddress;
		if (!TextUtils.isEmpty(matchAdress)) {
			tvAddress.setTextColor(getResources().getColor(R.color.font_green));
			tvAddress.setText(matchAdress);
		} else {
			tvAddress.setTextColor(getResources().getColor(R.color.seperate_bg_color));
			tvAddress.setText(address);
		}

		// The server date is preferred over the device clock; sign() later splits this text on a
		// space into day and time, so both sources must use that layout.
		String serverDate = BDLocationUtil.getInstance().serverDate;
		if (!StringUtil.isEmpty(serverDate)) {
			tvDate.setText(serverDate);
		} else {
			long curTime = System.currentTimeMillis();
			tvDate.setText(TimeUtil.formatTimeStamp(curTime));
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.shangban:
			sign("上班");
			break;
		case R.id.xiaban:
			sign("下班");
			break;
		case R.id.waiqin:
			sign("外勤");
			break;
		case R.id.address_layout:
			startSignMapActivity();
			break;
		case R.id.take_photo:
			ChatUtil.takePhotoForCamera(this);
			break;
		case R.id.left:
			BDLocationUtil.getInstance().start(this);
			break;
		default:
			break;
		}
	}

	private void startSignMapActivity() {
		Intent intent = new Intent(this, SignMapActivity.class);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every non-OK result is dropped here, so the cases below never run on a cancelled
		// request.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case 0:
			setAddress();
			break;
		case 1:
			String url = data.getStringExtra("URL");
			if (url != null) {
				urlList.remove(url);
				adapter.notifyDataSetChanged();
			}
			break;
		case ChatUtil.REQUEST_CODE_TAKE_PICTURE:
			doTakePhoto();
			break;
		default:
			break;
		}
	}

	private void doTakePhoto() {
		String tmpUrl = "http://" + UUID.randomUUID().toString();
		copyFile(ChatUtil.PHOTO_TAKE_PATH, tmpUrl);
		urlList.add(tmpUrl);
		adapter.notifyDataSetChanged();
		// Scrolls to photo count × first child width, e.g. 3 photos of width 120 give 360, aiming
		// at the newly added end of the strip.
		if (listView.getChildCount() > 0) {
			int width = listView.getChildAt(0).getMeasuredWidth();
			int scroll = urlList.size() * width;
			listView.scrollTo(scroll);
		}
	}

	private void setAddress() {
		PoiInfo poi = BDLocationUtil.getInstance().currentPoiInfo;
		if (poi != null) {
			// The map list entry with this fixed name is routed through setCurrentAddress so the
			// matchAddress and time rules apply; any other POI shows its name in grey.
			if (!TextUtils.isEmpty(poi.name) && poi.name.equals("当前地址")) {
				setCurrentAddress(poi.address);
			} else {
				tvAddress.setTextColor(getResources().getColor(R.color.seperate_bg_color));
				tvAddress.setText(poi.name);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Listener removal and cancel happen before super.onDestroy(), and the shared instance is
		// torn down last.
		adapter.clear();
		BDLocationUtil.getInstance().removeLocationListener(this);
		BDLocationUtil.getInstance().cancel();
		super.onDestroy();
		BDLocationUtil.destory();
	}

	/**
	 * Each check below, on failing, shows a toast and returns before any request is sent; the
	 * order is network, location check, account, time, place, remark.
	 */
	private void sign(final String signStr) {
		if (!SystemUtility.isNetWorking(this)) {
			ToastUtil.showToast(getString(R.string.sign_no_network));
			return;
		}
		BDLocationUtil.getInstance().isSign = true;
		// When startWithCheck returns true, signing stops here without a toast from this method.
		boolean isSecurity = BDLocationUtil.getInstance().startWithCheck(this);
		if (isSecurity) {
			return;
		}
		int uid = GInfo.getInstance().uid;
		// 0 means no successful sign has been stored on this device (save() writes the uid after
		// success), so any account may sign; after that only the stored uid may.
		int lastUid = Prefutil.getInt(this, "pref.qiandao", 0);
		if (lastUid != 0) {
			if (lastUid != uid) {
				// 不能替人打卡 或 不同账号不能打卡
				ToastUtil.showToast(getString(R.string.sign_no_replace));
				return;
			}
		}
		String dateTime = tvDate.getText().toString();
		// The empty text and the placeholder literal both mean no time has been shown yet.
		if (TextUtils.isEmpty(dateTime) || dateTime.equals("未设置")) {
			ToastUtil.showToast(getString(R.string.refresh_loc));
			return;
		}

		String day = "";
		String time = "";
		// A time text without a space sets day to the whole text, then indexing [1] throws and
		// time stays "".
		try {
			day = dateTime.split(" ")[0];
			time = dateTime.split(" ")[1];
		} catch (Exception e) {

		}
		PoiInfo curPoiInfo = BDLocationUtil.getInstance().currentPoiInfo;
		if (curPoiInfo == null) {
			ToastUtil.showToast(getString(R.string.sign_address_error));
			return;
		}
		// Coordinates and address sent come from currentPoiInfo, not from the text in tvAddress.
		double latitude = curPoiInfo.location.latitude;
		double longitude = curPoiInfo.location.longitude;
		String address = curPoiInfo.address;

		String desc = etDesc.getText().toString();
		// A remark is required only when matchAddress is empty.
		if (!TextUtils.isEmpty(BDLocationUtil.getInstance().matchAddress) || !TextUtils.isEmpty(desc)) {

		} else {
			ToastUtil.showToast(getString(R.string.remark_no_empty));
			return;
		}

		final SaveBean bean = new SaveBean();
		bean.tableName = "qiandao";
		bean.operate = "insert";
		JSONObject obj = new JSONObject();
		try {
			obj.put("user_id", uid);
			obj.put("qiandaoriqi", day);
			obj.put("qiandaoshijian", time);
			obj.put("longitude", longitude);
			obj.put("latitude", latitude);
			obj.put("address", address);
			obj.put("desc", desc);
			obj.put("type", signStr);
			obj.put("shoujibiaoshi", DeviceIdUtil.getDeviceId(this));
		} catch (Exception e) {
		}
		bean.newFieldValue = obj;
		sendImageAndSave(bean);
	}

	private void save(final SaveBean bean) {
		// Each upload id maps to its file name plus ".jpg" under "qiandaofujian"; with no photos
		// no attachValue is set.
		if (fileId2PathMap != null && fileId2PathMap.size() > 0) {
			JSONObject attachObj = new JSONObject();
			try {
				JSONObject value = new JSONObject();
				for (String key : fileId2PathMap.keySet()) {
					String path = fileId2PathMap.get(key);
					File file = new File(path);
					value.put(key, file.getName() + ".jpg");
				}
				attachObj.put("qiandaofujian", value);
			} catch (Exception e) {
			}
			bean.attachValue = attachObj;
		}
		RequestPostHelper.saveTableContent(this, bean, new ServerClient.ExcuteFinish() {

			@Override
			public void onFinished(Object obj) {
				// The progress dialog is cleared before parsing, so a missing "errCode" (getInt
				// throws, caught below) leaves the screen open without any toast.
				ProgressDialog.clearAll();
				JSONObject j = (JSONObject) obj;
				try {
					if (j != null) {
						int errCode = j.getInt("errCode");
						if (errCode == 0) {
							int id = 0;
							JSONObject attachJson = j.optJSONObject("newPrimaryKeyValue");
							if (attachJson != null) {
								id = attachJson.optInt("id");
							}
							// "qiandaofujian" here maps each upload id to its new record id;
							// optInt gives 0 for an id the server left out.
							attachJson = j.optJSONObject("attachTable2FileId2RecordId");
							if (attachJson != null) {
								JSONObject fileIdObj = attachJson.optJSONObject("qiandaofujian");
								if (fileIdObj != null) {
									if (fileId2PathMap != null) {
										if (fileId2PathMap.size() > 0) {
											for (String fieldName : fileId2PathMap.keySet()) {
												int recordId = fileIdObj.optInt(fieldName);
												copyFile(fieldName, recordId);
											}
										}
									}
								}

							}
							// All cached originals are removed only after a successful save, so a
							// failed attempt can be retried with the same photos.
							for (String url : urlList) {
								FileUtil.deleteFile(FileUtil.getHttpCachePath(url));
							}
							// The result is set before finish() so the caller receives it.
							setMyResult(id);
							Prefutil.setInt(SignActivity.this, "pref.qiandao", GInfo.getInstance().uid);
							ToastUtil.showToast(getString(R.string.sign_success));
							finish();
						} else {
							String errMsg = j.optString("errMsg");
							if (!TextUtils.isEmpty(errMsg)) {
								ToastUtil.showToast(errMsg);
							} else {
								ToastUtil.showToast(getString(R.string.sign_error));
							}
						}
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailed() {
				ToastUtil.showToast(getString(R.string.sign_error));
				ProgressDialog.clearAll();
			}

		});
	}

	private void setMyResult(int id) {
		// With no "FROM" extra the caller gets no data back.
		if (mFrom == null) {
			return;
		}
		Intent data = new Intent();
		data.putExtra("QIANDAO_ID", id);
		// Returns the address text as displayed, which may be matchAddress or a POI name.
		data.putExtra("ADDRESS", tvAddress.getText().toString());
		setResult(RESULT_OK, data);
	}

	/**
	 * Returns the compressed copy's path in the image folder. The uncompressed cached photo is kept
	 * until the sign succeeds.
	 */
	private String getCompressFile(String path) {
		String defaultFilePath = FileUtil.getHttpCachePath(path);
		String newPath = FileUtil.compressFile(defaultFilePath, 4);
		String newFilePath = FileUtil.getImageFolder() + newPath;
		return newFilePath;
	}

	/**
	 * Uploads run off the UI thread and stop at the first failure. save() then runs back on the UI
	 * thread, after every fileId2PathMap write. Always returns false.
	 */
	private boolean sendImageAndSave(final SaveBean bean) {
		ProgressDialog.getInstance(this).show(getString(R.string.sign_save));
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Cleared on every attempt so ids from an earlier failed round are not attached to
				// this record.
				fileId2PathMap.clear();
				boolean isOk = true;
				for (String path : urlList) { // 上传图片
					String newPath = getCompressFile(path);
					isOk = sendImage(newPath);
					if (!isOk) {
						break;
					}
				}
				// A final copy is needed for the inner Runnable; it is false as soon as one upload
				// fails.
				final boolean allOk = isOk;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (allOk) {
							save(bean);
						} else {
							ProgressDialog.clearAll();
							ToastUtil.showToast(getString(R.string.sign_error));
						}
					}
				});
			}
		}).start();
		return false;
	}

	/**
	 * Runs on the upload thread; a null id from uploadFile reports failure and stores nothing.
	 */
	private boolean sendImage(String path) {
		File file = new File(path);
		String uri = RequestPostHelper.uploadFile(this, Uri.fromFile(file));
		if (uri != null) {
			fileId2PathMap.put(uri, path);
		} else {
			return false;
		}
		return true;
	}

	private void copyFile(String fromPath, String toPath) {
		// toPath is a key turned into its HTTP cache path; the source file is deleted after the
		// copy.
		FileUtil.copyAFile(fromPath, FileUtil.getHttpCachePath(toPath));
		FileUtil.deleteFile(fromPath);
	}

	/**
	 * Moves the compressed upload for this id to the cache path of the record's
	 * "qiandaofujian"/"file_content" URL built from recordId.
	 */
	private void copyFile(String fieldName, int recordId) {
		String fromPath = fileId2PathMap.get(fieldName);
		String toPath = GInfo.getInstance().getFileUrl("qiandaofujian", "file_content", recordId);
		copyFile(fromPath, toPath);
	}

	@Override
	public void onKeyboardShown() {
		scroll();
	}

	@Override
	public void onKeyboardHidden() {

	}

	private void scroll() {
		// Scrolls the form to its bottom 100 ms after the keyboard appears, through mHandler.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mScrollView.fullScroll(ScrollView.FOCUS_DOWN);// 滚动到列表最底部
			}
		}, 100);
	}

}
