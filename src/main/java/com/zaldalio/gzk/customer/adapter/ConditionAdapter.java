/*
 * Binds a list of ConditionBean to one text row each, showing the bean's filterValue with a
 * trailing " ×". The adapter keeps the caller's list, not a copy, so changes to it appear after
 * the caller refreshes the adapter.
 */
package com.zaldalio.gzk.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.customer.bean.ConditionBean;

import java.util.List;

/**
 * Chosen filter conditions shown as chips in a HorizontalListView; tapping a chip removes it.
 */
public class ConditionAdapter extends BaseAdapter {

    private Context mContext;
    private List<ConditionBean> mList;

    /**
     * The list is held by reference; getCount reads its size on every call.
     */
    public ConditionAdapter(Context context, List<ConditionBean> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already holds the inflated layout, so only new rows are inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_condition, parent, false);
        }
        // The text is set on every bind, so a recycled row never keeps the previous condition's
        // label.
        ConditionBean bean = mList.get(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(bean.filterValue + " ×");
        return convertView;
    }
}
