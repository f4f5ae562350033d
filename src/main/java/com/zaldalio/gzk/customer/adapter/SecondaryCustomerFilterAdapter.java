/*
 * Backs a filter list whose selected row is identified by its filter text rather than its
 * position. setSeletion stores a string, and getView compares each row's FilterBean.filter against
 * it with equals to choose the selected or plain text and background colors. It inflates the same
 * row layout as CustomerFilterAdapter and keeps a ViewHolder in the view's tag.
 */
package com.zaldalio.gzk.customer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.customer.bean.FilterBean;

import java.util.List;

public class SecondaryCustomerFilterAdapter extends BaseAdapter {

    private Context mContext;

    /**
     * Default selection string, so any row whose filter text equals it is highlighted before
     * setSeletion is ever called.
     */
    private String mSeletedItemStr = "不限";

    private static final int TEXT_COLOR = Color.parseColor("#666666");

    private static final int TEXT_SELETED_COLOR = Color.parseColor("#6aa5e8");

    private static final int BACKGROUND_COLOR = Color.parseColor("#00000000");

    private static final int SELETED_BACKGROUND_COLOR = Color.parseColor("#e7e7e7");

    private List<FilterBean> mList;

    public SecondaryCustomerFilterAdapter(Context context, List<FilterBean> list){
        mContext = context;
        mList = list;
    }

    /**
     * Matching is by text, so every row with the same filter string is highlighted and a string
     * that matches no row highlights none. The list must be redrawn to show the change.
     */
    public void setSeletion(String selectItem){
        mSeletedItemStr = selectItem;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public FilterBean getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_customer_filter, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.filter_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FilterBean bean = getItem(position);
        holder.tvName.setText(bean.filter);
        holder.tvName.setTextColor(bean.filter.equals(mSeletedItemStr) ?
                TEXT_SELETED_COLOR : TEXT_COLOR);

        convertView.setBackgroundColor((bean.filter.equals(mSeletedItemStr))?
                SELETED_BACKGROUND_COLOR : BACKGROUND_COLOR);
        return convertView;
    }

    private static final class ViewHolder {
        TextView tvName;
    }
}
