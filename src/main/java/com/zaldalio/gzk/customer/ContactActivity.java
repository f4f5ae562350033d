/*
 * An Android screen for creating or editing a customer contact, built from a ContactBean passed in
 * the launching intent. onCreate adds six fixed rows, and initData fills them and adds optional
 * rows for every non-empty bean field. Taps open helper screens (note, selector, date, extra
 * fields, card image), whose results come back through onActivityResult by request code and are
 * written back into rows. save() copies the rows into the bean and a SaveBean JSON payload. When a
 * new card image was chosen, it uploads the image first and then posts the table content; on
 * success it returns the bean to the caller.
 */
package com.zaldalio.gzk.customer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.customer.bean.ContactBean;
import com.zaldalio.gzk.customer.bean.SaveBean;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.global.Constants;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.util.BitmapUtils;
import com.zaldalio.gzk.util.ChatUtil;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.ImageDownloader;
import com.zaldalio.gzk.util.PhoneUtil;
import com.zaldalio.gzk.util.StringUtil;
import com.zaldalio.gzk.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactActivity extends CustomerBaseActivity{
	/**
	 * Keys of optional rows already on screen, sent to MoreActivity as CHECK_LIST and extended by
	 * initData and by request code 0 results.
	 */
	private ArrayList<String> checkedList = new ArrayList<String>();
	private ContactBean mBean;
	/**
	 * Compared against "insert" and "update" to pick the title, the SaveBean operation and whether
	 * an existing card image is loaded; replaced by the OPERATE extra in onCreate.
	 */
	private String operate = "insert";
	private ImageView ivAvatar;
	/**
	 * Stays null until a picked or camera image has been saved into the image folder; a non-null
	 * value makes save() upload it before posting the table content.
	 */
	private String mAvatarFilePath;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		setContentView(R.layout.activity_contact);

		// Without a bean there is nothing to show or save, so the activity closes and the return
		// keeps the rest of onCreate from touching null.
		mBean = (ContactBean)getIntent().getSerializableExtra("CONTACT_BEAN");
		if(mBean == null){
			finish();
			return;
		}
		operate = getIntent().getStringExtra("OPERATE");
		initHead();
		mList = (LinearLayout)findViewById(R.id.my_list);
		
		findViewById(R.id.add_more).setOnClickListener(this);
		
		ivAvatar = (ImageView) findViewById(R.id.avatar);
		findViewById(R.id.mingpian_layout).setOnClickListener(this);
		// These six rows are added on every launch, before initData writes values into them.
		addItem(Constants.getContacItem("姓名"));
		addItem(Constants.getContacItem("公司名称"));
		addItem(Constants.getContacItem("职务"));
		addItem(Constants.getContacItem("手机"));
		addItem(Constants.getContacItem("在职状态"));
		addItem(Constants.getContacItem("备注"));
		
		initData();
		
		// Only an existing contact has a stored card image, fetched at up to 300x300 with the
		// add-card drawable as placeholder.
		if(operate.equals("update")){
			ImageDownloader imageDownloader = new ImageDownloader(this, R.drawable.c_add_mingpian);
			String fileUrl = GInfo.getInstance().getFileUrl("kehu_lianxiren", "mingpian_file_content", mBean.id);
			imageDownloader.loadBitmap(fileUrl, 300, 300, ivAvatar);
		}
	}
	/**
	 * Each non-empty bean field is written into its row with setText; fields outside the six fixed
	 * rows also get a row via addItem and their key recorded in checkedList.
	 */
	private void initData(){
		if(!StringUtil.isEmpty(mBean.name))
			setText("姓名",mBean.name );
		if(!StringUtil.isEmpty(mBean.company_name))
			setText("公司名称",mBean.company_name );
		if(!StringUtil.isEmpty(mBean.zhiwu))
			setText( "职务",mBean.zhiwu );
		if(!StringUtil.isEmpty(mBean.mobile)){
			addItem(Constants.getContacItem("手机"));
			checkedList.add("手机");
			setText("手机", mBean.mobile);
		}
		if(!StringUtil.isEmpty(mBean.zaizhizhuangtai)){
			addItem(Constants.getContacItem("在职状态"));
			checkedList.add("在职状态");
			setText("在职状态", mBean.zaizhizhuangtai);
		}
		if(!StringUtil.isEmpty(mBean.beizhu)){
			addItem(Constants.getContacItem("备注"));
			checkedList.add("备注");
			setText("备注", mBean.beizhu);
		}
		if(!StringUtil.isEmpty(mBean.phone)){
			addItem(Constants.getContacItem("座机"));
			checkedList.add("座机");
			setText("座机", mBean.phone);
		}
		if(!StringUtil.isEmpty(mBean.weixin)){
			addItem(Constants.getContacItem("微信"));
			checkedList.add("微信");
			setText("微信", mBean.weixin);
		}
		if(!StringUtil.isEmpty(mBean.qq)){
			addItem(Constants.getContacItem("QQ"));
			checkedList.add("QQ");
			setText("QQ", mBean.qq);
		}
		if(!StringUtil.isEmpty(mBean.email)){
			addItem(Constants.getContacItem("电子邮件"));
			checkedList.add("电子邮件");
			setText("电子邮件", mBean.email);
		}
		if(!StringUtil.isEmpty(mBean.dizhi)){
			addItem(Constants.getContacItem("地址"));
			checkedList.add("地址");
			setText("地址", mBean.dizhi);
		}
		if(!StringUtil.isEmpty(mBean.department)){
			addItem(Constants.getContacItem("部门"));
			checkedList.add("部门");
			setText("部门", mBean.department);
		}
		if(!StringUtil.isEmpty(mBean.weibo)){
			addItem(Constants.getContacItem("微博"));
			checkedList.add("微博");
			setText("微博", mBean.weibo);
		}
		if(!StringUtil.isEmpty(mBean.shengfen)){
			addItem(Constants.getContacItem("省份"));
			checkedList.add("省份");
			setText("省份", mBean.shengfen);
		}
		if(!StringUtil.isEmpty(mBean.postcode)){
			addItem(Constants.getContacItem("邮政编码"));
			checkedList.add("邮政编码");
			setText("邮政编码", mBean.postcode);
		}
		if(!StringUtil.isEmpty(mBean.weibo)){
			addItem(Constants.getContacItem("微博"));
			checkedList.add("微博");
			setText("微博", mBean.weibo);
		}
		if(!StringUtil.isEmpty(mBean.shengfen)){
			addItem(Constants.getContacItem("省份"));
			checkedList.add("省份");
			setText("省份", mBean.shengfen);
		}
		if(!StringUtil.isEmpty(mBean.postcode)){
			addItem(Constants.getContacItem("邮政编码"));
			checkedList.add("邮政编码");
			setText("邮政编码", mBean.postcode);
		}
		
		if(!StringUtil.isEmpty(mBean.sex)){
			addItem(Constants.getContacItem("性别"));
			checkedList.add("性别");
			setText("性别", mBean.sex);
		}
		
		if(!StringUtil.isEmpty(mBean.chushengriqi)){
			addItem(Constants.getContacItem("出生日期"));
			checkedList.add("出生日期");
			setText("出生日期", mBean.chushengriqi);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	/**
	 * Title text depends on operate; the right header button is made visible and turned into the
	 * save button.
	 */
	private void initHead(){
		TextView title = (TextView)findViewById(R.id.title);
		if(operate.equals("insert"))
			title.setText("新建联系人");
		else
			title.setText("编辑联系人");
		findViewById(R.id.back).setOnClickListener(this);
		
		Button btnSave = (Button)findViewById(R.id.rightBtn);
		btnSave.setVisibility(View.VISIBLE);
		btnSave.setText("保存");
		btnSave.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The base class handles the click first; here each view id maps to one action, and row
		// taps carry their key as the view tag.
		switch (v.getId()) {
		case R.id.node_layout:
		{
			doMoreNode(v.getTag());
		}
			break;
		case R.id.rightBtn:
			save();
			break;
		case R.id.node_address:
		{
			doAddress((String)v.getTag());
		}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.add_more:
			startMoreActivity();
			break;
		case R.id.mingpian_layout:
			showDialog();
			break;
		default:
			break;
		}
	}
	
	/**
	 * A saved contact whose card is already in the file cache gets a three-choice dialog (view,
	 * camera, gallery); otherwise only camera and gallery are offered.
	 */
	private void showDialog() {
		if(hasMingPian()) {
			Dialog dialog = createMingpianDialog();
			dialog.show();
		} else {
			Dialog dialog = createPickPhotoDialog();
			dialog.show();
		}
	}
	private void doAddress(String key){
		// Only the two phone rows act on tap, and an empty value places no call.
		if(key.equals("手机") || key.equals("座机")){
			String value = getText(key);
			if(!TextUtils.isEmpty(value))
				doCall(value);
		}
	}
	
	
	/**
	 * Rows other than note, the three selector fields and birth date do nothing when tapped.
	 */
	private void doMoreNode(Object tag){
		String value = (String)tag;
		if(value.equals("备注")){
			startMarkActivity();
		}else if(value.equals("性别")||value.equals("省份")||value.equals("在职状态")){
			startSelectActivity(value);
		}else if(value.equals("出生日期")){
			startCustomerDateActivity();
		}
	}
	
	/**
	 * The stored date is split on "-" to preset the picker; "1990-5-20" sends year 1990, month 4
	 * and day 20. A parse error is swallowed, keeping extras already put, so "1990-x" sends only
	 * the year.
	 */
	private void startCustomerDateActivity(){
		Intent it = new Intent(this,CustomerDateActivity.class);
		String value = getText("出生日期");
		try{
			if(!TextUtils.isEmpty(value)){
				String[] values = value.split("-");
				if(values.length > 0)
					it.putExtra("year", Integer.parseInt(values[0]));
				if(values.length > 1)
					it.putExtra("month", Integer.parseInt(values[1])-1);
				if(values.length > 2)
					it.putExtra("day", Integer.parseInt(values[2]));
			}
		}catch(Exception e){
		}
		startActivityForResult(it, 3);
	}
	
	/**
	 * The row key goes out with its current value, and request code 2 returns both, so one result
	 * handler serves 性别, 省份 and 在职状态.
	 */
	private void startSelectActivity(String value){
		Intent it = new Intent(this,SelectActivity.class);
		it.putExtra("SELECT", value);
		it.putExtra("SELECT_VALUE", getText(value));
		startActivityForResult(it, 2);
	}
	private void startMarkActivity(){
		Intent it = new Intent(this,MarkActivity.class);
		String value = getText("备注");
		if(!TextUtils.isEmpty(value))
			it.putExtra("MARK", value);
		startActivityForResult(it, 1);
	}
	/**
	 * Hands the bean, now holding the saved fields and any new id, back to the caller and closes
	 * the screen.
	 */
	private void setResult(){
		Intent it = new Intent();
		it.putExtra("CONTACT_BEAN", mBean);
		setResult(RESULT_OK,it);
		finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results leave every row unchanged and are rejected before data is read.
		if(resultCode != RESULT_OK) return;
		switch (requestCode) {
		case 0:
		{
			ArrayList<String> list = data.getStringArrayListExtra("MORE_LIST");
			for(String k : list){
				checkedList.add(k);
				addItem(Constants.getContacItem(k));
			}
		}
			break;
		case 1:
		{
			String value = data.getStringExtra("MARK");
			setText("备注",value);
		}
			break;
		case 2:
		{
			String value = data.getStringExtra("SELECT_VALUE");
			String key = data.getStringExtra("SELECT");
			if(!TextUtils.isEmpty(value) && !TextUtils.isEmpty(key))
				setText(key,value);
		}
			break;
		case 3:
		{
			int year = data.getIntExtra("year", 0);
			int month = data.getIntExtra("month", 0);
			int day = data.getIntExtra("day", 0);
			// All three values at their default of 0 clear the row; otherwise they are joined as
			// year-month-day, so 1990, 4, 20 gives "1990-4-20".
			if(year == 0 && month == 0 && day == 0)
				setText("出生日期","");
			else
				setText("出生日期", year+"-"+month+"-"+day);
		}
			break;
		case 10:{
			// Request 10 carries the chosen image as the intent's data Uri.
			if(data == null) {
				return;
			}
			// The picked content is saved under the image folder; a null file name leaves the
			// preview and mAvatarFilePath untouched.
			String fileName = FileUtil.saveFile(this, data.getData(),
					4, true);
			if(fileName != null) {
				mAvatarFilePath = FileUtil.getImageFolder() + fileName;
				Bitmap bitmap = BitmapUtils.decodeFile(this, mAvatarFilePath, 300,
						300);
				if(bitmap != null)
						ivAvatar.setImageBitmap(bitmap);
			}
		}
		break;
		case 11:{
			// The camera result is read from ChatUtil.PHOTO_TAKE_PATH rather than from the intent,
			// then stored and previewed the same way as request 10.
			String fileName = FileUtil.compressFile(ChatUtil.PHOTO_TAKE_PATH, 4);
			if(fileName != null) {
				mAvatarFilePath = FileUtil.getImageFolder() + fileName;
				Bitmap bitmap = BitmapUtils.decodeFile(this, mAvatarFilePath, 300,
						300);
				if(bitmap != null)
						ivAvatar.setImageBitmap(bitmap);
				
	        }
		}
                break;
			
		}
		
	}
	
	/**
	 * CHECK_LIST is only sent when at least one optional row exists; returned keys are appended by
	 * the request code 0 handler.
	 */
	private void startMoreActivity(){
		Intent it = new Intent(this,MoreActivity.class);
		it.putExtra("FROM", "ContactActivity");
		if(checkedList.size()>0)
			it.putExtra("CHECK_LIST", checkedList);
		startActivityForResult(it, 0);
	}
	
	/**
	 * Reads every row back into the bean, validates name and email, builds the SaveBean, then
	 * shows a progress dialog and starts the upload or direct save.
	 */
	private void save() {
		mBean.name = getText("姓名");
		// A missing name stops the save before any request or dialog is created.
		if (TextUtils.isEmpty(mBean.name)) {
			ToastUtil.showToast("姓名不能为空");
			return;
		}
		SaveBean service = new SaveBean();
		service.tableName = "kehu_lianxiren";
		service.operate = operate;
		JSONObject newFieldValue = new JSONObject();

		// All field puts share one try block, and newFieldValue is attached to the service only at
		// its end.
		try {
			newFieldValue.put("name", mBean.name);
			newFieldValue.put("kehu_id", mBean.kehu_id);
			
			
			mBean.zhiwu = getText("职务");
			// Empty rows are sent as "" rather than omitted, so a value cleared while editing
			// overwrites the stored one.
			if (!TextUtils.isEmpty(mBean.zhiwu)){
				newFieldValue.put("zhiwu", mBean.zhiwu);
			}else{
				newFieldValue.put("zhiwu", "");
			}
			mBean.mobile = getText("手机");
			if (!TextUtils.isEmpty(mBean.mobile)){
				newFieldValue.put("mobile", mBean.mobile);
			}else{
				newFieldValue.put("mobile", "");
			}
			mBean.zaizhizhuangtai = getText("在职状态");
			if (!TextUtils.isEmpty(mBean.zaizhizhuangtai)){
				newFieldValue.put("zaizhizhuangtai", mBean.zaizhizhuangtai);
			}else{
				newFieldValue.put("zaizhizhuangtai", "");
			}
			mBean.beizhu = getText("备注");
			if (!TextUtils.isEmpty(mBean.beizhu)){
				newFieldValue.put("beizhu", mBean.beizhu);
			}else{
				newFieldValue.put("beizhu", "");
			}
			mBean.phone = getText("座机");
			if (!TextUtils.isEmpty(mBean.phone)){
				newFieldValue.put("phone", mBean.phone);
			}else{
				newFieldValue.put("phone", "");
			}
			mBean.weixin = getText("微信");
			if (!TextUtils.isEmpty(mBean.weixin)){
				newFieldValue.put("weixin", mBean.weixin);
			}else{
				newFieldValue.put("weixin", "");
			}
			mBean.qq = getText("QQ");
			if (!TextUtils.isEmpty(mBean.qq)){
				newFieldValue.put("qq", mBean.qq);
			}else{
				newFieldValue.put("qq", "");
			}
			mBean.email = getText("电子邮件");
			if (!TextUtils.isEmpty(mBean.email)){
				// An invalid email ends the save here, before the progress dialog exists, so
				// nothing needs cancelling.
				if(!PhoneUtil.isEmail(mBean.email)){
					ToastUtil.showToast("请输入正确的电子邮件");
					return;
				}else{
					newFieldValue.put("email", mBean.email);
				}
			}else{
				newFieldValue.put("email", "");
			}
			mBean.dizhi = getText("地址");
			if (!TextUtils.isEmpty(mBean.dizhi)){
				newFieldValue.put("dizhi", mBean.dizhi);
			}else{
				newFieldValue.put("dizhi", "");
			}
			mBean.department = getText("部门");
			if (!TextUtils.isEmpty(mBean.department)){
				newFieldValue.put("department", mBean.department);
			}else{
				newFieldValue.put("department", "");
			}
			mBean.weibo = getText("微博");
			if (!TextUtils.isEmpty(mBean.weibo)){
				newFieldValue.put("weibo", mBean.weibo);
			}else{
				newFieldValue.put("weibo", "");
			}
			mBean.shengfen = getText("省份");
			if (!TextUtils.isEmpty(mBean.shengfen)){
				newFieldValue.put("shengfen", mBean.shengfen);
			}else{
				newFieldValue.put("shengfen", "");
			}
			mBean.postcode = getText("邮政编码");
			if (!TextUtils.isEmpty(mBean.postcode)){
				newFieldValue.put("postcode", mBean.postcode);
			}else{
				newFieldValue.put("postcode", "");
			}
			
			mBean.sex = getText("性别");
			if (!TextUtils.isEmpty(mBean.sex)){
				newFieldValue.put("sex", mBean.sex);
			}else{
				newFieldValue.put("sex", "");
			}
			mBean.chushengriqi = getText("出生日期");
			if (!TextUtils.isEmpty(mBean.chushengriqi)){
				newFieldValue.put("chushengriqi", mBean.chushengriqi);
			}else{
				newFieldValue.put("chushengriqi", "");
			}
			
			// Only a contact not yet saved (id 0) records the current user id as chuangjianren.
			if(mBean.id == 0){
				newFieldValue.put("chuangjianren", GInfo.getInstance().uid);
			}
			
			service.newFieldValue = newFieldValue;

		} catch (Exception e) {
			e.printStackTrace();
		}

		// An update names the row to change through oldPrimaryKeyValue holding the bean id;
		// inserts send no key.
		if (operate.equals("update")) {
			JSONObject oldPrimaryKeyValue = new JSONObject();
			try {
				oldPrimaryKeyValue.put("id", mBean.id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			service.oldPrimaryKeyValue = oldPrimaryKeyValue;
		}
		// The dialog cannot be cancelled by the user, so every path afterwards must cancel it:
		// both saveTableContent callbacks and the upload failure branch do.
		final Dialog dialog = DialogUtil.createIndeterminateProgressDialog(this, "正在保存...", false);
		dialog.show();
		if (mAvatarFilePath != null)
			saveAvatarAndTableContent(service, dialog);
		else
			saveTableContent(service, dialog);
	}
	
	private void saveTableContent(final SaveBean service, final Dialog dialog) {
		// Posts the payload; errCode 0 counts as success, and since optInt defaults to 0, a result
		// without errCode is treated the same way.
		RequestPostHelper.saveTableContent(this, service, new ServerClient.ExcuteFinish() {
			@Override
			public void onFinished(Object obj) {
				dialog.cancel();
				JSONObject result = (JSONObject) obj;
				if (result != null) {
					try {
						if (result.optInt("errCode") == 0) {
							// An insert returns the new id here; the bean takes it before the card
							// file is copied so the cache entry is keyed by that id.
							JSONObject jj = result.optJSONObject("newPrimaryKeyValue");
							if (jj != null)
								mBean.id = jj.optInt("id");
							// Copying the local image into the HTTP cache path for this contact's
							// card URL lets hasMingPian and later image loads find it without a
							// download.
							if (mAvatarFilePath != null)
								copyFile(mAvatarFilePath, mBean.id);
							ToastUtil.showToast("保存成功");
							setResult();
						} else {
							String msg = result.optString("errMsg");
							if (!TextUtils.isEmpty(msg))
								ToastUtil.showToast(msg);
							else
								ToastUtil.showToast("保存失败");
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
	 * Destination is the cache path derived from the card URL for the given id, the same
	 * derivation hasMingPian uses.
	 */
	private void copyFile(String avatarFilePath, int id) {
		FileUtil.copyAFile(avatarFilePath, FileUtil.getHttpCachePath(GInfo.getInstance().getFileUrl(
				"kehu_lianxiren", "mingpian_file_content", id)));

	}

	/**
	 * The upload runs on a new thread; its result string is the server's file id, and an empty
	 * result cancels the dialog and aborts the save.
	 */
	private void saveAvatarAndTableContent(final SaveBean service, final Dialog dialog) {
		if (mAvatarFilePath != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final File file = new File(mAvatarFilePath);
					Uri uri = Uri.fromFile(file);
					final String result = RequestPostHelper.uploadFile(ContactActivity.this, uri);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (TextUtils.isEmpty(result)) {
								dialog.cancel();
								ToastUtil.showToast("保存失败");
								return;
							}
							// The payload gets one entry shaped
							// {"mingpian_file_content":{"fileName":<local name>,"id":<upload
							// result>}}, attached as fileArray before the table content is posted
							// on the UI thread.
							JSONArray fileArray = new JSONArray();
							try {
								JSONObject fieldValue2 = new JSONObject();
								JSONObject fieldValue = new JSONObject();
								fieldValue.put("fileName", file.getName());
								fieldValue.put("id", result);
								fieldValue2.put("mingpian_file_content", fieldValue);

								fileArray.put(fieldValue2);
							} catch (Exception e) {

							}
							service.fileArray = fileArray;
							saveTableContent(service, dialog);
						}
					});
				}
			}).start();
		}
	}

	/**
	 * An unsaved contact (id 0) never has a card; otherwise only the local file cache is checked,
	 * so a card stored on the server but not cached gets the two-choice dialog.
	 */
	private boolean hasMingPian() {
		if(mBean.id == 0)
			return false;
		String url = FileUtil.getHttpCachePath(GInfo.getInstance().getFileUrl(
				"kehu_lianxiren", "mingpian_file_content", mBean.id));
		boolean result = FileUtil.isInFileCache(url);
		return result;
	}
	private Dialog createMingpianDialog() {
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this,
				android.R.style.Theme_Light);
		String[] mCountries = new String[] { getString(R.string.show_mingpian),
				getString(R.string.take_photo), getString(R.string.pick_photo) };
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(contextThemeWrapper,
				android.R.layout.simple_list_item_1, mCountries);
		AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
		builder.setTitle("名片");
		// Item 0 opens the card viewer, 1 the camera and 2 the gallery; each choice dismisses the
		// dialog and clears isShowLock before starting.
		builder.setSingleChoiceItems(mAdapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				switch (item) {
				case 0:
					isShowLock = false;
					startCustomerImageActivity();
					break;
				case 1:
					isShowLock = false;
					ChatUtil.takePhotoForCamera(ContactActivity.this);
					break;
				case 2:
					isShowLock = false;
					ChatUtil.selectImage(ContactActivity.this);
					break;

				default:
					break;
				}
			}
		});
		Dialog dialog = builder.create();
		return dialog;

	}

	/**
	 * The viewer gets the card URL for the current id; it starts without a request code, so
	 * nothing comes back to onActivityResult.
	 */
	private void startCustomerImageActivity() {
		Intent it = new Intent(this,CustomerImageActivity.class);
		String url = GInfo.getInstance().getFileUrl(
				"kehu_lianxiren", "mingpian_file_content", mBean.id);
		it.putExtra("URL", url);
		startActivity(it);
	}
	
	private Dialog createPickPhotoDialog() {
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this,
				android.R.style.Theme_Light);
		String[] mCountries = new String[] { 
				getString(R.string.take_photo), getString(R.string.pick_photo) };
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(contextThemeWrapper,
				android.R.layout.simple_list_item_1, mCountries);
		AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
		builder.setTitle("名片");
		// Without the view option the indices shift down by one: item 0 is the camera and 1 the
		// gallery.
		builder.setSingleChoiceItems(mAdapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				switch (item) {
				case 0:
					isShowLock = false;
					ChatUtil.takePhotoForCamera(ContactActivity.this);
					break;
				case 1:
					isShowLock = false;
					ChatUtil.selectImage(ContactActivity.this);
					break;
				default:
					break;
				}
			}
		});
		Dialog dialog = builder.create();
		return dialog;

	}
}
