/*
 * Base for fragments whose page content is driven through the shared BrowserWindow. initHead sets
 * up the title bar and registers as a title listener, and onDestroy unregisters. Each
 * BrowserWindow callback carries a control id and is ignored unless it equals mControlId. A page
 * can change the title, ask for a reload, or expose a right-hand button or popup menu. Clicks on
 * that button or menu go back to BrowserWindow as a funcIndex JSON object, and a static listener
 * list lets fragments ask one another to reload.
 */
package com.zaldalio.gzk;

import android.view.ViewGroup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldalio.gzk.bean.ActionItem;
import com.zaldalio.gzk.dialog.BrowserWindow;
import com.zaldalio.gzk.widget.TitlePopup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebFragment extends AbstractFragment implements BrowserWindow.OnSetTitleListener,View.OnClickListener,TitlePopup.OnItemOnClickListener {
    /**
     * While this is null, every BrowserWindow callback is ignored.
     */
    protected String mControlId;
    protected TextView titleView;
    protected int mType;
    protected View rightBtn;
    private TitlePopup titlePopup;
    /**
     * Static, so it is shared by every instance for the life of the process. Nothing in this class
     * adds or removes entries.
     */
    public static List<onReloadListener> reloadListenerList = new ArrayList<onReloadListener>();
    /**
     * The last popup item tapped. A later "reload" title restores its title.
     */
    private ActionItem curItem;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run before any BrowserWindow callback, because titleView, rightBtn and titlePopup are
     * set only here. The right button starts hidden.
     */
    protected void initHead(String titleStr) {
        titleView = (TextView) rootView.findViewById(R.id.title);
        titleView.setText(titleStr);
        View backBtn = rootView.findViewById(R.id.back);
        backBtn.setVisibility(View.GONE);

        rightBtn = rootView.findViewById(R.id.rightLayout);
        rightBtn.setVisibility(View.GONE);

        ImageView rightImageView = (ImageView)rootView.findViewById(R.id.right);
        rightImageView.setImageResource(R.drawable.add_selector);
        rightImageView.setVisibility(View.VISIBLE);

        titlePopup = new TitlePopup(getActivity(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titlePopup.setItemOnClickListener(this);

        BrowserWindow.getInstance().addSetTitleListener(this);
    }


    protected abstract void reload();

    @Override
    public void setPageTitle(String controlId, final String title, final String onClickPopupMenu) {
        if(mControlId != null && mControlId.equals(controlId)) {
            // The views are changed only on the UI thread, whichever thread delivered the
            // callback.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(title) && !title.equals("reload")) {
                        titleView.setText(title);
                    } else if (!TextUtils.isEmpty(title) && title.equals("reload")) {
                        if(curItem != null && curItem.mTitle != null) {
                            titleView.setText(curItem.mTitle);
                        }
                        reload();
                    }
                    if(!TextUtils.isEmpty(onClickPopupMenu)){
                        showRightBtn(onClickPopupMenu);
                    }else{
                        hideRightBtn();
                    }
                }
            });
        }
    }
    protected void showRightBtn(String param){
        rightBtn.setVisibility(View.VISIBLE);
        // The tag holds the callback index that onClick reads back.
        rightBtn.setTag(param);
        rightBtn.setOnClickListener(this);
    }
    protected void hideRightBtn(){
        rightBtn.setVisibility(View.GONE);
    }
    @Override
    public void showPopupMenu(String controlId, List<ActionItem> popupMenuList) {
        if(mControlId != null && mControlId.equals(controlId)) {
            // Clears the previous items so each call shows only the list just passed in.
            titlePopup.cleanAction();
            for (ActionItem item : popupMenuList) {
                titlePopup.addAction(item);
            }
            titlePopup.show(rightBtn);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rightLayout:
                String param = (String) v.getTag();
                // A tag of "3", for example, is sent as {"funcIndex":"3"}.
                runCallBack(param);
                break;
        }
    }
    public void runCallBack(String funcIndex){
        JSONObject json = new JSONObject();
        try {
            // If put throws, an empty JSON object is still sent.
            json.put("funcIndex",funcIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BrowserWindow.getInstance().runCallbackFunc(json);
    }
    @Override
    public void onItemClick(ActionItem item, int position) {
        // Stored before the callback runs, so a "reload" title arriving afterwards can restore
        // this item's title.
        curItem = item;
        runCallBack(item.mOnMenuclick);
    }
    @Override
    public void onDestroy() {
        BrowserWindow.getInstance().removeSetTitleListener(this);
        super.onDestroy();
    }
    public void notifyReload(int type, boolean isReload){
        for(onReloadListener listener : reloadListenerList){
            // The test does not depend on the listener. If type equals this fragment's mType, no
            // listener is called; otherwise every listener is.
            if(type != mType) {
                listener.onReload(isReload);
            }
        }
    }
    public void notifyReload(boolean isReload){
        // Calls every registered listener, with no type check.
        for(onReloadListener listener : reloadListenerList){
            listener.onReload(isReload);
        }
    }
    public interface  onReloadListener{
        public void onReload(boolean isReload);
    }
}
