/*
 * Shows a mixed search result list in which each SessionContactBean is drawn as a session row, a
 * contact row or a section header. setList stores the list by reference and does not refresh the
 * view. getView picks the row kind by checking sessionBean first, then nodeBean, then type, so a
 * bean holding both a session and a contact is drawn as a session. All kinds share one layout and
 * switch between its header part and contact part by visibility.
 */
package com.zaldalio.gzk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.SessionContactBean;
import com.zaldalio.gzk.global.ALoader;
import com.zaldalio.gzk.global.GLoader;
import com.zaldalio.gzk.pb.bean.SessionData;

import java.util.List;

public class SearchSessionAdapter extends BaseAdapter {
    private Context mContext;

    private List<SessionContactBean> mList;

    public SearchSessionAdapter(Context context){
        mContext = context;
    }

    public void setList(List<SessionContactBean> list){
        mList = list;
    }

    @Override
    public int getCount() {
        // A list that was never set gives an empty adapter.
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
        ViewHolder vh = null;
        // Inflates and caches the child views only when no recycled row is passed in; otherwise
        // the holder comes from the view tag.
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_session_search,parent,false);
            vh = new ViewHolder();
            vh.nodeView = convertView.findViewById(R.id.treenode_layout);
            vh.tvNode = (TextView) convertView.findViewById(R.id.treenode_label);
            vh.contactView = convertView.findViewById(R.id.contact_layout);
            vh.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
            vh.nameView = (TextView) convertView.findViewById(R.id.name);
            vh.positionView = (TextView) convertView.findViewById(R.id.position);
            convertView.setTag(vh);
        }else{
            vh = (ViewHolder) convertView.getTag();
        }

        SessionContactBean data = mList.get(position);
        SessionData sessionBean = data.sessionBean;
        // Session rows clear the position text and load the avatar through GLoader from
        // session_type and member_id_list.
        if(sessionBean != null){
            vh.nodeView.setVisibility(View.GONE);
            vh.contactView.setVisibility(View.VISIBLE);
            vh.nameView.setText(sessionBean.session_name);
            vh.positionView.setText("");
            GLoader.getLoader(mContext).loadAvatar(sessionBean.session_type, sessionBean.member_id_list, vh.avatarView);
        }else if(data.nodeBean != null){
            vh.nodeView.setVisibility(View.GONE);
            vh.contactView.setVisibility(View.VISIBLE);
            vh.nameView.setText(data.nodeBean.user_name);
            ALoader.getLoader().loadAvatar(data.nodeBean.user_id, data.nodeBean.image_url, vh.avatarView);

        }else if (data.type == 1) {
            vh.contactView.setVisibility(View.GONE);
            vh.nodeView.setVisibility(View.VISIBLE);
            vh.tvNode.setText(mContext.getString(R.string.contact));
        } else if (data.type == 2) {
            vh.contactView.setVisibility(View.GONE);
            vh.nodeView.setVisibility(View.VISIBLE);
            vh.tvNode.setText(mContext.getString(R.string.group_chat));
        } else {
            vh.contactView.setVisibility(View.GONE);
            vh.nodeView.setVisibility(View.GONE);
        }

        return convertView;
    }


    /**
     * Caches the child views of one inflated row so getView can refill them without looking them
     * up again.
     */
    private final class ViewHolder {
        View nodeView;
        TextView tvNode;
        View contactView;
        ImageView avatarView;
        TextView nameView;
        TextView positionView;
    }
}
