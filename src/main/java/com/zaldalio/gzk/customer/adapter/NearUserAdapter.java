/*
 * Lists nearby users from CUserBean records, each row showing the user's name, address, update
 * time and distance. getView resolves the name through AvatarMap by uid. Address, time and
 * distance come straight from the bean, with an empty address and a zero distance shown when those
 * fields are empty. Views are recycled through a public ViewHolder stored in the row's tag.
 */
package com.zaldalio.gzk.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.customer.bean.CUserBean;
import com.zaldalio.gzk.global.AvatarMap;
import com.zaldalio.gzk.util.StringUtil;

import java.util.List;

public class NearUserAdapter extends BaseAdapter {

    private Context mContext;
    private List<CUserBean> mList;

    public NearUserAdapter(Context context, List<CUserBean> list){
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
        // Row ids equal positions, so an item's id changes whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_customer, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.from);
            holder.tvContent = (TextView) convertView.findViewById(R.id.subject);
            holder.tvDate = (TextView) convertView.findViewById(R.id.date);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.status);
            convertView.setTag(holder);
        } else {
            holder = (NearUserAdapter.ViewHolder) convertView.getTag();
        }

        CUserBean bean = mList.get(position);
        if (bean != null) {

            AvatarMap.ShortInfo info = AvatarMap.getInstance().getShortInfo(bean.uid);

            // A uid with no AvatarMap entry shows an empty name rather than the uid.
            if (info != null) {
                holder.tvName.setText(info.user_name);
            } else {
                holder.tvName.setText("");
            }
            if (!StringUtil.isEmpty(bean.address)) {
                holder.tvContent.setText(bean.address);
            } else {
                holder.tvContent.setText("");
            }
            // updateTime is set as given, with no formatting or empty check.
            holder.tvDate.setText(bean.updateTime);
            // The distance string is shown with the fixed suffix appended, so "3.5" becomes
            // "3.5公里". A value that StringUtil.isEmpty reports as empty shows "0公里" instead.
            if (!StringUtil.isEmpty(bean.distance)){
                holder.tvStatus.setText(bean.distance + "公里");
            } else {
                holder.tvStatus.setText("0公里");
            }
        }

        return convertView;
    }

    public static class ViewHolder {
        public TextView tvName;
        public TextView tvContent;
        public TextView tvDate;
        public TextView tvStatus;
    }
}
