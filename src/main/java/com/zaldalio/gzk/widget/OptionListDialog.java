/*
 * Wraps an AlertDialog whose rows come from an AddAdapter over a list of strings. A tapped row
 * goes to an OnDialogClickListener together with an object the caller chose. createDialog must run
 * before setTitle or show, since both use the dialog it builds.
 */
package com.zaldalio.gzk.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zaldalio.gzk.adapter.AddAdapter;

import java.util.ArrayList;

public class OptionListDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{

	private AddAdapter mAddAdapter; // 添加适配器
	private Object mObject; 				// 传递的参数
	private Context mContext; 			// 上下文
	private AlertDialog mAlertDialog; 	// 界面
	private OnDialogClickListener mListener; // 监听器

	public Dialog createDialog(Context context, ArrayList<String> arrayList)
	{
		mContext = context;
		mAddAdapter = new AddAdapter(mContext, arrayList);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setAdapter(mAddAdapter, this);
		mAlertDialog = builder.create();
		mAlertDialog.setOnCancelListener(this);
		return mAlertDialog;
	}

	/**
	 * The object is kept until a row is clicked and is then passed back with the row index.
	 */
	public void setTitle(String tile, Object object)
	{
		mAlertDialog.setTitle(tile);
		mObject = object;
	}

	public void show()
	{
		mAlertDialog.show();
	}

	public void setOnDialogClickListener(OnDialogClickListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The dialog is dismissed before the listener runs. Cancelling goes to onCancel, which
		// does nothing, so the listener only hears about row clicks.
		cleanup();
		if (mListener != null)
		{
			mListener.onClick(mObject, which);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
	}

	private void cleanup()
	{
		mAlertDialog.dismiss();
	}

	public interface OnDialogClickListener
	{
		public void onClick(Object object, int which);
	}
}
