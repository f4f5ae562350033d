/*
 * Backs a single-choice filter list in which one row, picked by its position, is drawn with the
 * selected text and background colors, while every other row gets the plain pair. The caller
 * passes the list of FilterBean items, marks a row with setSeletion and reads it back with
 * getSeletdItemId. getView compares each row's position against that stored index every time it
 * draws the row. Rows are recycled through a ViewHolder kept in the view's tag.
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

public class CustomerFilterAdapter extends BaseAdapter {

    private Context mContext;

    /**
     * Position of the highlighted row. As an int field it starts at 0, so the first row is
     * highlighted until setSeletion is called.
     */
    private int mSeletedItemId;

    private List<FilterBean> mList;

    private static final int TEXT_COLOR = Color.parseColor("#666666");

    private static final int TEXT_SELETED_COLOR = Color.parseColor("#6aa5e8");

    private static final int BACKGROUND_COLOR = Color.parseColor("#00000000");

    private static final int SELETED_BACKGROUND_COLOR = Color.parseColor("#f2f2f2");

    public CustomerFilterAdapter(Context context, List<FilterBean> list){
        mContext = context;
        mList = list;
    }

    /**
     * Only stores the index, so rows already on screen keep their colors until the list redraws
     * them. An index outside 0..getCount()-1 leaves no row highlighted; for example,
     * setSeletion(5) on a three-item list highlights nothing.
     */
    public void setSeletion(int selectItem){
        mSeletedItemId = selectItem;
    }

    public int getSeletdItemId() {
        return mSeletedItemId;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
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
            holder.tvFilter = (TextView) convertView.findViewById(R.id.filter_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvFilter.setTextColor(position == mSeletedItemId ?
                TEXT_SELETED_COLOR : TEXT_COLOR);
        convertView.setBackgroundColor(position == mSeletedItemId ?
                SELETED_BACKGROUND_COLOR : BACKGROUND_COLOR);
        FilterBean bean = getItem(position);
        holder.tvFilter.setText(bean.filter);
        return convertView;
    }

    private static final class ViewHolder {
        TextView tvFilter;
    }
}
