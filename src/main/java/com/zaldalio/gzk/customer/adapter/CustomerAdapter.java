/*
 * Binds CustomerBean items to rows of item_customer with four text fields: the company name, the
 * follow-up content, the update time and the status. Each new row looks up its four TextViews once
 * and stores them in a ViewHolder, which is kept as the row's tag. A recycled row gets that holder
 * back from the tag instead of searching its views again. The adapter uses the caller's list
 * directly, with no copy.
 */
package com.zaldalio.gzk.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.customer.bean.CustomerBean;

import java.util.List;

/**
 * Customers with company name, latest follow-up, its time and the follow-up status.
 */
public class CustomerAdapter extends BaseAdapter {

    private Context mContext;
    private List<CustomerBean> mList;

    public CustomerAdapter(Context context, List<CustomerBean> list) {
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
        // Uses the ViewHolder nested in NearUserAdapter, which has the four TextView fields this
        // row fills.
        NearUserAdapter.ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_customer, null);
            holder = new NearUserAdapter.ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.from);
            holder.tvContent = (TextView) convertView.findViewById(R.id.subject);
            holder.tvDate = (TextView) convertView.findViewById(R.id.date);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.status);
            // Stores the holder on the row, so a recycled convertView gets its views back from the
            // tag without another findViewById.
            convertView.setTag(holder);
        } else {
            // Every row this adapter makes carries this holder type as its tag, so the cast holds
            // for rows it recycles.
            holder = (NearUserAdapter.ViewHolder) convertView.getTag();
        }
        CustomerBean bean = mList.get(position);
        // All four fields are set on every bind, so a recycled row keeps no text from the customer
        // it showed before.
        holder.tvName.setText(bean.company_name);
        holder.tvContent.setText(bean.followContent);
        holder.tvDate.setText(bean.updateTime);
        holder.tvStatus.setText(bean.fallowStatus);
        return convertView;
    }
}
