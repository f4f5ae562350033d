/*
 * Fills a recycled chat row as a text bubble. It hides the notice, tip, image, file and voice
 * views, shows the first content entry with smiley spans, and sets the sending indicator from
 * sending_status. A long press on the text or a tap on the failed indicator builds a ForwardBean
 * from the MessageData in the view's tag and toggles the shared ChatPopupView. Both handlers do
 * nothing while ChatActivity.isRecord is set.
 */
package com.zaldalio.gzk.chat;

import android.content.Context;
import android.view.View;

import com.zaldalio.gzk.ChatActivity;
import com.zaldalio.gzk.adapter.ChatAdapter;
import com.zaldalio.gzk.bean.ForwardBean;
import com.zaldalio.gzk.pb.bean.MessageData;
import com.zaldalio.gzk.util.SmileyParser;
import com.zaldalio.gzk.util.StringUtil;
import com.zaldalio.gzk.widget.ChatPopupView;

/**
 * Renders text messages with their smileys. A long press on the text opens the popup with
 * oper_type 1, and a tap on the failed-status indicator opens it with oper_type 2.
 */
public class TextModel implements IModelOperate, View.OnLongClickListener, View.OnClickListener {

	private Context mContext;

	public TextModel(Context context) {
		mContext = context;
	}

	/**
	 * Static, so it can be used without a model instance. The shared SmileyParser adds the spans.
	 */
	public static CharSequence changeToSmiley(String text) {
		return SmileyParser.getInstance().addSmileySpans(text);
	}

	@Override
	public View getView(MessageData item, View convertView) {
		ChatAdapter.ViewHolder mHolder = (ChatAdapter.ViewHolder) convertView.getTag();

		// All sections and content views are set on each bind, because the row may have shown a
		// different message type before.
		mHolder.noticeView.setVisibility(View.GONE);
		mHolder.tipView.setVisibility(View.GONE);
		mHolder.msgLayout.setVisibility(View.VISIBLE);

		mHolder.imageView.setVisibility(View.GONE);
		mHolder.setFileVisable(View.GONE);
		mHolder.voiceView.setVisibility(View.GONE);
		mHolder.contentView.setVisibility(View.VISIBLE);

		// With no content entries, an empty bubble is shown instead of failing.
		String text = "";
		if (item.msg_content_list != null && item.msg_content_list.size() > 0) {
			text = StringUtil.getString(item.msg_content_list.get(0).message_content);
		}
		mHolder.contentView.setText(changeToSmiley(text));
		// showOrHidePopupView reads this MessageData back from the text view's tag.
		mHolder.contentView.setTag(item);
		// Set on every bind, because UndefineModel clears this listener on rows it fills.
		mHolder.contentView.setOnLongClickListener(this);

		// sending_status: 1 in progress, 3 sent, 2 failed (tap to act on it)
		if (item.sending_status == 1) {
			mHolder.statusView.setVisibility(View.GONE);
			mHolder.progressView.setVisibility(View.VISIBLE);
		} else if (item.sending_status == 2) {
			mHolder.statusView.setVisibility(View.VISIBLE);
			mHolder.statusView.setTag(item);
			// Only failed messages get the tag and listener. In the other states the view is
			// hidden, so any old listener cannot be reached.
			mHolder.statusView.setOnClickListener(this);
			mHolder.progressView.setVisibility(View.GONE);
		} else {
			mHolder.statusView.setVisibility(View.GONE);
			mHolder.progressView.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public boolean onLongClick(View v) {
		// mContext must be a ChatActivity, or this cast throws. While recording, the press is
		// still consumed, so nothing else reacts to it.
		if (((ChatActivity) mContext).isRecord) {
			return true;
		}
		showOrHidePopupView(1, v);
		return true;
	}

	@Override
	public void onClick(View v) {
		if (((ChatActivity) mContext).isRecord) {
			return;
		}
		showOrHidePopupView(2, v);
	}

	private void showOrHidePopupView(int oper_type, View view) {
		// Both the text view and the status view carry the MessageData in their tags from getView,
		// so either one can call this.
		MessageData message = (MessageData) view.getTag();
		ForwardBean forwardBean = new ForwardBean();
		forwardBean.msg_id = message.msg_id;
		forwardBean.msg_unsent_seq = message.msg_unsent_seq;
		forwardBean.oper_type = oper_type;
		forwardBean.msg_type = ModelContext.TYPE_TEXT;
		forwardBean.session_id = message.session_id;
		forwardBean.two_man_session_id = message.two_man_session_id;
		if (message.msg_content_list != null && message.msg_content_list.size() > 0) {
			// With no content, message_content keeps the bean's default value.
			forwardBean.message_content = StringUtil.getString(message.msg_content_list.get(0).message_content);
		}
		ChatPopupView.getInstance(mContext).showOrHidePopupView(view, forwardBean);
	}
}
