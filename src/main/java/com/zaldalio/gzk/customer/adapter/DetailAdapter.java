/*
 * Renders a list of DetailBean records, each row showing an optional date header, the creator's
 * name and avatar, and a body whose form depends on the record's type. getView formats the
 * creation time through FollowTime and picks the text, image or qiandao layout from type. It then
 * looks up the creator in AvatarMap before loading the avatar via ALoader. Images are fetched by
 * an ImageDownloader owned by this adapter and built with R.drawable.image_default. The
 * constructor clears FollowTime's static dateMap, state held outside this adapter, before any row
 * is formatted.
 */
package com.zaldalio.gzk.customer.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.customer.bean.DetailBean;
import com.zaldalio.gzk.global.ALoader;
import com.zaldalio.gzk.global.AvatarMap;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.util.FollowTime;
import com.zaldalio.gzk.util.ImageDownloader;

import java.util.List;

import org.json.JSONObject;

public class DetailAdapter extends BaseAdapter {

    private Context mContext;
    private List<DetailBean> mList;
    private ImageDownloader loader;

    public DetailAdapter(Context context, List<DetailBean> list) {
        mContext = context;
        mList = list;
        loader = new ImageDownloader(mContext, R.drawable.image_default);
        // Runs once per adapter, and because dateMap is static, building a new DetailAdapter
        // empties it for all code using FollowTime, not just this list.
        FollowTime.dateMap.clear();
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Newly inflated views get a ViewHolder in their tag, so recycled rows skip the
        // findViewById lookups. Because the holder may still carry another row's content, the code
        // below must reset everything it shows.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_detail, null);
            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.title);
            holder.tvDateTitle = (TextView) convertView.findViewById(R.id.date_title);
            holder.ivAvatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.tvName = (TextView) convertView.findViewById(R.id.name);
            holder.tvDate = (TextView) convertView.findViewById(R.id.date);
            holder.tvContent = (TextView) convertView.findViewById(R.id.detail_text);
            holder.ivImage = (ImageView) convertView.findViewById(R.id.detail_image);
            holder.qiaodaoLayout = convertView.findViewById(R.id.qiandao_layout);
            holder.qiaodaoTitle = (TextView) convertView.findViewById(R.id.qiandao_title);
            holder.qiaodaoSubTitle = (TextView) convertView.findViewById(R.id.qiandao_subtitle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DetailBean object = mList.get(position);
        // Without a creation time the header is hidden and the date cleared, so a recycled row
        // cannot keep the previous record's date.
        if (!TextUtils.isEmpty(object.createTime)) {
            FollowTime.DateDesc date = FollowTime.formatDate(object.id, object.createTime);
            // The header appears only when formatDate returns a title; the date line always takes
            // subTitle.
            if (date.title != null) {
                holder.title.setVisibility(View.VISIBLE);
                holder.tvDateTitle.setText(date.title);
            } else {
                holder.title.setVisibility(View.GONE);
            }
            holder.tvDate.setText(date.subTitle);
        } else {
            holder.title.setVisibility(View.GONE);
            holder.tvDate.setText("");
        }

        // Each type branch, the fallback included, sets the visibility of all three body views
        // (text, image and qiandao layout), because a recycled row may have shown a different
        // type.
        if (object.type == 0) {
            holder.ivImage.setVisibility(View.GONE);
            holder.qiaodaoLayout.setVisibility(View.GONE);
            holder.tvContent.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(object.content)) {
                holder.tvContent.setText(object.content);
            } else {
                holder.tvContent.setText("");
            }
        } else if (object.type == 1) {
            holder.ivImage.setVisibility(View.VISIBLE);
            holder.tvContent.setVisibility(View.GONE);
            holder.qiaodaoLayout.setVisibility(View.GONE);
            // The URL is built from two fixed string arguments plus the record id, and loadBitmap
            // is asked for a 600 by 600 bitmap to put into ivImage.
            String url = GInfo.getInstance().getFileUrl("kehu_genjin", "content_file_content", object.id);
            loader.loadBitmap(url, 600, 600, holder.ivImage);
        } else if (object.type == 2) {
            holder.ivImage.setVisibility(View.GONE);
            holder.tvContent.setVisibility(View.GONE);
            holder.qiaodaoLayout.setVisibility(View.VISIBLE);
            // Bad JSON, or a missing "address" key that makes getString throw, is caught and only
            // logged. The subtitle is cleared first, so a null recordContent leaves it empty.
            holder.qiaodaoSubTitle.setText("");
            try {
                holder.qiaodaoTitle.setText(object.content);
                if (object.recordContent != null) {
                    JSONObject subObject = new JSONObject(object.recordContent);
                    if (!TextUtils.isEmpty(subObject.getString("address"))) {
                        holder.qiaodaoSubTitle.setText(subObject.getString("address"));
                    } else {
                        holder.qiaodaoSubTitle.setText("");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Any type other than 0, 1 or 2 shows a fixed notice in the text view instead of
            // content.
            holder.qiaodaoLayout.setVisibility(View.GONE);
            holder.ivImage.setVisibility(View.GONE);
            holder.tvContent.setVisibility(View.VISIBLE);
            holder.tvContent.setText("该类型暂不支持");
        }

        // Name and avatar come from AvatarMap, keyed by createUid. When there is no entry, only
        // the name is cleared and no avatar load is started.
        AvatarMap.ShortInfo info = AvatarMap.getInstance().getShortInfo(object.createUid);

        if (info != null) {
            ALoader.getLoader().loadAvatar(object.createUid, info.url, holder.ivAvatar);
            holder.tvName.setText(info.user_name);
        } else {
            holder.tvName.setText("");
        }

        return convertView;
    }

    private static final class ViewHolder {
        TextView tvContent;
        TextView tvDateTitle;
        TextView tvName;
        TextView tvDate;
        ImageView ivAvatar;
        ImageView ivImage;
        TextView qiaodaoTitle;
        TextView qiaodaoSubTitle;
        View title;
        View qiaodaoLayout;
    }
}
