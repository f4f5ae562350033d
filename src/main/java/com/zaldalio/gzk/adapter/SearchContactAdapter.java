/*
 * Shows contact search results as rows of the item_contact layout, each with an avatar, name,
 * position and an optional checkbox. The list and two selection maps are injected through setters
 * and held by reference, and none of the setters refreshes the view, so notifyDataSetChanged is
 * needed after changing them. In getView the check map decides the checked state, the member map
 * decides whether the box can be toggled, and mIsShowCheck decides last whether the box is visible
 * at all.
 */
package com.zaldalio.gzk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.global.ALoader;
import com.zaldalio.gzk.pb.bean.NodeBean;

import java.util.List;
import java.util.Map;

@SuppressWarnings("ALL")
public class SearchContactAdapter extends BaseAdapter {

    private Context mContext;


    /**
     * Defaults to true, so checkboxes show unless setShowCheck(false) is called.
     */
    private boolean mIsShowCheck = true;
    private List<NodeBean> mList;
    /**
     * Both maps are keyed by user_id; a missing key is treated as false.
     */
    private Map<Integer, Boolean> mCheckMap;
    private Map<Integer, Boolean> mMemberCheckMap;

    public SearchContactAdapter(Context context) {
        mContext = context;
    }

    public void setList(List<NodeBean> list) {
        mList = list;
    }

    public void setCheckMap(Map<Integer, Boolean> map) {
        mCheckMap = map;
    }

    public void setMemberCheckMap(Map<Integer, Boolean> map){
        mMemberCheckMap = map;
    }

    public void setShowCheck(boolean isShowCheck){
        mIsShowCheck = isShowCheck;
    }

    @Override
    public int getCount() {
        // A list that was never set gives an empty adapter instead of a failure.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns no item, and getItemId returns a fixed 0, so the position is the only way to
        // tell rows apart.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_contact, parent, false);
            holder = new ViewHolder();
            holder.nodeView = convertView.findViewById(R.id.treenode_layout);
            holder.contactView = convertView.findViewById(R.id.contact_layout);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.positionView = (TextView) convertView.findViewById(R.id.position);
            holder.checkbox = (CheckBox) convertView.findViewById(R.id.contact_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        NodeBean nodeBean = mList.get(position);
        // The tree-node part of the shared layout is always hidden here, since every row is a
        // contact.
        holder.nodeView.setVisibility(View.GONE);
        holder.contactView.setVisibility(View.VISIBLE);
        holder.nameView.setText(nodeBean.user_name);
        holder.positionView.setText(nodeBean.user_position_name);
        if (mCheckMap != null) {
            holder.checkbox.setVisibility(View.VISIBLE);
            // Unboxing a null lookup would throw, so a user_id absent from the check map is mapped
            // to unchecked first.
            Boolean isCheck = mCheckMap.get(nodeBean.user_id);
            if (isCheck == null) {
                isCheck = false;
            }
            holder.checkbox.setChecked(isCheck);

            if(mMemberCheckMap != null){
                Boolean member = mMemberCheckMap.get(nodeBean.user_id);
                // A user_id mapped to true in the member map gets a disabled box that keeps the
                // state set just above; any other id, or no member map at all, leaves the box
                // enabled.
                if(member != null && member){
                    holder.checkbox.setEnabled(false);
                }else{
                    holder.checkbox.setEnabled(true);
                }
            }else{
                holder.checkbox.setEnabled(true);
            }



        } else {
            holder.checkbox.setVisibility(View.GONE);
        }
        // Runs after the check-map branch and overrides its visibility choice, so visibility
        // depends only on mIsShowCheck, while the checked and enabled states set above still
        // apply.
        if(mIsShowCheck){
            holder.checkbox.setVisibility(View.VISIBLE);
        }else{
            holder.checkbox.setVisibility(View.GONE);
        }

        // Avatar loading goes to the shared ALoader instance with the user id and image URL.
        ALoader.getLoader().loadAvatar(nodeBean.user_id, nodeBean.image_url, holder.avatarView);

        return convertView;
    }

    private final class ViewHolder {
        View nodeView;
        View contactView;
        ImageView avatarView;
        TextView nameView;
        TextView positionView;
        CheckBox checkbox;
    }
}
