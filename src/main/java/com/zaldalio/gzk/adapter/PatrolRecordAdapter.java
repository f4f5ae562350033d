/*
 * Binds a list of Xunxianjihua records to rows of the item_patrol_record layout for a list widget.
 * The constructor keeps the caller's list reference, so getCount, getItem and getView read
 * whatever that list holds at the time, and the list must not be null. getView inflates a row only
 * when no recycled view is given, caches its child views in a ViewHolder stored as the view tag,
 * and then refills the cached views from the record at that position. Empty values and the literal
 * text "null" become blank text, the placeholder 无 or a hidden section, depending on the field.
 */
package com.zaldalio.gzk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.bean.Xunxianjihua;

import java.util.List;

public class PatrolRecordAdapter extends BaseAdapter {

    private Context mContext;

    /**
     * Same list object the caller passed in; changes made to it appear once the adapter is told
     * its data changed.
     */
    private List<Xunxianjihua> mList;

    public PatrolRecordAdapter(Context context, List<Xunxianjihua> list){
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
        // The position itself serves as the id, so an id only keeps pointing at the same record
        // while the list order stays the same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        // A null convertView means no recycled row is available; otherwise the holder saved in the
        // tag is reused, which avoids repeating the findViewById lookups for every row.
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_patrol_record,null);
            vh = new ViewHolder();
            vh.date = (TextView) convertView.findViewById(R.id.date);
            vh.completeTime = (TextView) convertView.findViewById(R.id.completeTime);
            vh.area = (TextView) convertView.findViewById(R.id.area);
            vh.relayOff = (TextView) convertView.findViewById(R.id.relayOff);
            vh.part = (TextView) convertView.findViewById(R.id.part);
            vh.way = (TextView) convertView.findViewById(R.id.way);
            vh.disance = (TextView) convertView.findViewById(R.id.disance);
            vh.disulicheng = (TextView)convertView.findViewById(R.id.disulicheng);
            vh.shijilicheng = (TextView)convertView.findViewById(R.id.shijilicheng);
            vh.speedLayout = (LinearLayout)convertView.findViewById(R.id.speedLayout);
            vh.speed = (TextView) convertView.findViewById(R.id.speed);
            vh.spendLayout = (LinearLayout)convertView.findViewById(R.id.spendLayout);
            vh.spend = (TextView) convertView.findViewById(R.id.spend);
            vh.changeTip = (TextView) convertView.findViewById(R.id.changeTip);
            vh.startTip = (TextView) convertView.findViewById(R.id.startTip);
            vh.completeTip = (TextView) convertView.findViewById(R.id.completeTip);
            vh.warning = (TextView) convertView.findViewById(R.id.warning);
            vh.explain = (TextView) convertView.findViewById(R.id.explain);
            vh.explainLayout = (LinearLayout)convertView.findViewById(R.id.explainLayout);
            vh.result = (TextView) convertView.findViewById(R.id.result);
            vh.resultLayout=(LinearLayout)convertView.findViewById(R.id.resultLayout);
            vh.reason = (TextView) convertView.findViewById(R.id.reason);
            vh.reasonLayout = (LinearLayout)convertView.findViewById(R.id.reasonLayout);
            convertView.setTag(vh);
        }else{
            vh = (ViewHolder) convertView.getTag();
        }
        Xunxianjihua data = mList.get(position);
        if(TextUtils.isEmpty(data.beginTime)){
            vh.date.setText("");
        }else{
            // Strings longer than 19 characters lose their last two characters: a 21-character
            // value becomes 19 characters and a 20-character one becomes 18, while 19 or fewer are
            // shown unchanged.
            if(data.beginTime.length() > 19) {
                vh.date.setText(data.beginTime.substring(0, data.beginTime.length() - 2));
            }else{
                vh.date.setText(data.beginTime);
            }
        }
        // endTime also treats the literal text "null" as empty before applying the same
        // 19-character trim as beginTime.
        if(TextUtils.isEmpty(data.endTime) || "null".equals(data.endTime)){
            vh.completeTime.setText("");
        }else{
            if(data.endTime.length() > 19) {
                vh.completeTime.setText(data.endTime.substring(0, data.endTime.length() - 2));
            }else{
                vh.completeTime.setText(data.endTime);
            }
        }
        // Java string concatenation turns a null name into the text "null", so the three parts are
        // always joined with two hyphens.
        vh.area.setText(data.daquName + "-" + data.weihuquName + "-" + data.taizhanName);
        vh.relayOff.setText(data.zhongjiduanName);
        vh.part.setText(data.duanluoName);
        vh.way.setText(data.xunxianfangshi);
        // Each distance is the raw field value with " km" appended; the number itself is not
        // formatted.
        vh.disance.setText(data.changdu + " km");
        vh.disulicheng.setText(data.disulicheng + " km");
        vh.shijilicheng.setText(data.shijilicheng + " km");
        // haoshi alone decides whether both the speed row and the time row are shown, so a
        // pingjunshisu value is still written below but stays hidden while haoshi is empty or
        // "null".
        if (!TextUtils.isEmpty(data.haoshi) && !"null".equals(data.haoshi)) {
            vh.spend.setText(data.haoshi);
            vh.speedLayout.setVisibility(View.VISIBLE);
            vh.spendLayout.setVisibility(View.VISIBLE);
        } else {
            vh.speedLayout.setVisibility(View.GONE);
            vh.spendLayout.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(data.pingjunshisu) && !"null".equals(data.pingjunshisu)) {
            vh.speed.setText(data.pingjunshisu + " km/h");
        } else {
            vh.speed.setText("");
        }
        // The three description fields fall back to the placeholder 无 when empty or equal to
        // "null", so these rows never show blank text.
        if(!TextUtils.isEmpty(data.beizhu) && !"null".equals(data.beizhu)){
            vh.changeTip.setText(data.beizhu);
        }else{
            vh.changeTip.setText("无");
        }
        if(!TextUtils.isEmpty(data.beginDesc) && !"null".equals(data.beginDesc)){
            vh.startTip.setText(data.beginDesc);
        }else{
            vh.startTip.setText("无");
        }
        if(!TextUtils.isEmpty(data.endDesc) && !"null".equals(data.endDesc)){
            vh.completeTip.setText(data.endDesc);
        }else{
            vh.completeTip.setText("无");
        }
        // Unlike the checks above, warning and explain use contains("null"), so a value with that
        // substring anywhere in it counts as absent and hides the explanation section.
        if(TextUtils.isEmpty(data.warning) || data.warning.contains("null")){
            vh.explainLayout.setVisibility(View.GONE);
            vh.warning.setText("无");
        }else{
            vh.explainLayout.setVisibility(View.VISIBLE);
            vh.warning.setText(data.warning);
            // explain is only written when a warning exists, because its layout is hidden in the
            // other branch.
            if(TextUtils.isEmpty(data.explain) || data.explain.contains("null")){
                vh.explain.setText("无");
            }else{
                vh.explain.setText(data.explain);
            }
        }
        // When noResult is true the result text is cleared; otherwise shifouhege picks one of the
        // two fixed labels.
        if(data.noResult == false){
            if(data.shifouhege){
                vh.result.setText("合格");
            }else{
                vh.result.setText("不合格");
            }
        }else{
            vh.result.setText("");
        }
        // The reason row appears only for a record that has a result and did not pass (noResult
        // false and shifouhege false); every other case hides it, so a recycled row cannot keep
        // showing an earlier reason.
        if(data.noResult == false && data.shifouhege == false){
            vh.reasonLayout.setVisibility(View.VISIBLE);
            vh.reason.setText(data.buhegeyuanyin);
        }else{
            vh.reasonLayout.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Holds the child views found once per inflated row; getView reads and writes these public
     * fields directly.
     */
    public class ViewHolder{
        public TextView date,completeTime, area, relayOff,part,way,disance,disulicheng,shijilicheng,speed,spend;
        public TextView changeTip,startTip,completeTip;
        public TextView warning,explain,result,reason;
        public LinearLayout explainLayout,resultLayout,reasonLayout, spendLayout, speedLayout;
    }
}
