/*
 * Fills a recycled chat row as a notice card. It hides the tip and message sections, parses the
 * first content entry as JSON, and sets the title, date, text, an optional thumbnail and the
 * read-more line from it. The row's ViewHolder must already be in convertView's tag. clear
 * releases the loader's cached images.
 */
package com.zaldalio.gzk.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.zaldalio.gzk.R;
import com.zaldalio.gzk.adapter.ChatAdapter;
import com.zaldalio.gzk.pb.bean.MessageData;
import com.zaldalio.gzk.util.DisplayUtil;
import com.zaldalio.gzk.util.ImageDownloader;
import com.zaldalio.gzk.util.StringUtil;
import com.zaldalio.gzk.util.TimeUtil;

import org.json.JSONObject;

/**
 * Renders a notice card from the message's JSON content: "title", "content", an optional
 * "image_url" and "has_more" ("1" shows the read-more line; ChatAdapter opens the notice on a tap).
 */
public class NoticeModel implements IModelOperate {

	private Context mContext;
	private ImageDownloader mLoader;

	public NoticeModel(Context context) {
		mContext = context;
		mLoader = new ImageDownloader(context, R.drawable.image_default);
	}

	@Override
	public View getView(MessageData item, View convertView) {
		ChatAdapter.ViewHolder mHolder = (ChatAdapter.ViewHolder) convertView.getTag();

		// Every model sets all three sections, because a recycled row may have shown a tip or a
		// message bubble before.
		mHolder.tipView.setVisibility(View.GONE);
		mHolder.msgLayout.setVisibility(View.GONE);
		mHolder.noticeView.setVisibility(View.VISIBLE);
		// ChatAdapter's click handler reads the MessageData back from this tag.
		mHolder.noticeView.setTag(item);

		// Starts as an empty object, so when content is missing or not valid JSON, each optString
		// returns "". The card then has a blank title and text, no image and no read-more line.
		JSONObject notice = new JSONObject();
		if (item.msg_content_list != null && item.msg_content_list.size() > 0) {
			try {
				// Only the first content entry is read. Any further entries are ignored.
				notice = new JSONObject(StringUtil.getString(item.msg_content_list.get(0).message_content));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mHolder.noticeTitle.setText(notice.optString("title"));
		mHolder.noticeTime.setText(TimeUtil.formatTimeStampString(item.m_time_stamp, TimeUtil.SHOW_DATE));
		mHolder.noticeText.setText(notice.optString("content"));
		String imageUrl = notice.optString("image_url");
		// Hidden for an empty URL, so a recycled row does not keep an older notice's image
		// visible.
		if (TextUtils.isEmpty(imageUrl)) {
			mHolder.noticeImg.setVisibility(View.GONE);
		} else {
			mHolder.noticeImg.setVisibility(View.VISIBLE);
			mLoader.loadBitmap(imageUrl, DisplayUtil.THUM_WIDTH, DisplayUtil.THUM_HEIGHT, mHolder.noticeImg);
		}
		// optString turns a number into text, so both "1" and the number 1 show the line. Any
		// other value, such as "true", hides it.
		if ("1".equals(notice.optString("has_more"))) {
			mHolder.noticeMore.setVisibility(View.VISIBLE);
			mHolder.noticeMoreText.setText("查看全文");
		} else {
			mHolder.noticeMore.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Called by the owner when it no longer needs the card images.
	 */
	public void clear() {
		mLoader.clearAll();
	}
}
