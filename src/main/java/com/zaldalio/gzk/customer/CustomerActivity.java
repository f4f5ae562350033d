/*
 * Edits or creates one customer record on a screen of labelled rows, and lists that customer's
 * contacts. onCreate picks insert or update mode from whether a CustomerBean came in the intent.
 * It then lays out the fixed rows and fills them from the bean, or from a cached copy under its
 * id. For an existing customer it fetches the customer row and its non-deleted contacts in one
 * request. Row taps open helper screens through startActivityForResult, and onActivityResult
 * writes their answers back into rows or into the picked coordinates. save gathers every row into
 * a JSONObject and posts it as an insert or update; on success it switches to update mode, caches
 * the bean and hands it back to the caller.
 */
package com.zaldalio.gzk.customer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.AreaBean;
import com.zaldalio.gzk.customer.bean.ContactBean;
import com.zaldalio.gzk.customer.bean.CustomerBean;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.customer.bean.SaveBean;
import com.zaldalio.gzk.dialog.ConfirmDialog;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.global.Constants;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.util.CacheUtil;
import com.zaldalio.gzk.util.PhoneUtil;
import com.zaldalio.gzk.util.StringUtil;
import com.zaldalio.gzk.util.SystemUtility;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.AddressPickerView;
import com.zaldalio.gzk.widget.OptionListDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerActivity extends CustomerBaseActivity implements View.OnClickListener, DialogInterface.OnClickListener {

	/**
	 * Customer being edited; null only while creating one that has not been saved. save replaces
	 * it with a fresh bean built from the rows, and getContactList replaces it with the server
	 * copy.
	 */
	private CustomerBean mBean;
	/**
	 * Either "insert" or "update". It is sent as the save operation and flipped to "update" after
	 * a successful save, so saving the same screen again updates instead of inserting a second
	 * record.
	 */
	private String operate;
	/**
	 * Labels of the optional rows already shown, whether filled from the bean or added from
	 * MoreActivity; sent to MoreActivity as CHECK_LIST.
	 */
	private ArrayList<String> checkedList = new ArrayList<String>();
	/**
	 * Created on the first tap of the region row and reused afterwards.
	 */
	private AddressPickerView mAddressPickerView;
	/**
	 * Coordinates picked on the map screen in this session. 0 means nothing was picked, and then
	 * save and doAddress fall back to the bean's own coordinates.
	 */
	private double longitude = 0;
	private double latitude = 0;
	/**
	 * Long-press menu for a contact row; its option indexes follow the list order built in
	 * initDialog.
	 */
	private OptionListDialog mDialog;
	private ProgressBar progressBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer);
		// No bean in the intent means a new customer.
		mBean = (CustomerBean) getIntent().getSerializableExtra("CUSTOMER_BEAN");
		if (mBean == null) {
			operate = "insert";
		}  else {
			operate = "update";
			// A cached copy under this id, such as one stored by saveBean, takes the place of the
			// bean from the intent when one exists.
			CustomerBean cBean = (CustomerBean) CacheUtil.readCache(this, CacheUtil.TYPE_CUSTOMER, "" + mBean.id);
			if (cBean != null) {
				mBean = cBean;
			}
		}
		// initHead needs operate to choose the title and assigns progressBar, which getContactList
		// shows. So it must run after the mode is chosen and before the fetch.
		initHead();
		
		// These containers are assigned before any addItem or addContactItem call.
		mList = (LinearLayout) findViewById(R.id.my_list);
		mContactList = (LinearLayout) findViewById(R.id.contact_list);
		findViewById(R.id.add_more).setOnClickListener(this);
		findViewById(R.id.add_contact).setOnClickListener(this);
		// These seven rows are added on every start; optional rows come later, from initData or
		// after MoreActivity returns.
		addItem(Constants.getCustemItem("客户名称"));
		addItem(Constants.getCustemItem("省，市，区"));
		addItem(Constants.getCustemItem("详细地址"));
		addItem(Constants.getCustemItem("联系人"));
		addItem(Constants.getCustemItem("手机"));
		addItem(Constants.getCustemItem("座机"));
		addItem(Constants.getCustemItem("备注"));
		// Fills the rows from the intent or cached bean at once; getContactList calls initData
		// again with the server copy.
		initData();
		if (mBean != null) {
			getContactList();
		}
		initDialog();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the screen comes back, including after every helper screen closes.
		clearFocus();
	}


	/**
	 * Copies each non-empty bean field into the row with the matching label. The first seven rows
	 * already exist, so they only need setText. Each remaining field first gets its row created
	 * and its label recorded in checkedList, so MoreActivity treats it as already chosen. Empty
	 * fields leave their row untouched or absent.
	 */
	private void initData() {
		if (mBean != null) {
			if (!StringUtil.isEmpty(mBean.company_name)) {
				setText("客户名称", mBean.company_name);
			}
			if (!StringUtil.isEmpty(mBean.shengshiqu)) {
				setText("省，市，区", mBean.shengshiqu);
			}
			if (!StringUtil.isEmpty(mBean.xiangxidizhi)) {
				setText("详细地址", mBean.xiangxidizhi);
			}
			if (!StringUtil.isEmpty(mBean.lianxiren)) {
				setText("联系人", mBean.lianxiren);
			}
			if (!StringUtil.isEmpty(mBean.mobile)) {
				setText("手机", mBean.mobile);
			}
			if (!StringUtil.isEmpty(mBean.phone)) {
				setText("座机", mBean.phone);
			}
			if (!StringUtil.isEmpty(mBean.beizhu)) {
				setText("备注", mBean.beizhu);
			}
			if (!StringUtil.isEmpty(mBean.kehujibie)) {
				addItem(Constants.getCustemItem("客户级别"));
				setText("客户级别", mBean.kehujibie);
				checkedList.add("客户级别");
			}
			if (!StringUtil.isEmpty(mBean.genjinzhuangtai)) {
				addItem(Constants.getCustemItem("跟进状态"));
				setText("跟进状态", mBean.genjinzhuangtai);
				checkedList.add("跟进状态");
			}
			if (!StringUtil.isEmpty(mBean.kehulaiyuan)) {
				addItem(Constants.getCustemItem("客户来源"));
				setText("客户来源", mBean.kehulaiyuan);
				checkedList.add("客户来源");
			}
			if (!StringUtil.isEmpty(mBean.hangye)) {
				addItem(Constants.getCustemItem("行业"));
				setText("行业", mBean.hangye);
				checkedList.add("行业");
			}
			if (!StringUtil.isEmpty(mBean.postcode)) {
				addItem(Constants.getCustemItem("邮政编码"));
				setText("邮政编码", mBean.postcode);
				checkedList.add("邮政编码");
			}
			if (!StringUtil.isEmpty(mBean.fax)) {
				addItem(Constants.getCustemItem("传真"));
				setText("传真", mBean.fax);
				checkedList.add("传真");
			}
			if (!StringUtil.isEmpty(mBean.gongshiwangzhi)) {
				addItem(Constants.getCustemItem("公司网址"));
				setText("公司网址", mBean.gongshiwangzhi);
				checkedList.add("公司网址");
			}
			if (!StringUtil.isEmpty(mBean.weibo)) {
				addItem(Constants.getCustemItem("微博"));
				setText("微博", mBean.weibo);
				checkedList.add("微博");
			}
			if (!StringUtil.isEmpty(mBean.zongrenshu)) {
				addItem(Constants.getCustemItem("总人数"));
				setText("总人数", mBean.zongrenshu);
				checkedList.add("总人数");
			}
			if (!StringUtil.isEmpty(mBean.xiaoshoujine)) {
				addItem(Constants.getCustemItem("销售额(元)"));
				setText("销售额(元)", mBean.xiaoshoujine);
				checkedList.add("销售额(元)");
			}
		}
	}

	/**
	 * Sets the title by mode and routes the back and save buttons to onClick.
	 */
	private void initHead() {
		TextView title = (TextView) findViewById(R.id.title);
		if (operate.equals("insert"))
			title.setText("新建客户");
		else
			title.setText("编辑客户");
		findViewById(R.id.back).setOnClickListener(this);
		Button rightBtn = (Button) findViewById(R.id.rightBtn);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("保存");
		rightBtn.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
	}
	
	/**
	 * Builds two queries that are sent together. The first asks for the customer row with this id
	 * on table "kehu". The second asks for its contacts on "kehu_lianxiren" where kehu_id equals
	 * the id and deleted equals "false". Each givenField array names the columns to return, and
	 * toCustomerBean and toContactBean read the same names back through the result's column map.
	 */
	private void getContactList() {
		GetBean bean = new GetBean();
		bean.tableName = "kehu";
		bean.beginRow = 0;
		JSONArray filterArray = new JSONArray();
		try {
			JSONObject obj = new JSONObject();
			obj.put("fieldName", "id");
			obj.put("operand", mBean.id);
			obj.put("operator", "=");
			filterArray.put(obj);
		} catch (Exception e) {
			
		}
		bean.filterArray = filterArray;
		
		JSONArray givenField = new JSONArray();
		givenField.put("id");
		givenField.put("company_name");
		givenField.put("shengshiqu");
		givenField.put("xiangxidizhi");
		givenField.put("longitude");
		givenField.put("latitude");
		
		// The contact name comes back under "lianxiren_name" and is mapped to the lianxiren field.
		givenField.put("lianxiren_name");
		givenField.put("mobile");
		givenField.put("phone");
		givenField.put("beizhu");
		
		givenField.put("kehujibie");
		givenField.put("genjinzhuangtai");
		givenField.put("kehulaiyuan");
		givenField.put("hangye");
		
		givenField.put("postcode");
		givenField.put("fax");
		givenField.put("gongshiwangzhi");
		givenField.put("weibo");
		
		givenField.put("zongrenshu");
		givenField.put("xiaoshoujine");

		bean.givenField = givenField;
		
		GetBean beanContact = new GetBean();
		beanContact.tableName = "kehu_lianxiren";
		beanContact.beginRow = 0;
		JSONArray filterArrayContact = new JSONArray();
		try {
			JSONObject obj = new JSONObject();
			obj.put("fieldName", "kehu_id");
			obj.put("operand", mBean.id);
			obj.put("operator", "=");
			filterArrayContact.put(obj);
			
			JSONObject obj2 = new JSONObject();
			obj2.put("fieldName", "deleted");
			obj2.put("operand", "false");
			obj2.put("operator", "=");
			filterArrayContact.put(obj2);
		} catch (Exception e) {
			
		}
		beanContact.filterArray = filterArrayContact;
		
		JSONArray givenField2 = new JSONArray();
		givenField2.put("id");
		givenField2.put("kehu_id");
		
		givenField2.put("company_name");
		givenField2.put("mingpian_file_name");
		givenField2.put("mingpian_file_content");
		
		givenField2.put("name");
		givenField2.put("zhiwu");
		givenField2.put("mobile");
		givenField2.put("phone");
		
		givenField2.put("zaizhizhuangtai");
		givenField2.put("email");
		givenField2.put("weixin");
		givenField2.put("qq");
		
		givenField2.put("beizhu");
		givenField2.put("department");
		givenField2.put("weibo");
		givenField2.put("shengfen");
		
		givenField2.put("postcode");
		givenField2.put("sex");
		givenField2.put("chushengriqi");
		beanContact.givenField = givenField2;
		
		// Stays visible until one of the two callbacks hides it.
		progressBar.setVisibility(View.VISIBLE);
		RequestPostHelper.getTableInfoContent(this, bean, beanContact, new ServerClient.ExcuteFinish() {
			
			@Override
			public void onFinished(Object object) {
				try {
					// The code treats results[0] as the customer query and results[1], when there
					// are exactly two, as the contact query.
					ResultBean.Result[] results = ResultBean.getResult(object);
					if (results != null && results.length > 0) {
						ResultBean.Result result = results[0];
						// Only the first customer row is used. It replaces mBean, refreshes the
						// rows and is cached through saveBean.
						mBean = toCustomerBean((JSONArray) result.dataArray.get(0), result.map);
						initData();
						saveBean();
						if (results.length == 2) {
							ResultBean.Result contactResult = results[1];
							Map<String, Integer> contactMap = contactResult.map;
							JSONArray array = contactResult.dataArray;
							if (array != null) {
								// Each contact row becomes a ContactBean with its own row in the
								// contact list.
								for (int i = 0; i < array.length(); i++) {
									ContactBean cBean = toContactBean((JSONArray) array.get(i), contactMap);
									addContactItem(cBean);
								}
							}
						}
					} 
				} catch (Exception e) {
					
				}
				progressBar.setVisibility(View.GONE);
			}
			
			@Override
			public void onFailed() {
				progressBar.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Stores the bean under its id as a string, the same key onCreate reads back.
	 */
	private void saveBean() {
		CacheUtil.save(this, CacheUtil.TYPE_CUSTOMER, "" + mBean.id, mBean);
	}
	
	/**
	 * Reads one result row by position: getIndex turns a column name into its index in the row
	 * array. The org.json opt readers give "" for a missing string, 0 for a missing int and NaN
	 * for a missing double. So an absent longitude or latitude becomes NaN, which is why the
	 * coordinate checks elsewhere test isNaN as well as zero.
	 */
	private CustomerBean toCustomerBean(JSONArray dataArray, Map<String, Integer> map) {
		CustomerBean customer = new CustomerBean();
		customer.id = dataArray.optInt(ResultBean.getIndex(map, "id"));
		customer.company_name = dataArray.optString(ResultBean.getIndex(map, "company_name"));
		customer.shengshiqu = dataArray.optString(ResultBean.getIndex(map, "shengshiqu"));
		customer.xiangxidizhi = dataArray.optString(ResultBean.getIndex(map, "xiangxidizhi"));
		customer.longitude = dataArray.optDouble(ResultBean.getIndex(map, "longitude"));
		customer.latitude = dataArray.optDouble(ResultBean.getIndex(map, "latitude"));
		
		customer.lianxiren = dataArray.optString(ResultBean.getIndex(map, "lianxiren_name"));
		customer.mobile = dataArray.optString(ResultBean.getIndex(map, "mobile"));
		customer.phone = dataArray.optString(ResultBean.getIndex(map, "phone"));
		customer.beizhu = dataArray.optString(ResultBean.getIndex(map, "beizhu"));
		
		customer.kehujibie = dataArray.optString(ResultBean.getIndex(map, "kehujibie"));
		customer.genjinzhuangtai = dataArray.optString(ResultBean.getIndex(map, "genjinzhuangtai"));
		customer.kehulaiyuan = dataArray.optString(ResultBean.getIndex(map, "kehulaiyuan"));
		customer.hangye = dataArray.optString(ResultBean.getIndex(map, "hangye"));
		
		customer.postcode = dataArray.optString(ResultBean.getIndex(map, "postcode"));
		customer.fax = dataArray.optString(ResultBean.getIndex(map, "fax"));
		customer.gongshiwangzhi = dataArray.optString(ResultBean.getIndex(map, "gongshiwangzhi"));
		customer.weibo = dataArray.optString(ResultBean.getIndex(map, "weibo"));
		
		customer.zongrenshu = dataArray.optString(ResultBean.getIndex(map, "zongrenshu"));
		customer.xiaoshoujine = dataArray.optString(ResultBean.getIndex(map, "xiaoshoujine"));
		return customer;
	}
	
	/**
	 * Same positional lookup as toCustomerBean, for one row of the contact query; every column
	 * named in givenField2 is read.
	 */
	private ContactBean toContactBean(JSONArray dataArray, Map<String, Integer> map) {
		ContactBean contact = new ContactBean();
		contact.id = dataArray.optInt(ResultBean.getIndex(map, "id"));
		contact.kehu_id = dataArray.optInt(ResultBean.getIndex(map, "kehu_id"));
		contact.company_name = dataArray.optString(ResultBean.getIndex(map, "company_name"));
		contact.mingpian_file_name = dataArray.optString(ResultBean.getIndex(map, "mingpian_file_name"));
		contact.mingpian_file_content = dataArray.optString(ResultBean.getIndex(map, "mingpian_file_content"));
		contact.name = dataArray.optString(ResultBean.getIndex(map, "name"));
		
		contact.zhiwu = dataArray.optString(ResultBean.getIndex(map, "zhiwu"));
		contact.phone = dataArray.optString(ResultBean.getIndex(map, "phone"));
		contact.mobile = dataArray.optString(ResultBean.getIndex(map, "mobile"));
		contact.weixin = dataArray.optString(ResultBean.getIndex(map, "weixin"));
				
		contact.qq = dataArray.optString(ResultBean.getIndex(map, "qq"));
		contact.zaizhizhuangtai = dataArray.optString(ResultBean.getIndex(map, "zaizhizhuangtai"));
		contact.email = dataArray.optString(ResultBean.getIndex(map, "email"));
		contact.beizhu = dataArray.optString(ResultBean.getIndex(map, "beizhu"));
				
		contact.department = dataArray.optString(ResultBean.getIndex(map, "department"));
		contact.weibo = dataArray.optString(ResultBean.getIndex(map, "weibo"));
		contact.shengfen = dataArray.optString(ResultBean.getIndex(map, "shengfen"));
		contact.postcode = dataArray.optString(ResultBean.getIndex(map, "postcode"));
				
		contact.sex = dataArray.optString(ResultBean.getIndex(map, "sex"));
		contact.chushengriqi = dataArray.optString(ResultBean.getIndex(map, "chushengriqi"));
		return contact;
	}

	/**
	 * Request codes: 0 MoreActivity, 1 new contact, 2 map, 3 remark, 4 option picker, 6 edited
	 * contact. A result other than RESULT_OK changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == 0) {
			ArrayList<String> list = data.getStringArrayListExtra("MORE_LIST");
			if (list != null) {
				Iterator<String> it = list.iterator();
				while (it.hasNext()) {
					String more = it.next();
					// Each newly chosen label is recorded and gets an empty row.
					checkedList.add(more);
					addItem(Constants.getCustemItem(more));
				}
			}
		} else if (requestCode == 1) {
			ContactBean contact = (ContactBean) data.getSerializableExtra("CONTACT_BEAN");
			if (contact != null) {
				addContactItem(contact);
			}
		} else if (requestCode == 2) {
			PoiInfo poi = (PoiInfo) data.getParcelableExtra("POI_INFO");
			if (poi != null) {
				// A map pick fills the address row only when the user has typed none, and it skips
				// the literal "地图中心位置". The coordinates are kept either way.
				if (StringUtil.isEmpty(getText("详细地址"))) {
					if (!StringUtil.isEmpty(poi.address) && !poi.address.equals("地图中心位置")) {
						setText("详细地址", poi.address);
					}
				} 
				if (poi.location != null) {
					longitude = poi.location.longitude;
					latitude = poi.location.latitude;
				}
			}
		} else if (requestCode == 3) {
			// 备注
			String mark = data.getStringExtra("MARK");
			setText("备注", mark);
		} else if (requestCode == 4) {
			// 选择
			String value = data.getStringExtra("SELECT_VALUE");
			// SELECT carries back the label sent by startSelectActivity, so the value goes to the
			// row it came from.
			String select = data.getStringExtra("SELECT");
			if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(select)) {
				setText(select, value);
			}
		} else if (requestCode == 6) {
			ContactBean contact = (ContactBean) data.getSerializableExtra("CONTACT_BEAN");
			if (contact != null) {
				// Refreshes the intent handed back to the caller before the contact row is
				// updated.
				setResult();
				setContactText(contact);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The base class handles the click first; the switch then covers this screen's own views.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.rightBtn:
			save(0);
			break;
		case R.id.add_contact:
			startContactActivity(null);
			break;
		case R.id.add_more:
			startMoreActivity();
			break;
		// Row taps carry either a label string or a ContactBean in their tag, and doMoreNode tells
		// them apart.
		case R.id.node_layout:
			doMoreNode(v.getTag());
			break;
		case R.id.node_address:
			doAddress((String)v.getTag());
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the contact menu once. The ContactBean passed to setTitle in onLongClick reaches the
	 * listener as obj. Indexes 0 to 2 call, text or copy the contact's mobile and index 3 deletes
	 * the contact. Index 4, the last entry, falls to default and does nothing.
	 */
	private void initDialog() {
		mDialog = new OptionListDialog();
		ArrayList<String> list = new ArrayList<String>();
		list.add("拨打电话");
		list.add("发送短信");
		list.add("复制");
		list.add("删除");
		list.add("取消");
		
		mDialog.createDialog(this, list);
		mDialog.setOnDialogClickListener(new OptionListDialog.OnDialogClickListener() {
			
			@Override
			public void onClick(Object obj, int which) {
				final ContactBean cbean = (ContactBean) obj;
				switch (which) {
				case 0:
					if (!StringUtil.isEmpty(cbean.mobile)) {
						SystemUtility.doCall(CustomerActivity.this, cbean.mobile);
					} else {
						ToastUtil.showToast("电话为空");
					}
					break;
				case 1:
					// 发送短信
					if (!StringUtil.isEmpty(cbean.mobile)) {
						SystemUtility.doSendSMSTo(CustomerActivity.this, cbean.mobile);
					} else {
						ToastUtil.showToast("电话为空");
					}
					break;
				case 2:
					// 复制
					if (!TextUtils.isEmpty(cbean.mobile)) {
						SystemUtility.doCopy(CustomerActivity.this, cbean.mobile);
					} else {
						ToastUtil.showToast("电话为空");
					}
					break;
				case 3:
					// 删除
					deleteWithCheck(cbean);
					break;
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * Asks for confirmation; only the confirm button reaches delete, and cancel does nothing.
	 */
	private void deleteWithCheck(final ContactBean bean) {
		ConfirmDialog confirm = new ConfirmDialog(this, "删除联系人", "是否删除联系人?",
				"取消", "确定");
		confirm.setConfirmListener(new ConfirmDialog.ConfirmListener() {

			@Override
			public void onConfirmListener() {
				delete(bean);
			}

			@Override
			public void onCancelListener() {
				
			}
		});
		confirm.show();
	}
	
	/**
	 * Posts a delete on "kehu_lianxiren" keyed by the contact id, and both callbacks cancel the
	 * progress dialog. errCode is read with optInt, so a reply without it counts as 0 and is
	 * handled as success, which removes the row locally. Otherwise the server's errMsg is shown,
	 * or a generic failure text when errMsg is empty.
	 */
	private void delete(final ContactBean cbean) {
		SaveBean saveBean = new SaveBean();
		saveBean.tableName = "kehu_lianxiren";
		saveBean.operate = "delete";
		
		JSONObject primaryKey = new JSONObject();
		try {
			primaryKey.put("id", cbean.id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		saveBean.oldPrimaryKeyValue = primaryKey;
		final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(this, "正在删除...", false);
		dialog.show();
		RequestPostHelper.saveTableContent(this, saveBean, new ServerClient.ExcuteFinish() {
			
			@Override
			public void onFinished(Object object) {
				dialog.cancel();
				JSONObject obj = (JSONObject) object;
				if (obj != null) {
					try {
						int error = obj.optInt("errCode");
						if (error == 0) {
							ToastUtil.showToast("删除成功");
							deteleContact(cbean);
						} else {
							String msg = obj.optString("errMsg");
							if (!TextUtils.isEmpty(msg)) {
								ToastUtil.showToast(msg);
							} else {
								ToastUtil.showToast("删除失败");
							}
						}
					} catch (Exception e) {
						
					}
				} 
			}
			
			@Override
			public void onFailed() {
				dialog.cancel();
				ToastUtil.showToast("删除失败");
			}
		});
	}

	/**
	 * Long-press on a contact row. The row's tag must be its ContactBean, which goes to the menu
	 * so the chosen action knows its contact.
	 */
	@Override
	public boolean onLongClick(View v) {
		ContactBean cbean = (ContactBean) v.getTag();
		mDialog.setTitle(cbean.name, cbean);
		mDialog.show();
		return true;
	}

	/**
	 * Handles taps on a row's action icon. For the detailed address it opens the map screen seeded
	 * with the name, region and address text. For any of the three phone labels it dials the row's
	 * text when it is not empty.
	 */
	private void doAddress(String tag) {
		if (tag.equals("详细地址")) {
			Intent intent = new Intent(this, CustomerMapActivity.class);
			intent.putExtra("CUSTOMER_NAME", getText("客户名称"));
			intent.putExtra("SHENG_SHI_QU", getText("省，市，区"));
			intent.putExtra("KEYWORD", getText("详细地址"));
			// A coordinate picked in this session wins over the bean's. Example: with nothing
			// picked and a saved bean at latitude 30.5, 30.5 is sent; with no bean the extra is
			// left out.
			if (!Double.isNaN(latitude) && latitude != 0) {
				intent.putExtra("LATITUDE", latitude);
			} else {
				if (mBean != null) {
					intent.putExtra("LATITUDE", mBean.latitude);
				}
			}
			if (!Double.isNaN(longitude) && longitude != 0) {
				intent.putExtra("LONGITUDE", longitude);
			} else {
				if (mBean != null) {
					intent.putExtra("LONGITUDE", mBean.longitude);
				}
			}
			startActivityForResult(intent, 2);
		} else if (tag.equals("手机") || tag.equals("电话") || tag.equals("座机")) {
			String num = getText(tag);
			if (!TextUtils.isEmpty(num)) {
				doCall(num);
			}
		}
		
	}

	/**
	 * A ContactBean tag opens that contact for editing. A string tag is a row label: the region
	 * row opens the address picker preset with the current text, the remark row opens MarkActivity
	 * and the four option rows open SelectActivity. Any other label does nothing here.
	 */
	private void doMoreNode(Object tag) {
		if (tag instanceof ContactBean) {
			ContactBean cbean = (ContactBean) tag;
			if (cbean != null) {
				startContactActivity(cbean);
			}
		} else {
			String key = (String) tag;
			if (key.equals("省，市，区")) {
				if (mAddressPickerView == null) {
					mAddressPickerView = new AddressPickerView(this);
					// With this activity as listener, the picker's buttons arrive at
					// onClick(DialogInterface, int) at the end of this class.
					mAddressPickerView.setOnClickListener(this);
				}
				String shengShiQu = getText("省，市，区");
				if (!StringUtil.isEmpty(shengShiQu)) {
					mAddressPickerView.setShengShiQu(shengShiQu);
				}
				mAddressPickerView.show();
			} else if (key.equals("备注")) {
				startMarkActivity();
			} else if (key.equals("客户级别") || key.equals("跟进状态") || key.equals("客户来源") || key.equals("行业")) {
				startSelectActivity(key);
			}
		}
	}
	
	/**
	 * Sends the label and its current value; the answer comes back under request code 4.
	 */
	private void startSelectActivity(String key) {
		Intent intent = new Intent(this, SelectActivity.class);
		intent.putExtra("SELECT", key);
		intent.putExtra("SELECT_VALUE", getText(key));
		startActivityForResult(intent, 4);
	}
	
	/**
	 * Passes the existing remark, if any, for editing; the answer comes back under code 3.
	 */
	private void startMarkActivity() {
		Intent intent = new Intent(this, MarkActivity.class);
		String mark = getText("备注");
		if (!TextUtils.isEmpty(mark)) {
			intent.putExtra("MARK", mark);
		}
		startActivityForResult(intent, 3);
	}
	/**
	 * Contacts can only be attached to a customer that already has a server id. Without one,
	 * save(1) stores the customer first, and its success callback calls this method again. An
	 * existing contact opens for update with code 6; otherwise a new bean with the customer id and
	 * company name opens for insert with code 1.
	 */
	private void startContactActivity(ContactBean contact) {
		if (mBean != null && mBean.id > 0) {
			if (contact != null) {
				Intent intent = new Intent(this, ContactActivity.class);
				contact.company_name = mBean.company_name;
				intent.putExtra("CONTACT_BEAN", contact);
				intent.putExtra("OPERATE", "update");
				startActivityForResult(intent, 6);
			} else {
				Intent intent = new Intent(this, ContactActivity.class);
				ContactBean bean = new ContactBean();
				bean.kehu_id = mBean.id;
				bean.company_name = mBean.company_name;
				intent.putExtra("CONTACT_BEAN", bean);
				intent.putExtra("OPERATE", "insert");
				startActivityForResult(intent, 1);
			}
		} else {
			save(1);
		}
	}
	
	/**
	 * Passes the labels already shown; the reply under code 0 lists the labels to add.
	 */
	private void startMoreActivity() {
		Intent intent = new Intent(this, MoreActivity.class);
		intent.putExtra("FROM", "CustomerActivity");
		if (checkedList.size() > 0) {
			intent.putExtra("CHECK_LIST", checkedList);
		}
		startActivityForResult(intent, 0);
	}

	/**
	 * Rebuilds mBean from the rows, keeping only the previous id and coordinates, then posts it.
	 */
	private void save(final int status) { // 0:保存并退出; 1:保存并添加联系人
		int id = 0;
		// These locals shadow the coordinate fields; the fields, read below as this.latitude and
		// this.longitude, hold the map pick.
		double longitude = 0;
		double latitude = 0;
		if (mBean != null) {
			id = mBean.id;
			longitude = mBean.longitude;
			latitude = mBean.latitude;
		}
		mBean = new CustomerBean();
		mBean.id = id;
		mBean.longitude = longitude;
		mBean.latitude = latitude;
		mBean.company_name = getText("客户名称");
		// An empty customer name stops the save before any request is made.
		if (TextUtils.isEmpty(mBean.company_name)) {
			ToastUtil.showToast("客户名称不能为空");
			return;
		}
		
		SaveBean saveBean = new SaveBean();
		saveBean.tableName = "kehu";
		saveBean.operate = operate;
		JSONObject newField = new JSONObject();
		try {
			newField.put("company_name", mBean.company_name);
			
			// Every field is sent, empty ones as "", so clearing a row also clears it on the
			// server during an update.
			mBean.shengshiqu = getText("省，市，区");
			if (!TextUtils.isEmpty(mBean.shengshiqu)) {
				newField.put("shengshiqu", mBean.shengshiqu);
			}else {
				newField.put("shengshiqu", "");
			}
			
			mBean.xiangxidizhi = getText("详细地址");
			if (!TextUtils.isEmpty(mBean.xiangxidizhi)) {
				newField.put("xiangxidizhi", mBean.xiangxidizhi);
			} else {
				newField.put("xiangxidizhi", "");
			}
			
			// Coordinates are sent only when the map gave a real, non-zero value. Otherwise the
			// server copy is left alone and the bean keeps the previous ones.
			if (!Double.isNaN(this.latitude) && this.latitude != 0) {
				newField.put("latitude", this.latitude);
				mBean.latitude = this.latitude;
			}
			if (!Double.isNaN(this.longitude) && this.longitude != 0) {
				newField.put("longitude", this.longitude);
				mBean.longitude = this.longitude;
			}
			
			mBean.lianxiren = getText("联系人");
			if (!TextUtils.isEmpty(mBean.lianxiren)) {
				newField.put("lianxiren_name", mBean.lianxiren);
			} else {
				newField.put("lianxiren_name", "");
			}
			
			mBean.mobile = getText("手机");
			if (!TextUtils.isEmpty(mBean.mobile)) {
				newField.put("mobile", mBean.mobile);
			} else {
				newField.put("mobile", "");
			}
			
			mBean.phone = getText("座机");
			if (!TextUtils.isEmpty(mBean.phone)) {
				newField.put("phone", mBean.phone);
			} else {
				newField.put("phone", "");
			}
			
			mBean.beizhu = getText("备注");
			if (!TextUtils.isEmpty(mBean.beizhu)) {
				newField.put("beizhu", mBean.beizhu);
			} else {
				newField.put("beizhu", "");
			}
			
			mBean.kehujibie = getText("客户级别");
			if (!TextUtils.isEmpty(mBean.kehujibie)) {
				newField.put("kehujibie", mBean.kehujibie);
			} else {
				newField.put("kehujibie", "");
			}
			
			mBean.genjinzhuangtai = getText("跟进状态");
			if (!TextUtils.isEmpty(mBean.genjinzhuangtai)) {
				newField.put("genjinzhuangtai", mBean.genjinzhuangtai);
			} else {
				// An empty follow-up status is sent as "意向", while mBean keeps the empty text.
				newField.put("genjinzhuangtai", "意向");
			}
			mBean.kehulaiyuan = getText("客户来源");
			if (!TextUtils.isEmpty(mBean.kehulaiyuan)) {
				newField.put("kehulaiyuan", mBean.kehulaiyuan);
			} else {
				newField.put("kehulaiyuan", "");
			}
			mBean.hangye = getText("行业");
			if (!TextUtils.isEmpty(mBean.hangye)) {
				newField.put("hangye", mBean.hangye);
			} else {
				newField.put("hangye", "");
			}
			mBean.postcode = getText("邮政编码");
			if (!TextUtils.isEmpty(mBean.postcode)) {
				newField.put("postcode", mBean.postcode);
			} else {
				newField.put("postcode", "");
			}
			mBean.fax = getText("传真");
			if (!TextUtils.isEmpty(mBean.fax)) {
				newField.put("fax", mBean.fax);
			} else {
				newField.put("fax", "");
			}
			mBean.gongshiwangzhi = getText("公司网址");
			if (!TextUtils.isEmpty(mBean.gongshiwangzhi)) {
				// A non-empty website must pass PhoneUtil.isWeb, or the save stops with a message
				// and no request.
				if (!PhoneUtil.isWeb(mBean.gongshiwangzhi)) {
					ToastUtil.showToast("请输入正确的公司网址");
					return;
				}
				newField.put("gongshiwangzhi", mBean.gongshiwangzhi);
			} else {
				newField.put("gongshiwangzhi", "");
			}
			mBean.weibo = getText("微博");
			if (!TextUtils.isEmpty(mBean.weibo)) {
				newField.put("weibo", mBean.weibo);
			} else {
				newField.put("weibo", "");
			}
			mBean.zongrenshu = getText("总人数");
			if (!TextUtils.isEmpty(mBean.zongrenshu)) {
				newField.put("zongrenshu", mBean.zongrenshu);
			} else {
				newField.put("zongrenshu", "");
			}
			
			mBean.xiaoshoujine = getText("销售额(元)");
			if (!TextUtils.isEmpty(mBean.xiaoshoujine)) {
				newField.put("xiaoshoujine", mBean.xiaoshoujine);
			} else {
				newField.put("xiaoshoujine", "");
			}
			
			// A bean without an id is new, so the current user's uid goes into both chuangjianren
			// and zhuyewuyuan.
			if (mBean.id == 0) {
				int uid = GInfo.getInstance().uid;
				newField.put("chuangjianren", uid);
				newField.put("zhuyewuyuan", uid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		saveBean.newFieldValue = newField;
		// Updates carry the old primary key; inserts send none.
		if (operate.equals("update")) {
			JSONObject primaryKey = new JSONObject();
			try {
				primaryKey.put("id", mBean.id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			saveBean.oldPrimaryKeyValue = primaryKey;
		}
		final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(this, "正在保存...", false);
		dialog.show();
		RequestPostHelper.saveTableContent(this, saveBean, new ServerClient.ExcuteFinish() {
			
			@Override
			public void onFinished(Object object) {
				// The dialog closes first, whatever the reply.
				dialog.cancel();
				JSONObject obj = (JSONObject) object;
				if (obj != null) {
					try {
						int error = obj.optInt("errCode");
						if (error == 0) {
							// From here the record exists, so later saves update it. The server's
							// newPrimaryKeyValue id, when present, replaces the bean id.
							operate = "update";
							JSONObject primaryKeyObj = obj.optJSONObject("newPrimaryKeyValue");
							if (primaryKeyObj != null) {
								mBean.id = primaryKeyObj.optInt("id");
							}
							// The caller gets the saved bean and the cache is refreshed. Then the
							// screen either closes (status 0) or moves on to adding a contact
							// (status 1).
							setResult();
							saveBean();
							if (status == 0) {
								ToastUtil.showToast("保存成功");
								finish();
							} else if (status == 1) {
								startContactActivity(null);
							}
						} else {
							String msg = obj.optString("errMsg");
							if (!TextUtils.isEmpty(msg)) {
								ToastUtil.showToast(msg);
							} else {
								ToastUtil.showToast("保存失败");
							}
						}
					} catch (Exception e) {
						
					}
				}
			}

			@Override
			public void onFailed() {
				dialog.cancel();
				ToastUtil.showToast("保存失败");
			}
		});
	}

	/**
	 * Hands the current mBean back to the caller with RESULT_OK. It is called after a successful
	 * save and after a contact edit.
	 */
	private void setResult() {
		Intent intent = new Intent();
		intent.putExtra("CUSTOMER_BEAN", mBean);
		setResult(Activity.RESULT_OK, intent);
	}

	/**
	 * Handles the address picker's positive button by writing the chosen names, joined with "-",
	 * straight into the value text of the row tagged with the region label. Example: province A,
	 * city B and no area give "A-B"; with area C the text is "A-B-C".
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			AreaBean province = mAddressPickerView.getProvince();
			AreaBean city = mAddressPickerView.getCity();
			AreaBean area = mAddressPickerView.getArea();
			
			View node = mList.findViewWithTag("省，市，区");
			TextView addressTV = (TextView) node.findViewById(R.id.node_tv_value);
			addressTV.setText(province.name + "-" + city.name + (area == null ? "" : "-" + area.name));
		}
	}
}
