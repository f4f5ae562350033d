/*
 * Renders image-message rows. getView reuses the row's ViewHolder, shows only the image view, has
 * the ImageDownloader load a thumbnail of the first content entry, and sets the send-status
 * indicators. Long presses on the image and taps on the status indicator both reach
 * showOrHidePopupView, which packs the message and its cached image path into a ForwardBean for
 * the shared ChatPopupView. The context must be a ChatActivity, because it is cast to one to read
 * isRecord.
 */
package com.zaldalio.gzk.chat;

import android.content.Context;
import android.view.View;

import com.zaldalio.gzk.ChatActivity;
import com.zaldalio.gzk.adapter.ChatAdapter;
import com.zaldalio.gzk.bean.ForwardBean;
import com.zaldalio.gzk.pb.bean.MessageData;
import com.zaldalio.gzk.util.DisplayUtil;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.ImageDownloader;
import com.zaldalio.gzk.util.StringUtil;
import com.zaldalio.gzk.widget.ChatPopupView;

public class ImageModel implements IModelOperate,View.OnLongClickListener, View.OnClickListener {
    private ImageDownloader mLoader;
    private Context mContext;

	public ImageModel( Context context,ImageDownloader loader ){
		mLoader = loader;
		mContext = context;
	}
	
	
	@Override
	public View getView(MessageData item, View convertView ) {
				ChatAdapter.ViewHolder mHolder = (ChatAdapter.ViewHolder) convertView.getTag();
                
				mHolder.noticeView.setVisibility(View.GONE);
                mHolder.tipView.setVisibility(View.GONE);
                mHolder.msgLayout.setVisibility(View.VISIBLE);
                
                mHolder.contentView.setVisibility(View.GONE);
                mHolder.setFileVisable(View.GONE);
                mHolder.voiceView.setVisibility(View.GONE);
                // progressView is hidden here first, then set again by the sending_status branches
                // below.
                mHolder.progressView.setVisibility(View.GONE);
                
                mHolder.imageView.setVisibility(View.VISIBLE);

                // Without a content entry, no thumbnail is requested and no long-press tag is set.
                if(item.msg_content_list != null && item.msg_content_list.size() > 0 ){
                	String path = StringUtil.getString(item.msg_content_list.get(0).message_content);
                	mHolder.imageView.setTag(item);
                	mHolder.imageView.setOnLongClickListener(this);
                	// The thumbnail is requested at the fixed DisplayUtil thumbnail size.
                	mLoader.loadImageBitmap(item.msg_from_uid, path, DisplayUtil.THUM_WIDTH, DisplayUtil.THUM_HEIGHT, mHolder.imageView);        
                }
                
                // sending_status: 1 in progress, 3 sent, 2 failed (tap to act on it)
                if( item.sending_status == 1 ){
                    mHolder.statusView.setVisibility(View.GONE);
                	mHolder.progressView.setVisibility(View.VISIBLE);
                }else if(item.sending_status == 3){
                    mHolder.statusView.setVisibility(View.GONE);
                	mHolder.progressView.setVisibility(View.GONE);
                }else if(item.sending_status == 2){
                	// The message is the tag, so a tap on the indicator can build the popup from
                	// it with operation type 2.
                	mHolder.statusView.setVisibility(View.VISIBLE);
                    mHolder.statusView.setTag(item);
                    mHolder.statusView.setOnClickListener(this);
                	mHolder.progressView.setVisibility(View.GONE);
                }else{
                	mHolder.statusView.setVisibility(View.GONE);
                	mHolder.progressView.setVisibility(View.GONE);
                }            
		return convertView;
	}

	/**
	 * Releases the downloader's contents; ModelContext.clear calls this.
	 */
	public void clear(){
		mLoader.clearAll();
	}   
	
	@Override
	public boolean onLongClick(View v) {
		// While recording, the long press is consumed by returning true, but no popup opens.
		if( ((ChatActivity)mContext).isRecord ){
			return true;   
		}
		showOrHidePopupView(1,v);
		return true;
	}
	
	@Override
	public void onClick(View v) {
		if( ((ChatActivity)mContext).isRecord ){
			return;   
		}
		showOrHidePopupView(2,v);
	}
	
	private void showOrHidePopupView( int oper_type, View view ){
		MessageData message = (MessageData) view.getTag();
		ForwardBean forwardBean = new ForwardBean();
    	forwardBean.msg_id = message.msg_id;
    	forwardBean.msg_unsent_seq = message.msg_unsent_seq;
    	forwardBean.oper_type = oper_type;
    	forwardBean.msg_type = ModelContext.TYPE_IMAGE;
    	forwardBean.session_id = message.session_id;
    	forwardBean.two_man_session_id = message.two_man_session_id;
    	if(message.msg_content_list != null && message.msg_content_list.size() > 0 ){
    		 forwardBean.message_content = StringUtil.getString(message.msg_content_list.get(0).message_content);
    	}
    	// The image path comes from message_content through the image cache, whereas file messages
    	// carry their own full path.
    	forwardBean.file_full_path = FileUtil.getImageCachePath(4, forwardBean.message_content);
    	ChatPopupView.getInstance(mContext).showOrHidePopupView( view, forwardBean );
	}

}
