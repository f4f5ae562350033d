/*
 * Shows one shared popup above a session row with two actions: delete the chat history, and pin or
 * unpin the session. Each action sends the matching request to the server. getInstance builds the
 * popup once from the first caller's context, and clear() drops it so the next call builds a new
 * one. showOrHidePopupView must run first, because it stores the SessionData both actions read. A
 * button click runs its request and then hides the popup, and each request shows a progress dialog
 * until its callback cancels it.
 */
package com.zaldalio.gzk.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.net.RequestHelper;
import com.zaldalio.gzk.net.ServerClient;
import com.zaldalio.gzk.pb.bean.SessionData;
import com.zaldalio.gzk.util.ToastUtil;

/**
 * 会话删除聊天记录与置顶操作的弹出框
 * 
 */
public class SessionPopupView implements View.OnClickListener {

	/**
	 * Kept until clear() is called; later getInstance calls ignore the context they pass.
	 */
	private static SessionPopupView sessionPopView = null;
	private Context mContext;
	private View popupView;
	private PopupWindow popupWindow;
	private Button mTopBtn;
	private Button mDeleteBtn;
	private SessionData mData;

	public static SessionPopupView getInstance(Context context) {
		if (sessionPopView == null) {
			sessionPopView = new SessionPopupView(context);
		}
		return sessionPopView;
	}

	private SessionPopupView(Context mContext) {
		this.mContext = mContext;
		init(mContext);
	}

	/**
	 * Reuses the chat message popup layout. The copy button becomes delete, the forward button
	 * becomes pin, and resend and share are hidden, so onClick matches on the copy and forward
	 * ids.
	 */
	private void init(Context context) {
		popupView = LayoutInflater.from(context).inflate(
				R.layout.layout_popup_chat, null);
		mDeleteBtn = (Button) popupView.findViewById(R.id.copy);
		mDeleteBtn.setText(mContext.getString(R.string.delete));
		mTopBtn = (Button) popupView.findViewById(R.id.forward);
		mTopBtn.setText(mContext.getString(R.string.top));
		popupView.findViewById(R.id.resend).setVisibility(View.GONE);
		popupView.findViewById(R.id.share).setVisibility(View.GONE);
		mDeleteBtn.setOnClickListener(this);
		mTopBtn.setOnClickListener(this);
		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupView.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);
	}

	public void showOrHidePopupView(View view, SessionData data) {
		this.mData = data;
		// The pin label is refreshed on every call, because the one popup serves many sessions.
		if(mData.if_stay_on_top == 1){
			mTopBtn.setText(mContext.getString(R.string.cancel_top));
		}else {
			mTopBtn.setText(mContext.getString(R.string.top));
		}
		// Acts as a toggle: a second call while the popup is showing only dismisses it, even for a
		// different anchor.
		if (popupWindow.isShowing())
			popupWindow.dismiss();
		else {
			// Places the popup centred over the anchor and just above it. An anchor at x 100, y
			// 500, 200 wide, with a popup 120 by 60, gives x = 100 + 100 - 60 = 140 and y = 440.
			int w = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			popupView.measure(w, h);
			int height = popupView.getMeasuredHeight();
			int width = popupView.getMeasuredWidth();
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0]
					+ view.getWidth() / 2 - width / 2, location[1] - height);
		}
	}

	public void hidePopupView() {
		if(popupWindow.isShowing())
			popupWindow.dismiss();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.copy:
			removeSessionHistoryMessage();// 删除聊天记录
			break;
		case R.id.forward:
			setSessionTop();
			break;
		default:
			break;
		}
		hidePopupView();
	}

	private void setSessionTop() {
		final Dialog dialog = DialogUtil
				.createIndeterminateProgressDialog(
						mContext, mContext.getString(R.string.set_ing), false);
		dialog.show();
		int uid = GInfo.getInstance().uid;
		int session_id = mData.session_id;
		int two_man_session_id = mData.two_man_session_id;
		// Sends the opposite of the current pin flag: 1 becomes 0, and any other value becomes 1.
		Integer stay_on_top = 0; // 置顶
		if (mData.if_stay_on_top == 1)
			stay_on_top = 0;
		else
			stay_on_top = 1;
		String hide_global_session = null;
		String stop_session_msg = null;
		RequestHelper.changeSessionProperty(mContext, uid, session_id,
				two_man_session_id, hide_global_session, stop_session_msg,
				stay_on_top, new ServerClient.ExcuteFinish() {
					
					@Override
					public void onFinished(Object obj) {
						dialog.cancel();
						// The callback's object is read as an Integer, where 0 means success.
						if ((Integer) obj == 0){
							ToastUtil.showToast(mContext.getString(R.string.set_success));
						}else {
							ToastUtil.showToast(mContext.getString(R.string.set_error));
						}
					}
					
					@Override
					public void onFailed() {
						dialog.cancel();
						ToastUtil.showToast(mContext.getString(R.string.set_error));
					}
				});
	}

	private void removeSessionHistoryMessage() {
		final Dialog dialog = DialogUtil
				.createIndeterminateProgressDialog(
						mContext, mContext.getString(R.string.deleting), false);
		dialog.show();
		int uid = GInfo.getInstance().uid;
		int session_id = mData.session_id;
		int two_man_session_id = mData.two_man_session_id;
		// Same pattern as setSessionTop: the progress dialog is cancelled in both callbacks before
		// the toast shows.
		RequestHelper.removeSessionHistoryMessage(mContext, uid, session_id,
				two_man_session_id, new ServerClient.ExcuteFinish() {
					
					@Override
					public void onFinished(Object obj) {
						dialog.cancel();
						if ((Integer) obj == 0){ // 成功
							ToastUtil.showToast(mContext.getString(R.string.delete_success));
						}else {
							ToastUtil.showToast(mContext.getString(R.string.delete_error));
						}
						
					}
					
					@Override
					public void onFailed() {
						dialog.cancel();
						ToastUtil.showToast(mContext.getString(R.string.delete_error));
					}
				});
		
		
	}

	public static void clear() {
		sessionPopView = null;
	}
}
