/*
 * Builds the header of a web-page dialog and links it to the shared BrowserWindow, which reports
 * page titles and popup menus back to it. initHead must run first: it looks up the header views,
 * creates the popup and registers this dialog as a title listener. Title and menu events are
 * applied only when their control_id matches mControlId. Header taps either call onBack, open a
 * BrowserSearchDialog, or send a callback index to BrowserWindow through runCallBack. clear()
 * unregisters the listener and then fires the stored close callback.
 */
package com.zaldalio.gzk.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.ActionItem;
import com.zaldalio.gzk.bean.WebBean;
import com.zaldalio.gzk.widget.TitlePopup;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebDialog extends BaseWindow implements
        BrowserWindow.OnSetTitleListener, View.OnClickListener,
        TitlePopup.OnItemOnClickListener {

    protected TextView titleView;
    protected ImageButton rightImageBtn;
    protected View searchLayout;
    protected String mControlId;
    protected String mOnClose;        //  备份关闭回调，在窗口关闭后回调

    private TitlePopup titlePopup;

    public WebDialog(Context cxt) {
        super(cxt);
    }

    /**
     * Needs mContentView to be ready already. Every later show/hide, title and popup call uses the
     * fields set here, so calling any of them before initHead throws a NullPointerException.
     */
    protected void initHead(String title) {
        titleView = mContentView.findViewById(R.id.title);
        titleView.setText(title);

        View backView = mContentView.findViewById(R.id.back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);

        searchLayout = mContentView.findViewById(R.id.rightLayout);
        // The search entry starts hidden. showSearchBtn shows it and attaches the WebBean that
        // onClick reads back.
        searchLayout.setVisibility(View.GONE);
        searchLayout.setOnClickListener(this);

        ImageView right = mContentView.findViewById(R.id.right);
        right.setImageResource(R.drawable.c_search);
        right.setVisibility(View.VISIBLE);

        rightImageBtn = mContentView.findViewById(R.id.rightImageBtn);
        // The add button shows from the start, but it has no tag or click listener until
        // showRightBtn sets them.
        rightImageBtn.setVisibility(View.VISIBLE);
        rightImageBtn.setImageResource(R.drawable.add_normal);

        titlePopup = new TitlePopup(mContext, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titlePopup.setItemOnClickListener(this);

        BrowserWindow.getInstance().addSetTitleListener(this);
    }

    @Override
    public void setPageTitle(String control_id, String title,
                             String onRightClick) {
        // Each registered dialog filters events by its own mControlId. A null mControlId matches
        // nothing, so this dialog ignores every title event.
        if (mControlId != null && mControlId.equals(control_id)) {
            titleView.setText(title);

            // A null or empty callback hides the add button.
            if (!TextUtils.isEmpty(onRightClick)) {
                showRightBtn(onRightClick);
            } else {
                hideRightBtn();
            }
        }
    }

    protected void showRightBtn(String onRightClick) {
        rightImageBtn.setVisibility(View.VISIBLE);
        // The callback index is stored as the view tag. onClick casts it back to a String and
        // passes it to runCallBack.
        rightImageBtn.setTag(onRightClick);
        rightImageBtn.setOnClickListener(this);
    }

    protected void hideRightBtn() {
        rightImageBtn.setVisibility(View.GONE);
    }

    protected void showSearchBtn(WebBean params) {
        searchLayout.setVisibility(View.VISIBLE);
        searchLayout.setTag(params);
        searchLayout.setOnClickListener(this);
    }

    protected void hideSearchBtn() {
        searchLayout.setVisibility(View.GONE);
    }

    @Override
    public void showPopupMenu(String control_id, List<ActionItem> items) {
        if (mControlId != null && mControlId.equals(control_id)) {
            // Old entries are cleared so the menu lists only this call's items. items must be
            // non-null for the loop to run.
            titlePopup.cleanAction();

            for (ActionItem item : items) {
                titlePopup.addAction(item);
            }

            // The menu opens anchored under the add button.
            titlePopup.show(rightImageBtn);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBack();
                break;
            case R.id.rightImageBtn: {
                String onRightClick = (String) v.getTag();
                runCallBack(onRightClick);
            }
            break;
            case R.id.rightLayout: {
                WebBean tag = (WebBean) v.getTag();
                new BrowserSearchDialog(mContext).show(tag);
            }
            break;
            default:
                break;
        }

    }

    /**
     * Wraps the index in a JSON object under "funcIndex" and hands it to BrowserWindow. For
     * example, "3" becomes {"funcIndex":"3"}. Header button taps, popup menu items and close() all
     * send their callbacks this way.
     */
    public void runCallBack(String onRightClick) {
        JSONObject data = new JSONObject();
        try {
            data.put("funcIndex", onRightClick);
        } catch (JSONException e) {

            e.printStackTrace();
        }

        BrowserWindow.getInstance().runCallbackFunc(data);
    }

    @Override
    public void onItemClick(ActionItem item, int position) {
        // Each menu item carries its own callback index.
        runCallBack(item.mOnMenuclick);
    }

    @Override
    public void clear() {
        // The listener is removed before the close callback runs, so no later title or menu event
        // reaches this dialog while it closes.
        super.clear();

        BrowserWindow.getInstance().removeSetTitleListener(this);
        close();
    }

    public void close() {
        // Nothing is sent when no close callback was stored.
        if (!TextUtils.isEmpty(mOnClose)) {
            runCallBack(mOnClose);
        }
    }
}
