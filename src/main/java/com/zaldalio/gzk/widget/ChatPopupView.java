/*
 * Shows one shared popup above a chat bubble with copy, forward, resend and share buttons, chosen
 * by the ForwardBean passed to showOrHidePopupView. The instance lives in a static field and is
 * bound to the Context of the first getInstance call; clear() drops it so the next call builds a
 * new one. The bean stored when the popup opens is the one each button acts on, and every click
 * hides the popup afterwards. Sharing casts the context to BaseActivity, and resending without a
 * downloadBean casts it to ChatActivity.
 */
package com.zaldalio.gzk.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.zaldalio.gzk.BaseActivity;
import com.zaldalio.gzk.ChatActivity;
import com.zaldalio.gzk.ForwardChoiceActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.ForwardBean;
import com.zaldalio.gzk.chat.FileIntent;
import com.zaldalio.gzk.download.FileDownload;
import com.zaldalio.gzk.util.DisplayUtil;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 聊天里面气泡 弹出框
 */
public class ChatPopupView implements View.OnClickListener {

    /**
     * Singleton holder; later getInstance calls ignore their context argument until clear resets
     * it.
     */
    private static ChatPopupView chatPopView;
    private View popupView;
    private PopupWindow popupWindow;
    private Context mContext;
    private Button mCopyBtn, mForwardBtn, mResendBtn, mShareBtn;
    /**
     * Message of the most recently opened popup; every button reads it, and it is null before the
     * first show.
     */
    private ForwardBean mBean;

    public static ChatPopupView getInstance(Context context) {
        if (chatPopView == null) {
            chatPopView = new ChatPopupView(context);
        }
        return chatPopView;
    }

    private ChatPopupView(Context context) {
        mContext = context;
        init(context);
    }

    private void init(Context context) {
        popupView = LayoutInflater.from(context).inflate(R.layout.layout_popup_chat, null);
        mCopyBtn = (Button) popupView.findViewById(R.id.copy);
        mForwardBtn = (Button) popupView.findViewById(R.id.forward);
        mResendBtn = (Button) popupView.findViewById(R.id.resend);
        mShareBtn = (Button) popupView.findViewById(R.id.share);
        mCopyBtn.setOnClickListener(this);
        mForwardBtn.setOnClickListener(this);
        mResendBtn.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);
        // A focusable window with a background drawable is what lets a touch outside it, or the
        // back key, dismiss the popup.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // First measure only; the view is measured again before each show because button
        // visibility changes.
        popupView.measure(0, 0);
    }

    /**
     * 显示或是隐藏 气泡弹出框
     */
    public void showOrHidePopupView(View view, ForwardBean bean) {
        // Works as a toggle: a call while the popup is showing only closes it and keeps the
        // previous bean.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }
        mBean = bean;
        // oper_type 1 hides resend; 2 shows resend, forward and share, with resend labelled as a
        // redownload when a downloadBean exists; 3 keeps only resend. Any other value leaves the
        // visibilities from the previous call.
        if (mBean.oper_type == 1) {
            mResendBtn.setVisibility(View.GONE);
            mForwardBtn.setVisibility(View.VISIBLE);
            mShareBtn.setVisibility(View.VISIBLE);
        } else if (mBean.oper_type == 2) {
            if (bean.downloadBean != null) {
                mResendBtn.setText("重新下载");
            } else {
                mResendBtn.setText("重发");
            }
            mResendBtn.setVisibility(View.VISIBLE);
            mForwardBtn.setVisibility(View.VISIBLE);
            mShareBtn.setVisibility(View.VISIBLE);
        } else if (mBean.oper_type == 3) {
            mForwardBtn.setVisibility(View.GONE);
            mResendBtn.setVisibility(View.VISIBLE);
            mResendBtn.setText("重发");
            mShareBtn.setVisibility(View.GONE);
        }

        int offsetY = 0;
        // Copy is offered only for msg_type 1, and the gap above the bubble is 8dp with the copy
        // button or 4dp without it.
        if (mBean.msg_type == 1) {
            mCopyBtn.setVisibility(View.VISIBLE);
            offsetY = DisplayUtil.dpTpPx(8);
        } else {
            mCopyBtn.setVisibility(View.GONE);
            offsetY = DisplayUtil.dpTpPx(4);
        }
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        // Measured after the visibility changes, with UNSPECIFIED specs, so the width and height
        // count only the visible buttons.
        popupView.measure(w, h);
        int height = popupView.getMeasuredHeight();
        int width = popupView.getMeasuredWidth();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // 气泡上方至少留出 100dp
        location[1] = location[1] < DisplayUtil.dpTpPx(100) ? DisplayUtil.dpTpPx(100) : location[1];
        // x centres the popup on the bubble (left + bubbleWidth/2 - popupWidth/2), and y puts its
        // bottom offsetY above the bubble top; e.g. a bubble at (100, 400) that is 200 wide, with
        // a 160x50 popup and an 8px offset, gives (120, 342).
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0] + view.getWidth() / 2 - width / 2, location[1] - height - offsetY);

    }

    /**
     * 隐藏popupview
     */
    public void hidePopupView() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.copy://复制
                // Each button records an analytics event before its action runs.
                MobclickAgent.onEvent(mContext,"聊天界面_复制");
                copy(mBean.message_content);
                break;
            case R.id.forward://转发
                MobclickAgent.onEvent(mContext,"聊天界面_转发");
                forward();
                break;
            case R.id.resend://重发
                MobclickAgent.onEvent(mContext,"聊天界面_重发");
                reSend();
                break;
            case R.id.share://分享
                MobclickAgent.onEvent(mContext,"聊天界面_分享");
                ((BaseActivity)mContext).isShowLock = false;
                // Needs mContext to be a BaseActivity because of the cast on the line above.
                share();
                break;
        }
        //隐藏气泡弹出框
        hidePopupView();
    }

    /**
     * 分享
     */
    private void share() {
        // msg_type 1 shares the text, 4 shares the cached image file looked up from the message
        // content, and any other type shares the file at file_full_path.
        if (mBean.msg_type==1){
            FileIntent.shareText(mContext,mBean.message_content);
        }else if (mBean.msg_type==4){
            String path = FileUtil.getImageCachePath(4,mBean.message_content);
            FileIntent.shareImg(mContext,new File(path));
        }else{
            String path = mBean.file_full_path;
            FileIntent.shareFile(mContext,new File(path));
        }
    }

    /**
     * 转发
     */
    private void forward() {
        Intent intent = new Intent(mContext, ForwardChoiceActivity.class);
        intent.putExtra("from","forward");
        intent.putExtra("FORWARD_BEAN",mBean);
        // NEW_TASK lets the activity start even when mContext is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * 复制
     */
    private void copy(String text) {
        ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData textClip = ClipData.newPlainText("simple text", text);
        clipboardManager.setPrimaryClip(textClip);
        // A confirmation toast follows every copy.
        ToastUtil.showToast(mContext.getString(R.string.copy_text));
    }

    /**
     * 重发
     */
    private void reSend() {
        // A bean with a downloadBean starts its download again; otherwise the message is sent
        // again through the ChatActivity, reusing its id and unsent sequence.
        if (mBean.downloadBean != null) {
            FileDownload.doDownLoad(mContext, mBean.downloadBean);
        } else {
            ((ChatActivity) mContext).sendMessage(mBean.msg_type, mBean.message_content, mBean.msg_id, mBean.msg_unsent_seq, mBean.file_full_path);
        }
    }

    /**
     * 清除当前的引用
     */
    public static void clear(){
        // The next getInstance call then builds a new popup bound to the context it is given.
        chatPopView = null;
    }
}
