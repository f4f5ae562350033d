package com.zaldalio.gzk.chat;

import android.content.Context;
import android.view.View;

import com.zaldalio.gzk.adapter.ChatAdapter;
import com.zaldalio.gzk.pb.bean.MessageData;

/**
 * Fallback for message types this client cannot show: a bubble with a fixed text.
 */
public class UndefineModel implements IModelOperate {

	private Context mContext;

	public UndefineModel(Context context) {
		mContext = context;
	}

	@Override
	public View getView(MessageData item, View convertView) {
		ChatAdapter.ViewHolder mHolder = (ChatAdapter.ViewHolder) convertView.getTag();

		mHolder.noticeView.setVisibility(View.GONE);
		mHolder.tipView.setVisibility(View.GONE);
		mHolder.msgLayout.setVisibility(View.VISIBLE);

		mHolder.imageView.setVisibility(View.GONE);
		mHolder.setFileVisable(View.GONE);
		mHolder.voiceView.setVisibility(View.GONE);
		mHolder.statusView.setVisibility(View.GONE);
		mHolder.progressView.setVisibility(View.GONE);
		mHolder.contentView.setVisibility(View.VISIBLE);
		mHolder.contentView.setText("该类型消息暂不支持");
		// No popup for a message that cannot be shown; a recycled text view keeps no listener.
		mHolder.contentView.setOnLongClickListener(null);
		return convertView;
	}
}
