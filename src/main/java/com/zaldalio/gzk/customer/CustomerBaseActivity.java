/*
 * Builds and reads the rows of a customer form held in two vertical lists. mList holds attribute
 * rows keyed by their label, and mContactList holds contact rows keyed by a ContactBean. Every row
 * is inflated from the same item_node layout and takes one of two forms: an editable row that
 * shows node_value, or a read-only clickable row that shows node_tv_value with an arrow. setText
 * and getText tell the two forms apart by which view is visible, so a row must be added through
 * addItem before it can be read or written. Clicks on rows and their icon buttons go to this
 * activity's onClick and onLongClick, which do nothing here.
 */
package com.zaldalio.gzk.customer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.customer.bean.ContactBean;
import com.zaldalio.gzk.customer.bean.NodeItem;
import com.zaldalio.gzk.util.SoftKeyboardUtil;
import com.zaldalio.gzk.util.StringUtil;

public class CustomerBaseActivity extends BaseActivity implements
		View.OnClickListener, View.OnLongClickListener {

	/**
	 * 与客户属性设置相关的信息
	 */
	protected LinearLayout mList;
	/**
	 * 客户联系人
	 */
	protected LinearLayout mContactList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public boolean onLongClick(View v) {
		// Returning false leaves the long press unconsumed.
		return false;
	}

	/**
	 * 添加item
	 * 
	 * @param node
	 */
	protected void addItem(NodeItem node) {
		// A null node adds nothing.
		if (node == null) {
			return;
		}
		// If a row with this label already exists it is kept as is, so calling addItem twice with
		// one name neither duplicates the row nor overwrites its value.
		View view = mList.findViewWithTag(node.name);
		if (view != null) {
			return;
		}
		// isMore selects a read-only clickable row; otherwise the node becomes an editable text
		// row.
		if (node.isMore) {
			addMoreItem(node);
		} else {
			addEditItem(node);
		}
	}

	/*
	 * 添加联系人
	 * 
	 * @param contact
	 */
	protected void addContactItem(ContactBean contact) {
		// A contact whose status equals "离职" (left the job) shows "(离职)" after the mobile number,
		// or "(离职)" alone when there is no number; other contacts show the mobile number
		// unchanged.
		if(contact.zaizhizhuangtai != null && contact.zaizhizhuangtai.equals("离职")){
			if (!StringUtil.isEmpty(contact.mobile)) {
				addMoreItem(contact.name, contact.mobile + "(离职)", "", mContactList,
						contact);
			}else{
				addMoreItem(contact.name, "(离职)", "", mContactList,
						contact);
			}
			
		}else{
			addMoreItem(contact.name, contact.mobile, "", mContactList,
					contact);
		}
		
	}

	private void addMoreItem(NodeItem node) {
		// The label also serves as the click tag, so onClick receives the attribute name of the
		// tapped row.
		addMoreItem(node.name, node.value, node.hint, mList, node.name);
	}

	private void addEditItem(NodeItem node) {
		addEditItem(node.name, node.value, node.hint, node.editType,
				node.isEditable);
	}

	private void addEditItem(String name, String value, String hint,
			int editType, boolean isEditable) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		View view = LayoutInflater.from(this).inflate(R.layout.item_node, null);
		// Editable rows hide the read-only value and the arrow, so setText and getText fall
		// through to node_value.
		view.findViewById(R.id.node_tv_value).setVisibility(View.GONE);
		view.findViewById(R.id.node_more).setVisibility(View.GONE);
		TextView node_name = (TextView) view.findViewById(R.id.node_name);
		EditText node_value = (EditText) view.findViewById(R.id.node_value);
		// An editType of -1 keeps the input type set in the layout.
		if (editType != -1) {
			node_value.setInputType(editType);
		}
		// When isEditable is false the field is disabled but still shows its value.
		node_value.setEnabled(isEditable);
		node_value.setVisibility(View.VISIBLE);
		node_name.setText(name);
		node_value.setHint(hint);
		// An empty value leaves the field blank so that the hint shows.
		if (!StringUtil.isEmpty(value)) {
			node_value.setText(value);
		}
		ImageButton address = (ImageButton) view
				.findViewById(R.id.node_address);
		// 客户地址和电话添加可以点击事件
		if (name.equals("详细地址")) {
			// The button's tag is the row label, which lets onClick tell an address tap from a
			// phone tap.
			address.setTag(name);
			address.setImageResource(R.drawable.address);
			address.setVisibility(View.VISIBLE);
			address.setOnClickListener(CustomerBaseActivity.this);
		} else if (name.equals("电话") || name.equals("手机") || name.equals("座机")) {
			address.setTag(name);
			address.setImageResource(R.drawable.short_phone);
			address.setVisibility(View.VISIBLE);
			address.setOnClickListener(CustomerBaseActivity.this);
		} else {
			address.setVisibility(View.GONE);
		}
		// Tagging the root with the label lets addItem, setText and getText find this row.
		view.setTag(name);
		mList.addView(view, params);
	}

	/**
	 * Builds a read-only row in the given group; the tag is the label for attribute rows and the
	 * ContactBean for contact rows.
	 */
	private void addMoreItem(String name, String value, String hint,
			LinearLayout group, Object tag) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		View view = LayoutInflater.from(this).inflate(R.layout.item_node, null);
		// Read-only rows hide node_value and the address button, so setText and getText use
		// node_tv_value.
		view.findViewById(R.id.node_value).setVisibility(View.GONE);
		view.findViewById(R.id.node_address).setVisibility(View.GONE);
		view.findViewById(R.id.node_more).setVisibility(View.VISIBLE);
		TextView node_name = (TextView) view.findViewById(R.id.node_name);
		TextView node_tv_value = (TextView) view
				.findViewById(R.id.node_tv_value);
		node_tv_value.setVisibility(View.VISIBLE);
		node_name.setText(name);
		if (!StringUtil.isEmpty(value)) {
			node_tv_value.setText(value);
		}
		node_tv_value.setHint(hint);
		ViewGroup layout = (ViewGroup) view
				.findViewById(R.id.node_layout);
		layout.setClickable(true);
		layout.setTag(tag);
		layout.setBackgroundResource(R.drawable.list_item_selector);
		// Blocking descendant focus keeps the whole row as the single tap target.
		layout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		layout.setOnClickListener(this);
		view.setTag(tag);
		// Only contact rows respond to long presses.
		if (tag instanceof ContactBean) {
			layout.setOnLongClickListener(this);
		}
		group.addView(view, params);
	}

	protected void setText(String name, String text) {
		// A name with no row is ignored.
		View view = this.mList.findViewWithTag(name);
		if (view == null) {
			return;
		}
		TextView text_view = (TextView) view.findViewById(R.id.node_tv_value);
		// Writes to whichever value view the row's form made visible.
		if (text_view.getVisibility() == View.VISIBLE) {
			text_view.setText(text);
		} else {
			EditText edit_view = (EditText) view.findViewById(R.id.node_value);
			if (edit_view.getVisibility() == View.VISIBLE) {
				edit_view.setText(text);
			}
		}
	}
	
    /*
     * 设置联系人的值
     * */
	protected void setContactText(ContactBean contact) {
		// Looks for the first contact row whose bean has the same id. The inner layout gets the
		// new bean so later clicks receive it, while the root keeps the earlier bean, which still
		// matches by id.
		for (int i = 0; i < mContactList.getChildCount(); i++) {
			View view = mContactList.getChildAt(i);
			Object obj = view.getTag();
			ContactBean old_contact = (ContactBean) obj;
			if (old_contact.id == contact.id) {
				ViewGroup nodeLayout = (ViewGroup) view.findViewById(R.id.node_layout);
				nodeLayout.setTag(contact);
				TextView node_name = (TextView) view.findViewById(R.id.node_name);
				node_name.setText(contact.name);
				TextView node_tv_value = (TextView) view.findViewById(R.id.node_tv_value);
				// Uses the same "(离职)" formatting as addContactItem, so an updated row reads the
				// same as a newly added one.
				if(contact.zaizhizhuangtai != null && contact.zaizhizhuangtai.equals("离职")){
					if (!StringUtil.isEmpty(contact.mobile)) {
						node_tv_value.setText(contact.mobile + "(离职)");
					}else {
						node_tv_value.setText("(离职)");
					}
				}else {
					node_tv_value.setText(contact.mobile);
				}
				break;
			}
		}
	}

	/**
	 * 删除联系人
	 * 
	 * @param contact
	 */
	protected void deteleContact(ContactBean contact) {
		// Removes only the first row whose bean id matches; with no match the list stays
		// unchanged.
		for (int i = 0; i < mContactList.getChildCount(); i++) {
			View view = mContactList.getChildAt(i);
			Object obj = view.getTag();
			ContactBean old_contact = (ContactBean) obj;
			if (old_contact.id == contact.id) {
				mContactList.removeView(view);
				break;
			}
		}
	}

	protected void clearFocus() {
		// Clears focus from the first focused field in mList and hides the soft keyboard, so at
		// most one field is affected.
		for (int i = 0; i < mList.getChildCount(); i++) {
			EditText e = (EditText) mList.getChildAt(i).findViewById(
					R.id.node_value);
			if (e.isFocused()) {
				e.clearFocus();
				SoftKeyboardUtil.hideSoftKeyboard(e);
				break;
			}
		}
	}

	protected String getText(String name) {
		View view = this.mList.findViewWithTag(name);
		if (view == null) {
			// A missing row reads as an empty string, the same as an empty value.
			return "";
		}
		TextView text_view = (TextView) view.findViewById(R.id.node_tv_value);
		// Checks the two value views in the same order as setText.
		if (text_view.getVisibility() == View.VISIBLE) {
			return text_view.getText().toString();
		} else {
			EditText edit_view = (EditText) view.findViewById(R.id.node_value);
			if (edit_view.getVisibility() == View.VISIBLE) {
				return edit_view.getText().toString();
			}
		}
		// Reached when neither value view is visible.
		return "";
	}

	protected void doCall(String mobile) {
		Intent intent = new Intent();
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
		intent.setAction(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + mobile));
		startActivity(intent);
	}

}
