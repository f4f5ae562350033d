/*
 * Binds CheckBean items to the platform's multiple-choice rows, showing each bean's content with
 * its check mark and enabled state. Each bind applies both flags from the bean, so the beans
 * decide what every row shows. The adapter holds the caller's list, not a copy.
 */
package com.zaldalio.gzk.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.zaldalio.gzk.customer.bean.CheckBean;

import java.util.List;

/**
 * Extra fields to add, each with a check mark; fields already on the card are checked and disabled.
 */
public class MoreAdapter extends BaseAdapter {

    private Context mContext;
    private List<CheckBean> mList;

    public MoreAdapter(Context context, List<CheckBean> list) {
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
        if (convertView == null) {
            // The platform multiple-choice layout has a CheckedTextView with id text1, which is
            // read below.
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }
        CheckBean bean = mList.get(position);
        CheckedTextView textView = (CheckedTextView) convertView.findViewById(android.R.id.text1);
        textView.setText(bean.content);
        // Check and enabled state are both applied on every bind; otherwise a recycled row would
        // keep the check mark or the greyed look of another bean.
        textView.setChecked(bean.isChecked);
        textView.setEnabled(bean.isEnable);
        return convertView;
    }
}
