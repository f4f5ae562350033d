package com.zaldalio.gzk.chat;

import android.content.Context;
import android.view.View;

import com.zaldalio.gzk.adapter.ChatAdapter;
import com.zaldalio.gzk.pb.bean.MessageData;
import com.zaldalio.gzk.util.StringUtil;

/**
 * Renders the session tips (created, member added or removed, renamed) as a centred line of text
 * in place of a message bubble.
 */
public class TipsModel implements IModelOperate {

	private Context mContext;

	public TipsModel(Context context) {
		mContext = context;
	}

	@Override
	public View getView(MessageData item, View convertView) {
		ChatAdapter.ViewHolder mHolder = (ChatAdapter.ViewHolder) convertView.getTag();

		mHolder.noticeView.setVisibility(View.GONE);
		mHolder.msgLayout.setVisibility(View.GONE);
		mHolder.tipView.setVisibility(View.VISIBLE);

		String text = "";
		if (item.msg_content_list != null && item.msg_content_list.size() > 0) {
			text = StringUtil.getString(item.msg_content_list.get(0).message_content);
		}
		mHolder.tipView.setText(text);
		return convertView;
	}
}
