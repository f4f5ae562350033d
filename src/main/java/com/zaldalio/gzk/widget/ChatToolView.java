/*
 * Sets up a ToolManageView extension bar for chat with three tools: pick photo, take photo and
 * choose file, shown three columns wide with names. initModel replaces the tool list after the
 * parent's own setup, and initViewPara sets grid and page values after the parent's defaults. Both
 * depend on running after their super calls. The action constants are the ids handed to the
 * chosen-tool listener.
 */
package com.zaldalio.gzk.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.ToolModel;

import java.util.ArrayList;

/**
 * 拓展栏
 */
public class ChatToolView extends ToolManageView {
    public static final int ACTION_TAKE_PHOTO = 1 ;//  拍照
    public static final int ACTION_CHOOSE_PHOTO = 2 ;//  选择照片
    public static final int ACTION_CHOOSE_FILE = 3 ;//  选择文件
    public static String phoneNum;

    public ChatToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void initModel() {
        super.initModel();
        setPageCount(0);
        // A new list discards whatever the parent built; the order here is the order on screen.
        mToolModels = new ArrayList<>();
        mToolModels.add(new ToolModel(R.drawable.btn_pick_photo_selector,mContext.getString(R.string.pick_photo),ACTION_CHOOSE_PHOTO));
        mToolModels.add(new ToolModel(R.drawable.btn_take_photo_selector,mContext.getString(R.string.take_photo),ACTION_TAKE_PHOTO));
        mToolModels.add(new ToolModel(R.drawable.btn_file_selector,mContext.getString(R.string.choose_file),ACTION_CHOOSE_FILE));
    }

    @Override
    public void initViewPara() {
        super.initViewPara();
        // Set after the super call so these values replace the parent's defaults.
        setGridColumn(3);
        setHorizionSpace(20);
        setVerticalSpace(26);
        setLayoutId(R.layout.item_tool);
        // Eight tools per page, so the three tools here fit on one page.
        setPageSize(8);
        setNameShow(true);
    }

    public void setGridColumn(int column){
        mGridColumn = column;
    }

    public void setHorizionSpace(int horizonSpace){
        mHorizonSpace = horizonSpace;
    }

    public void setVerticalSpace(int verticalSpace){
        mVerticalSpace = verticalSpace;
    }


    public void setNameShow(boolean isShow){
        isShowName = isShow;
    }


    public void setPageSize(int pageSize){
        mPageSize = pageSize;
    }

    @Override
    public void setOnChooseListener(ChooseToolModelListener l) {
        super.setOnChooseListener(l);
    }
}
