/*
 * Renders voice-message rows of the chat list and toggles their playback. getView reuses the row's
 * ViewHolder, shows only the voice widgets, sizes the bubble by duration, hands the clip to the
 * AudioDownloader, and wires taps back to this object. onClick sends taps on the voice bubble to
 * playAudio and taps on the delivered_indicator view to the shared ChatPopupView. playAudio drives
 * the MediaController, and its callbacks update playingMsgId and refresh the whole adapter, so
 * getView can swap the play icon for a progress view on the playing row. The context must be a
 * ChatActivity, because it is cast to one for isRecord and getAdapter.
 */
package com.zaldalio.gzk.chat;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.zaldalio.gzk.ChatActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.adapter.ChatAdapter;
import com.zaldalio.gzk.bean.ForwardBean;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.global.MediaController;
import com.zaldalio.gzk.global.PlayControllerListener;
import com.zaldalio.gzk.pb.bean.MessageData;
import com.zaldalio.gzk.util.AudioDownloader;
import com.zaldalio.gzk.util.DisplayUtil;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.StringUtil;
import com.zaldalio.gzk.widget.ChatPopupView;

import java.io.File;

public class AudioModel implements IModelOperate, View.OnClickListener {
	
	private AudioDownloader mAudioloader;
	private Context mContext;
	/**
	 * Message id of the clip marked as playing, or -1 when none. Only the playback callbacks in
	 * playAudio write it, and getView reads it to choose between the progress view and the play
	 * icon.
	 */
	private int playingMsgId = -1;
	
	public AudioModel( Context context, AudioDownloader loader ){
		mContext = context;
		mAudioloader = loader;
	}

	@Override
	public View getView(MessageData item, View convertView) {
			// Rows are recycled, so each view touched below is set explicitly on every call rather
			// than left from the previous message.
			ChatAdapter.ViewHolder mHolder = (ChatAdapter.ViewHolder) convertView.getTag();	
            
			mHolder.noticeView.setVisibility(View.GONE);
            mHolder.tipView.setVisibility(View.GONE);
            mHolder.msgLayout.setVisibility(View.VISIBLE);
            
            mHolder.imageView.setVisibility(View.GONE);
            mHolder.contentView.setVisibility(View.GONE);
            mHolder.setFileVisable(View.GONE);
            mHolder.voiceView.setVisibility(View.VISIBLE);

            int voice_length = 0;    
            // Only the first content entry is used. With none, the bubble's tag is null, so a tap
            // reaches playAudio with null and returns.
            if(item.msg_content_list != null && item.msg_content_list.size() > 0 ){
            	voice_length = item.msg_content_list.get(0).voice_length;
            	mHolder.voiceTimeView.setText(voice_length + "''");
            	mHolder.voicePath = StringUtil.getString(item.msg_content_list.get(0).message_content);
            	mHolder.msg_id = item.msg_id;
            	// The holder itself is the tag, so onClick can recover voicePath and msg_id from
            	// the tapped view.
            	mHolder.voiceView.setOnClickListener(this);
            	mHolder.voiceView.setTag(mHolder);	
            }else{
            	mHolder.voiceTimeView.setText("");
            	mHolder.voicePath = null;
            	mHolder.msg_id = item.msg_id;
            	mHolder.voiceView.setTag(null);
            }   
            
            
            // Own messages stretch voiceTimeView and received ones stretch voicePlayLayout. The
            // third loadAudio argument is 0 for own messages and 1 for received ones.
            if( item.msg_from_uid == GInfo.getInstance().uid ){
            	android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) mHolder.voiceTimeView.getLayoutParams();  
            	// Width is a 22dp base plus 3dp per second, capped at 180dp. 10 seconds gives
            	// 52dp; 60 seconds would give 202dp and is clamped to 180dp.
            	params.width = DisplayUtil.dpTpPx(22) + DisplayUtil.dpTpPx(3)* voice_length;
            	int temMax = DisplayUtil.dpTpPx(180);
            	params.width = (params.width <= temMax) ? params.width : temMax;
            	mHolder.voiceTimeView.setLayoutParams(params);  
            	mAudioloader.loadAudio(item.msg_from_uid, mHolder.voicePath, 0, mHolder.voicePlayView);
            }else{
            	android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) mHolder.voicePlayLayout.getLayoutParams();  
            	params.width = DisplayUtil.dpTpPx(22) + DisplayUtil.dpTpPx(3)* voice_length;
            	int temMax = DisplayUtil.dpTpPx(180);
            	params.width = (params.width <= temMax) ? params.width : temMax;
            	mHolder.voicePlayLayout.setLayoutParams(params); 
            	mAudioloader.loadAudio(item.msg_from_uid, mHolder.voicePath, 1, mHolder.voicePlayView);
            }
              
            // sending_status: 1 in progress, 3 sent, 2 failed (tap to act on it)
            if( item.sending_status == 1 ){
                mHolder.statusView.setVisibility(View.GONE);
            	mHolder.progressView.setVisibility(View.VISIBLE);
            }else if(item.sending_status == 3){
                mHolder.statusView.setVisibility(View.GONE);
            	mHolder.progressView.setVisibility(View.GONE);
            }else if(item.sending_status == 2){
                mHolder.statusView.setVisibility(View.VISIBLE);
                // The message is the tag because showOrHidePopupView reads MessageData back from
                // the clicked view.
                mHolder.statusView.setTag(item);
                mHolder.statusView.setOnClickListener(this);
            	mHolder.progressView.setVisibility(View.GONE);
            }else{
            	mHolder.statusView.setVisibility(View.GONE);
            	mHolder.progressView.setVisibility(View.GONE);
            }	
            
            if( item.msg_id == playingMsgId ){
         	   mHolder.voiceProgress.setVisibility(View.VISIBLE);
         	   mHolder.voicePlayView.setVisibility(View.GONE);
            }else{
            	mHolder.voiceProgress.setVisibility(View.GONE);
            	mHolder.voicePlayView.setVisibility(View.VISIBLE);
            }
		return convertView;
	}

	public void clear(){
		mAudioloader.clearAll();
	}

	@Override
	public void onClick(View v) {
		// Taps are ignored while the activity is recording, so neither playback nor a popup starts
		// mid-recording.
		if( ((ChatActivity)mContext).isRecord ){
			return;   
		}
		switch( v.getId() ){
		case R.id.delivered_indicator:  //消息状态
			// Operation type 3 tells the popup that the request came from the delivery indicator.
			showOrHidePopupView(3,v);
			break;
		case R.id.voice_include:
			playAudio((ChatAdapter.ViewHolder)v.getTag());
			break;
		}
	}
	
	private void showOrHidePopupView( int oper_type, View view ){
		MessageData message = (MessageData) view.getTag();
		ForwardBean forwardBean = new ForwardBean();
    	forwardBean.msg_id = message.msg_id;
    	forwardBean.msg_unsent_seq = message.msg_unsent_seq;
    	forwardBean.oper_type = oper_type;
    	forwardBean.msg_type = 4;
    	forwardBean.session_id = message.session_id;
    	forwardBean.two_man_session_id = message.two_man_session_id;
    	if(message.msg_content_list != null && message.msg_content_list.size() > 0 ){
    		 forwardBean.message_content = StringUtil.getString(message.msg_content_list.get(0).message_content);
    	}
    	// The file is expected in the audio record directory, under the first content entry's
    	// message_content.
    	forwardBean.file_full_path = FileUtil.getAudioRecordDir() + "/" + forwardBean.message_content;
    	ChatPopupView.getInstance(mContext).showOrHidePopupView( view, forwardBean );
	}
	
	private void playAudio( ChatAdapter.ViewHolder mHolder ){
		if( mHolder == null ) {
			return;
		}
		final String name = mHolder.voicePath;
		if (name == null) {
			return;
		}
		final int msg_id = mHolder.msg_id; 
        MediaController mc = MediaController.getInstance();
        // If the controller reports this message as playing, the tap calls onStop; otherwise it
        // starts this message's file.
        if (mc.isPlaying(msg_id)) {
            mc.onStop();
        } else {
        	String filePath = FileUtil.getAudioRecordDir() + "/" + name;
            final Uri uri = Uri.fromFile((new File( filePath )));
            // This message's id goes to onStart as well, alongside the id checked with isPlaying
            // above.
            mc.onStart(mContext, uri, new PlayControllerListener() {                     
                @Override
                public void onTrackCompleted() {  	
                	playingMsgId = -1;
                	((ChatActivity)mContext).getAdapter().notifyDataSetChanged();
                }
                @Override
                public void onTrackError() {
                	playingMsgId = -1;
                	((ChatActivity)mContext).getAdapter().notifyDataSetChanged();
                }
                @Override
                public void onTrackProgress(int pos) {
                	
                }
                @Override
                public void onPrepare() {
                	// onPrepare marks this message as playing, and notifyDataSetChanged reruns
                	// getView so the row shows its progress view. Completion and error reset the
                	// id to -1 the same way.
                	playingMsgId = msg_id;
                	((ChatActivity)mContext).getAdapter().notifyDataSetChanged();
                }
            },msg_id);
        }
      
	}
}
