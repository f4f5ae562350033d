/*
 * Shows one saved sign-in record read-only. onCreate takes the record id from the intent and
 * closes the screen at once if the id is missing. getQianDao then asks the server for that record
 * and its attachment rows in a single call. The callback turns the first result into mBean and
 * fills the date, address and remark views, and it turns each attachment row into a file URL for
 * the horizontal image list. mBean stays null until that reply arrives, so tapping the address
 * earlier does nothing. Tapping an image or the address opens an image screen or a map screen.
 */
package com.zaldalio.gzk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.zaldalio.gzk.adapter.ImageAdapter;
import com.zaldalio.gzk.bean.SignBean;
import com.zaldalio.gzk.customer.CustomerFullMapActivity;
import com.zaldalio.gzk.customer.CustomerImageActivity;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.util.StringUtil;
import com.zaldalio.gzk.widget.HorizontalListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignReadActivity extends BaseActivity implements View.OnClickListener {

	private TextView tvDate;
	private TextView tvAddress;
	private HorizontalListView listView;
	private ImageAdapter adapter;
	private EditText etDesc;
	private List<String> urlList;
	private ProgressBar progressBar;

	/**
	 * Record loaded by getQianDao's callback; null until then, which startCustomerFullMapActivity
	 * checks before opening the map.
	 */
	private SignBean mBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_read);
		int qiandaoId = getIntent().getIntExtra("QIANDAO_ID", 0);
		// Zero is both the default for a missing extra and the "no record" marker, so the screen
		// closes before any view or listener is set up.
		if (qiandaoId == 0) {
			finish();
			return;
		}
		// initHead must run before getQianDao, because it assigns progressBar, which getQianDao
		// shows straight away.
		initHead();
		initViews();
		tvDate = (TextView) findViewById(R.id.time);
		tvAddress = (TextView) findViewById(R.id.address);
		etDesc = (EditText) findViewById(R.id.embedded_text_editor);
		etDesc.setHint(getString(R.string.no_remark));
		findViewById(R.id.address_layout).setOnClickListener(this);

		getQianDao(qiandaoId);
	}

	private void initViews() {
		listView = (HorizontalListView) findViewById(R.id.img_list);
		// The adapter is built over this same list, so URLs added later in the callback appear
		// only after notifyDataSetChanged.
		urlList = new ArrayList<String>();
		adapter = new ImageAdapter(this, urlList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes urlList directly because the adapter was built over that list.
				startCustomerImageActivity(urlList.get(position));
			}
		});
	}

	private void startCustomerImageActivity(String url) {
		Intent intent = new Intent(this, CustomerImageActivity.class);
		intent.putExtra("URL", url);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initHead() {
		((TextView) findViewById(R.id.title)).setText(getString(R.string.visit_sign));
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.right).setVisibility(View.GONE);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
	}

	private void setSignBean(SignBean bean) {
		String date = bean.qiandaoriqi + " " + bean.qiandaoshijian;
		if (!StringUtil.isEmpty(date)) {
			tvDate.setText(date);
		} else {
			tvDate.setText("");
		}
		String foreign = bean.foreign_display_location;
		// A non-empty foreign_display_location wins over address and is shown in green, while a
		// plain address uses the other color. With neither value the text is cleared and keeps
		// whatever color it had.
		if (!StringUtil.isEmpty(foreign)) {
			tvAddress.setTextColor(getResources().getColor(R.color.font_green));
			tvAddress.setText(foreign);
		} else if (!StringUtil.isEmpty(bean.address)) {
			tvAddress.setTextColor(getResources().getColor(R.color.seperate_bg_color));
			tvAddress.setText(bean.address);
		} else {
			tvAddress.setText("");
		}
		if (!StringUtil.isEmpty(bean.desc)) {
			etDesc.setText(bean.desc);
		} else {
			// With no remark, the editor text itself is set to the no-remark string, not just the
			// hint.
			etDesc.setText(getString(R.string.no_remark));
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.address_layout:
			startCustomerFullMapActivity();
			break;
		default:
			break;
		}
	}

	private void startCustomerFullMapActivity() {
		if (mBean == null) {
			return;
		}
		PoiInfo result = new PoiInfo();
		// Fixed label meaning "current address" for the point shown on the map.
		result.name = "当前地址";
		result.address = mBean.address;
		// LatLng takes latitude first, then longitude.
		LatLng latLng = new LatLng(mBean.latitude, mBean.longitude);
		result.location = latLng;
		Intent intent = new Intent(this, CustomerFullMapActivity.class);
		intent.putExtra("POI_INFO", result);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// adapter is not created when onCreate finished early without an id
		if (adapter != null) {
			adapter.clear();
		}
		super.onDestroy();
	}

	private void getQianDao(int qiandaoId) {
		// bean1 asks the qiandao table for the listed columns of the row whose id equals
		// qiandaoId. bean2 asks qiandaofujian for every row whose qiandao_id matches.
		GetBean bean1 = new GetBean();
		bean1.tableName = "qiandao";
		JSONArray array = new JSONArray();
		array.put("id");
		array.put("user_id");
		array.put("qiandaoriqi");
		array.put("qiandaoshijian");
		array.put("foreign_display_location");
		array.put("longitude");
		array.put("latitude");
		array.put("address");
		array.put("desc");
		array.put("type");
		bean1.givenField = array;
		JSONArray filters = new JSONArray();
		// JSONObject.put declares JSONException, hence the try; if it failed, the filter array
		// would stay empty.
		try {
			JSONObject obj = new JSONObject();
			obj.put("fieldName", "id");
			obj.put("operand", qiandaoId);
			obj.put("operator", "=");
			filters.put(obj);
		} catch (Exception e) {
		}
		bean1.filterArray = filters;
		GetBean bean2 = new GetBean();
		bean2.tableName = "qiandaofujian";
		JSONArray array2 = new JSONArray();
		array2.put("id");
		array2.put("user_id");
		array2.put("file_name");
		array2.put("file_content");
		array2.put("qiandao_id");
		bean2.givenField = array2;
		JSONArray filters2 = new JSONArray();
		try {
			JSONObject obj = new JSONObject();
			obj.put("fieldName", "qiandao_id");
			obj.put("operand", qiandaoId);
			obj.put("operator", "=");
			filters2.put(obj);
		} catch (Exception e) {
		}
		bean2.filterArray = filters2;
		// The spinner is hidden again in both onFinished and onFailed.
		progressBar.setVisibility(View.VISIBLE);
		RequestPostHelper.getTableInfoContent(this, bean1, bean2, new ServerClient.ExcuteFinish() {

			@Override
			public void onFinished(Object object) {
				progressBar.setVisibility(View.GONE);
				try {
					// The first result holds the record, and only its first data row is used. Any
					// exception, such as an empty data array, is swallowed, and the views keep
					// what they showed before.
					ResultBean.Result[] results = ResultBean.getResult(object);
					if (results != null && results.length > 0) {
						ResultBean.Result result = results[0];
						mBean = toSignBean((JSONArray) result.dataArray.get(0), result.map);
						setSignBean(mBean);
						// Attachments are read only when exactly two results come back, the second
						// one being the qiandaofujian query.
						if (results.length == 2) {
							ResultBean.Result result2 = results[1];
							Map<String, Integer> map = result2.map;
							JSONArray dataArray = result2.dataArray;
							if (dataArray != null) {
								for (int i = 0; i < dataArray.length(); i++) {
									String url = toUrl((JSONArray) dataArray.get(i), map);
									urlList.add(url);
								}
								adapter.notifyDataSetChanged();
							}
						}
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailed() {
				progressBar.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * map gives each field name's column position, so values are read by name whatever the column
	 * order. If an index falls outside the row, the opt getters return 0, an empty string or NaN
	 * instead of throwing.
	 */
	private SignBean toSignBean(JSONArray array, Map<String, Integer> map) {
		SignBean bean = new SignBean();

		int index;
		index = ResultBean.getIndex(map, "id");
		bean.id = array.optInt(index);

		index = ResultBean.getIndex(map, "user_id");
		bean.user_id = array.optInt(index);

		index = ResultBean.getIndex(map, "qiandaoriqi");
		bean.qiandaoriqi = array.optString(index);

		index = ResultBean.getIndex(map, "qiandaoshijian");
		bean.qiandaoshijian = array.optString(index);

		index = ResultBean.getIndex(map, "foreign_display_location");
		bean.foreign_display_location = array.optString(index);

		index = ResultBean.getIndex(map, "longitude");
		bean.longitude = array.optDouble(index);

		index = ResultBean.getIndex(map, "latitude");
		bean.latitude = array.optDouble(index);

		index = ResultBean.getIndex(map, "address");
		bean.address = array.optString(index);

		index = ResultBean.getIndex(map, "desc");
		bean.desc = array.optString(index);

		index = ResultBean.getIndex(map, "type");
		bean.type = array.optString(index);
		return bean;
	}

	private String toUrl(JSONArray array, Map<String, Integer> map) {
		// Only the attachment's id is read. The URL is built from the table name, the file_content
		// column and that id, so the file data itself is never parsed here.
		int index = ResultBean.getIndex(map, "id");
		int fileId = array.optInt(index);
		return GInfo.getInstance().getFileUrl("qiandaofujian", "file_content", fileId);
	}
}
