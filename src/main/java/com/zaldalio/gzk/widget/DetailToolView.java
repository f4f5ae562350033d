/*
 * A ChatToolView variant with four tools: pick photo, take photo, check-in and follow-up time, in
 * a four-column grid. Its initModel and initViewPara run the ChatToolView versions first and then
 * replace the tool list and the column count, so the values set here are the ones that take
 * effect.
 */
package com.zaldalio.gzk.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.ToolModel;

import java.util.ArrayList;

public class DetailToolView extends ChatToolView {
    // 1=>拍照 2=>选照片 3=>签到  4=>跟进时间
    public static final int ACTION_TAKE_PHOTO = 1 ;//  拍照
    public static final int ACTION_CHOOSE_PHOTO = 2 ;//  选择照片
    public static final int ACTION_QIAN_DAO = 3 ;//  签到
    public static final int ACTION_GENJIN_TIME = 4 ;//  跟进时间

    public DetailToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void initModel() {
        super.initModel();
        setPageCount(0);
        // Replaces the three chat tools built by the superclass call with these four, in display
        // order.
        mToolModels = new ArrayList<>();
        mToolModels.add(new ToolModel(R.drawable.btn_pick_photo_selector,mContext.getString(R.string.pick_photo),ACTION_CHOOSE_PHOTO));
        mToolModels.add(new ToolModel(R.drawable.btn_take_photo_selector,mContext.getString(R.string.take_photo),ACTION_TAKE_PHOTO));
        mToolModels.add(new ToolModel(R.drawable.btn_bai_fan_selector,mContext.getString(R.string.qian_dao),ACTION_QIAN_DAO));
        mToolModels.add(new ToolModel(R.drawable.btn_ding_shi_selector,mContext.getString(R.string.time_genjin),ACTION_GENJIN_TIME));
    }

    @Override
    public void initViewPara() {
        super.initViewPara();
        // Four columns let all four tools sit in one row.
        setGridColumn(4);
        setHorizionSpace(20);
        setVerticalSpace(26);
        setLayoutId(R.layout.item_tool);
        // Eight per page keeps the four tools on a single page.
        setPageSize(8);
        setNameShow(true);
    }
}
