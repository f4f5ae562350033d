/*
 * Binds a list of option strings to the platform's single-choice rows and checks the row whose
 * text equals the value set through setValue. With no value set, no row is checked.
 */
package com.zaldalio.gzk.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Options of one customer field; the option equal to the current value is checked.
 */
public class SelectAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> mList;
    /**
     * The value to mark as checked; it stays null until setValue is called.
     */
    private String mValue;

    public SelectAdapter(Context context, List<String> list) {
        mContext = context;
        mList = list;
    }

    /**
     * Only stores the value; rows already on screen keep their check marks until the list redraws
     * them.
     */
    public void setValue(String value) {
        mValue = value;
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
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        String item = mList.get(position);
        CheckedTextView textView = (CheckedTextView) convertView.findViewById(android.R.id.text1);
        textView.setText(item);
        // Exact, case-sensitive match. A null option is never checked, and each option equal to
        // the value is checked, duplicates included.
        textView.setChecked(item != null && item.equals(mValue));
        return convertView;
    }
}
