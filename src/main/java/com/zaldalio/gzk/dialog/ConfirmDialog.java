/*
 * Two-button confirm dialog built with BaseDialog.Builder from dialog_confirm. The constructor
 * fills the title, the content and the labels of btn1 and btn2, hides btn3 and btn4, and routes
 * both clicks to onClick. btn1 maps to onCancelListener and btn2 to onConfirmListener.
 */
package com.zaldalio.gzk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaldalio.gzk.R;

public class ConfirmDialog implements  View.OnClickListener {
	private Dialog mDialog;
	private ConfirmListener mListener;
	
	public ConfirmDialog(Context context,  String title,String content,String button1,String button2) {
		mDialog = createDialog(context, title, content, button1, button2);
	}
    
	/**
	 * 创建带标题、内容和两个按钮的对话框
	 */
	public Dialog createDialog(Context context,  String title,String content,String button1,String button2) {
		// *_* 创建自定义对话框
		BaseDialog.Builder builder = new BaseDialog.Builder(context);
		builder.setLayoutID(R.layout.dialog_confirm);
		// 设置该Dialog是否点击外部关闭和返回时关闭
		builder.setCancelable(true);
		// 设置dialog风格
		builder.setType(1);
		Dialog dialog = builder.create();
		TextView txtTitle = (TextView) dialog.findViewById(R.id.title);
		txtTitle.setVisibility(View.VISIBLE);
		txtTitle.setText(title);
		TextView txtContent = (TextView) dialog.findViewById(R.id.content);
		txtContent.setVisibility(View.VISIBLE);
		txtContent.setText(content);
		
		Button btn1 = (Button) (dialog.findViewById(R.id.btn1));
		btn1.setVisibility(View.VISIBLE);
		btn1.setText(button1);
		btn1.setOnClickListener(this);
		
		Button btn2 = (Button) (dialog.findViewById(R.id.btn2));
		btn2.setVisibility(View.VISIBLE);
		btn2.setText(button2);
		btn2.setOnClickListener(this);
		
		Button btn3 = (Button) dialog.findViewById(R.id.btn3);
		btn3.setVisibility(View.GONE);
		
		Button btn4 = (Button) (dialog.findViewById(R.id.btn4));
		btn4.setVisibility(View.GONE);

		return dialog;
	}

	public void show() {
		mDialog.show();
	}

	public void setConfirmListener(ConfirmListener mListener) {
		this.mListener = mListener;
	}
	/**
	 * ButtonClicked
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn1:
			// The dialog is cancelled before the callback runs, and it closes even when no
			// listener has been set.
			mDialog.cancel();
			if (mListener != null) {
				mListener.onCancelListener();
			}
			break;
		case R.id.btn2:
			mDialog.cancel();
			if (mListener != null) {
				mListener.onConfirmListener();
			}
			break;
		case R.id.btn3:
			break;
		case R.id.btn4:
			break;
		}
	}

	
	public interface ConfirmListener {
		void onCancelListener();
		void onConfirmListener();
	}
	
}
