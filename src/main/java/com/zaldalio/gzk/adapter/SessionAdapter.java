package com.zaldalio.gzk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldalio.gzk.MainActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.global.GLoader;
import com.zaldalio.gzk.pb.PBCallback;
import com.zaldalio.gzk.pb.bean.SessionData;
import com.zaldalio.gzk.util.DisplayUtil;
import com.zaldalio.gzk.util.ImageDownloader;
import com.zaldalio.gzk.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the session list and receives session updates through PBCallback. The Context must be a
 * MainActivity, because notifyDataChanged casts it. clear() undoes the listener registration.
 */
@SuppressWarnings("ALL")
public class SessionAdapter extends BaseAdapter implements PBCallback.OnSessionListener {

    private Context mContext;

    private List<SessionData> mList;
    private ImageDownloader loader;

    public SessionAdapter(Context context, List<SessionData> list) {
        mContext = context;
        mList = list;
        // Registered in the constructor. From here on, onSessionChanged can edit mList.
        PBCallback.setSessionListener(this);
        loader = new ImageDownloader(context, R.drawable.gonggao);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder vh = null;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_session, null);
            vh = new ViewHolder();
            vh.itemView = view.findViewById(R.id.item_id);
            vh.avatarView = (ImageView) view.findViewById(R.id.avatar);
            vh.fromView = (TextView) view.findViewById(R.id.from);
            vh.subjectView = (TextView) view.findViewById(R.id.subject);
            vh.dateView = (TextView) view.findViewById(R.id.date);
            vh.unReadView = (Button) view.findViewById(R.id.unread);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }

        SessionData data = mList.get(i);

        // if_stay_on_top == 1 marks a pinned session, drawn with its own background.
        if (data.if_stay_on_top == 1) {
            vh.itemView.setBackgroundResource(R.drawable.top_item_selector);
        } else {
            vh.itemView.setBackgroundResource(R.drawable.list_item_selector);
        }
        if(!TextUtils.isEmpty(data.session_name)){
            vh.fromView.setText(data.session_name);
        }else{
            // An unnamed session falls back to "公告" for type 3 and "好友" for all others.
            if(data.session_type == 3){
                vh.fromView.setText("公告");
            }else{
                vh.fromView.setText("好友");
            }
        }
        if (!TextUtils.isEmpty(data.draft_content_text)) {
            String from = "(" + mContext.getString(R.string.draft) + ")" + data.draft_content_text;
            SpannableStringBuilder style = new SpannableStringBuilder(from);
            // Only the first four characters are coloured red. That covers the parentheses plus a
            // draft label only when the label is two characters long.
            style.setSpan(new ForegroundColorSpan(Color.RED), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            vh.subjectView.setText(style);
        } else {
            try {
                // message_content holds raw bytes and is decoded as UTF-8. If the charset is
                // rejected, the row is cleared.
                vh.subjectView.setText(new String(data.message_content, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                vh.subjectView.setText("");
            }
        }
        vh.dateView.setText(data.session_update_time);
        if(data.unreaded_messsage_cnt > 0){
            vh.unReadView.setVisibility(View.VISIBLE);
            // Counts from 1 to 99 are shown exactly. 100 and above show "99+".
            if(data.unreaded_messsage_cnt < 100){
                vh.unReadView.setText("" + data.unreaded_messsage_cnt);
            }else{
                vh.unReadView.setText("99+");
            }
        }else{
            // INVISIBLE rather than GONE keeps the badge's space, so rows stay aligned.
            vh.unReadView.setVisibility(View.INVISIBLE);
        }

        // Session types 3 and 4 use the session image; others use member avatars
        if(data.session_type == 3 || data.session_type == 4){
            // Types 3 and 4 are loaded as 46dp square bitmaps.
            loader.loadBitmap(data.session_image_url, DisplayUtil.dpTpPx(46.0), DisplayUtil.dpTpPx(46.0), vh.avatarView);
        }else {
            GLoader.getLoader(mContext).loadAvatar(data.session_type, data.member_id_list, vh.avatarView);
        }

        return view;
    }

    @Override
    public void onSessionChanged(ArrayList<SessionData> sessionList) {
        LogUtil.dout("start onSessionChanged");
        for (SessionData sessionData : sessionList) {

            LogUtil.dout("sessionid : " + sessionData.session_id);
            LogUtil.dout("operation_type : " + sessionData.operation_type);
            LogUtil.dout("session_name : " + sessionData.session_name);
            LogUtil.dout("session_update_time" + sessionData.session_update_time);

            // operation_type: 0 = add, 1 = update, 2 = delete
            if(sessionData.operation_type == 0) {
                add(sessionData);
            }else if (sessionData.operation_type == 1) {
                update(sessionData);

            } else if (sessionData.operation_type == 2) {
                update(sessionData);
            }
        }

        Collections.sort(mList,new SortByTime());
        notifyDataChanged();
        LogUtil.dout("after start onSessionChanged");
    }

    /**
     * Finds the first session with the same session_id. Type 1 replaces it and type 2 removes it.
     * The method returns right away, so removing during the loop is safe. For an unknown id, an
     * update is appended and a delete is ignored.
     */
    private void update(SessionData sessionData) {
        for(int i=0;i<mList.size();i++){
            SessionData data = mList.get(i);
            if(data.session_id == sessionData.session_id){
                if(sessionData.operation_type == 1) {
                    mList.set(i, sessionData);
                }else if(sessionData.operation_type == 2){
                    mList.remove(data);
                }
                return;
            }
        }
        if(sessionData.operation_type == 1){
            mList.add(sessionData);
        }
    }

    /**
     * Acts as an upsert. An existing session_id is replaced in place instead of being added twice.
     */
    private void add(SessionData sessionData) {
        for(int j=0;j<mList.size();j++) {
            SessionData lSession = mList.get(j);
            if(lSession.session_id == sessionData.session_id){
                mList.set(j,sessionData);
                return;
            }
        }
        mList.add(sessionData);
    }

    /**
     * Sums unread counts over all sessions for MainActivity's badge. For example, counts 3 and 120
     * give 123, and nothing is capped here.
     */
    public void notifyDataChanged() {
        int count = 0;
        for(SessionData data:mList){
            count+=data.unreaded_messsage_cnt;
        }

        ((MainActivity)mContext).setMsgCount(count);
        notifyDataSetChanged();
    }

    public class ViewHolder {
        public TextView fromView, subjectView, dateView;
        public ImageView avatarView;
        public Button unReadView;
        public View itemView;
    }

    public void clear(){
        PBCallback.setSessionListener(null);
        GLoader.clear();
        loader.clearAll();
    }

    /**
     * Orders pinned sessions (larger if_stay_on_top) first. Within the same pin state, larger
     * session_ordering_time_stamp comes first. For example, a pinned session beats an unpinned
     * one, and timestamp 200 comes before 100. Equal timestamps never compare as 0.
     */
    public static class SortByTime implements Comparator<SessionData> {

        @Override
        public int compare(SessionData lhs, SessionData rhs) {
            if (lhs.if_stay_on_top < rhs.if_stay_on_top) {
                return 1;

            } else if (lhs.if_stay_on_top == rhs.if_stay_on_top) {
                if(lhs.session_ordering_time_stamp < rhs.session_ordering_time_stamp) {
                    return 1;

                }else{
                    return -1;
                }

            }else{
                return -1;
            }
        }
    }
}
