/*
 * Backs a chat session's message list. Each row is inflated from a right-hand layout for the
 * current user's messages or a left-hand one for everyone else's, and ModelContext fills in the
 * content for the message type. This adapter then adds the time header, sender name, avatar and
 * bubble background. It also receives SendTask and FileTask callbacks, finds the affected message
 * in the shared list by msg_id and msg_unsent_seq, updates its status or progress and refreshes
 * the list. The constructor registers those listeners and clear() removes them. Click handling
 * casts the context to ChatActivity.
 */
package com.zaldalio.gzk.adapter;

import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldalio.gzk.AppFragment;
import com.zaldalio.gzk.BrowserImageActivity;
import com.zaldalio.gzk.ChatActivity;
import com.zaldalio.gzk.FileActivity;
import com.zaldalio.gzk.MainActivity;
import com.zaldalio.gzk.R;
import com.zaldalio.gzk.UserInfoActivity;
import com.zaldalio.gzk.bean.ChatBean;
import com.zaldalio.gzk.bean.DownloadBean;
import com.zaldalio.gzk.bean.ImageBean;
import com.zaldalio.gzk.chat.ModelContext;
import com.zaldalio.gzk.dialog.BaseWindow;
import com.zaldalio.gzk.dialog.DialogUtil;
import com.zaldalio.gzk.download.FileDownload;
import com.zaldalio.gzk.global.ALoader;
import com.zaldalio.gzk.global.AvatarMap;
import com.zaldalio.gzk.global.ContactList;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.pb.bean.MessageData;
import com.zaldalio.gzk.service.FileTask;
import com.zaldalio.gzk.service.SendTask;
import com.zaldalio.gzk.util.AudioDownloader;
import com.zaldalio.gzk.util.FileUtil;
import com.zaldalio.gzk.util.ImageDownloader;
import com.zaldalio.gzk.util.TimeUtil;
import com.zaldalio.gzk.util.ToastUtil;
import com.zaldalio.gzk.widget.ChatPopupView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class ChatAdapter extends BaseAdapter implements View.OnClickListener,SendTask.OnSendListener,FileTask.OnFileListener,View.OnLongClickListener{

	private Context mContext;
	private ListView mListView;
	private List<MessageData> mMsgList;
	/**
	 * Created on the constructing thread and used only for the 15-second notice timeout;
	 * cancleDialog and clear drop every pending callback on it.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Public and meant to be set from outside; onFileProgress refreshes the list only while this
	 * equals SCROLL_STATE_IDLE, so frequent progress ticks don't re-bind rows during a scroll.
	 */
	public int scrollState = SCROLL_STATE_IDLE;
	
	private ChatBean mBean;
	private ImageDownloader mLoader;
	private AudioDownloader mAudioLoader;
	private ModelContext mModelContext;
	private Dialog mDialog;
	
	/**
	 * The list is kept by reference, so the send and file callbacks below add, replace and sort
	 * entries in the caller's own list.
	 */
	public ChatAdapter(Context context,List<MessageData> list,ChatBean bean){
		
		mContext = context;
		mMsgList = list;
		mBean = bean;
		SendTask.getInstance().addSendListener(this);
		FileTask.addListener(this);
		initLoader(mContext,bean);
		mModelContext = ModelContext.getInstance(mContext, mLoader,mAudioLoader);
	}
	
	/**
	 * Only one id is set, by session type. For a type-1 session with target user 42 the loaders
	 * get gid 0 and uid 42; for any other type with session id 7 they get gid 7 and uid 0.
	 */
	public void initLoader(Context context,ChatBean bean) {
		
		int uid = 0;
		int gid = 0;
		if(bean.mSessionType == 1){
			uid = bean.getToUserId();
		}else {
			gid = bean.mSessionId;
		}
		mLoader = new ImageDownloader(context,gid,uid,R.drawable.image_default);
		mAudioLoader = new AudioDownloader(context, gid, uid);
	}

	public void setListView(ListView listView){
		
		this.mListView = listView;
	}
	
	@Override
	public int getCount() {
		
		return mMsgList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return mMsgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	/**
	 * Must match getItemViewType, which returns only 0 or 1, so ListView recycles a left row only
	 * as a left row and a right row only as a right row.
	 */
	public int getViewTypeCount() {
		
		return 2;
	}
	
    /**
     * 1 marks a message sent by the logged-in uid (right layout); 0 marks every other sender (left
     * layout).
     */
    public int getItemViewType(int position) {
    	
    	MessageData data = mMsgList.get(position);
    	if (data.msg_from_uid == GInfo.getInstance().uid) {
    		
    		return 1;
    	}
    	return 0;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		MessageData data = mMsgList.get(position);
		int viewType = getItemViewType(position);
		ViewHolder holder;
		// The holder is built once per inflated view. A recycled view already has the layout for
		// its view type, so the lookups are skipped.
		if (convertView == null) {
		    
			if(viewType == 1) {
				
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_msg_right, null);
			}else {
				
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_msg_left, null);
			}
			
			holder = new ViewHolder();
			holder.timeLayout = (View)convertView.findViewById(R.id.time_layout);
			holder.msgLayout = (View)convertView.findViewById(R.id.message_in);
			holder.msgContentLayout = (View)convertView.findViewById(R.id.message_text);
			holder.avatarView = (ImageView)convertView.findViewById(R.id.member_avatar);
			holder.fromView = (TextView)convertView.findViewById(R.id.member_name);
			holder.dateView = (TextView)convertView.findViewById(R.id.time_interval);
			holder.contentView = (TextView)convertView.findViewById(R.id.text_view);
			holder.imageView = (ImageView)convertView.findViewById(R.id.image_view);
			holder.tipView = (TextView)convertView.findViewById(R.id.tips);
			holder.statusView = (ImageView)convertView.findViewById(R.id.delivered_indicator);
			holder.progressView = (ProgressBar)convertView.findViewById(R.id.progressbar);
			holder.fileView = (View)convertView.findViewById(R.id.file_include);
			holder.fileIcon = (ImageView)convertView.findViewById(R.id.download_file_icon);
			holder.fileName = (TextView)convertView.findViewById(R.id.download_file_name);
			holder.fileSize = (TextView)convertView.findViewById(R.id.download_file_size);
			holder.fileStatus = (TextView)convertView.findViewById(R.id.download_file_status);
			holder.fileProgress = (ProgressBar)convertView.findViewById(R.id.file_progress);
			
			holder.voiceView = (View)convertView.findViewById(R.id.voice_include);
			holder.voiceTimeView = (TextView)convertView.findViewById(R.id.tv_total_audio_time);
			holder.voicePlayView = (ImageView)convertView.findViewById(R.id.voice_play_button);
			holder.voiceProgress = (ProgressBar)convertView.findViewById(R.id.voice_progress);
			holder.voicePlayLayout = (View)convertView.findViewById(R.id.voice_play_layout);
			
			holder.noticeView = (View)convertView.findViewById(R.id.notice_include);
			holder.noticeTitle = (TextView)convertView.findViewById(R.id.notice_title);
			holder.noticeTime = (TextView)convertView.findViewById(R.id.notice_date);
			holder.noticeImg = (ImageView)convertView.findViewById(R.id.notice_img);
			holder.noticeText = (TextView)convertView.findViewById(R.id.notice_text);
			holder.noticeMore = (View)convertView.findViewById(R.id.notice_more);
			holder.noticeMoreText = (TextView)convertView.findViewById(R.id.notice_more_text);
			
			// Listeners are attached once per inflated view. onClick reads the image, file and
			// notice views' tags as MessageData, but this method sets only the avatar's tag.
			holder.noticeView.setOnClickListener(this);
			holder.fileView.setOnClickListener(this);
			holder.avatarView.setOnClickListener(this);
			holder.avatarView.setOnLongClickListener(this);
			holder.imageView.setOnClickListener(this);
			
			convertView.setTag(holder);
		}else {
			
			holder = (ViewHolder)convertView.getTag();
		}
		
		// ModelContext renders the type-specific content first; the lines after it apply the parts
		// shared by every row.
		mModelContext.getView(data, convertView);
		// The avatar's tag carries the sender uid as an Integer, which onClick and onLongClick
		// cast back to open the profile or pass the name on.
		holder.avatarView.setTag(data.msg_from_uid);
		// judgeTime decides from the position and its neighbours; 0 hides the header, and any
		// other value is passed on as the format mode for the timestamp.
		int ifShowTime = TimeUtil.judgeTime(position, mMsgList);
		if(ifShowTime != 0){
			holder.timeLayout.setVisibility(View.VISIBLE);
			holder.dateView.setText(TimeUtil.formatTimeStampString(data.m_time_stamp,ifShowTime));
		}else{
			holder.timeLayout.setVisibility(View.GONE);
		}
		
		// The sender name appears only in type-2 sessions and only above other people's messages.
		// A fixed placeholder label is used when AvatarMap has no short info for the uid.
		if(data.session_type == 2 && data.msg_from_uid != GInfo.getInstance().uid){
			holder.fromView.setVisibility(View.VISIBLE);
			AvatarMap.ShortInfo shortInfo = AvatarMap.getInstance().getShortInfo(data.msg_from_uid);
			if(shortInfo != null){
				holder.fromView.setText(shortInfo.user_name);
			}else{
				holder.fromView.setText("好友");
			}
		}else{
			holder.fromView.setVisibility(View.GONE);
		}
		
		// An avatar load starts only when short info exists for the sender.
		AvatarMap.ShortInfo shortInfo = AvatarMap.getInstance().getShortInfo(data.msg_from_uid);
		if(shortInfo != null){
			ALoader.getLoader().loadAvatar(data.msg_from_uid, shortInfo.url,holder.avatarView);
		}
		if (data.msg_from_uid == GInfo.getInstance().uid) {
			holder.msgContentLayout.setBackgroundResource(R.drawable.out_msg_bg_selector);
		}else {
			holder.msgContentLayout.setBackgroundResource(R.drawable.in_msg_bg_selector);
		}
		
		return convertView;
	}

	@Override
	public void onClick(View view) {
		
		// All taps are ignored while ChatActivity reports isRecord.
		if(((ChatActivity)mContext).isRecord){
			return;
		}
		switch (view.getId()) {
		case R.id.image_view:
			startBrowseImageActivity((MessageData)view.getTag());
			break;

		case R.id.file_include:
			startFileActivity((MessageData)view.getTag());
			break;

		case R.id. member_avatar:
			startUserInfoActivity((Integer)view.getTag());
			break;
		
		case R.id.notice_include:
			MessageData data = (MessageData)view.getTag();
			noticeClick(data);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Only the first content entry is read, decoded as UTF-8 JSON. Only has_more equal to "1"
	 * shows the loading dialog and starts the wait; anything else does nothing. Decoding or parse
	 * errors are printed and swallowed.
	 */
	private void noticeClick(MessageData data) {
		
		try {
			String content = new String(data.msg_content_list.get(0).message_content, "UTF-8");
			JSONObject object = new JSONObject(content);
			String hasMore = object.optString("has_more");
			if(!TextUtils.isEmpty(hasMore) && hasMore.equals("1")){
				showDialog();
				openNoticeAfterLoad(content);
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * A background thread polls AppFragment.mAppBean every 500 ms. Because count is
	 * post-incremented, it sleeps at most 30 times, i.e. about 15000 ms. The result is then
	 * handled on the UI thread: the notice is opened, or the dialog is cancelled and a load-error
	 * toast is shown.
	 */
	private void openNoticeAfterLoad(final String content) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// wait up to 30 * 500 ms for the app data to be loaded
				int count = 0;
				while (AppFragment.mAppBean == null && count++<30) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}
				((Activity)mContext).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (AppFragment.mAppBean != null) {
							openNotice(content);
						} else {
							cancleDialog();
							ToastUtil.showToast(mContext.getString(R.string.load_error));
						}
					}
				});
				
				
			}
		}).start();
	}
	
	/**
	 * Resets BaseWindow.refCount before showing the progress dialog. It also arms a 15000 ms
	 * timeout, the same length as the polling loop, which cancels the dialog, shows the load-error
	 * toast and clears MainActivity.fromChatActivity.
	 */
	private void showDialog() {
		
		BaseWindow.refCount.set(0);
		mDialog = DialogUtil.createIndeterminateProgressDialog(mContext, mContext.getString(R.string.loading), false);
		mDialog.show();
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mDialog.cancel();
				ToastUtil.showToast(mContext.getString(R.string.load_error));
				MainActivity.fromChatActivity = false;
			}
		}, 15000);
	}
	
	/**
	 * Removing all handler callbacks also removes the pending 15-second timeout, so the error
	 * toast from showDialog won't fire after an explicit cancel.
	 */
	public void cancleDialog() {
		
		if (mDialog != null) {
			mDialog.cancel();
		}
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Opening is delegated to whatever receives this action broadcast, with the raw JSON and the
	 * chat bean as extras. The dialog and its timeout are left as they are here.
	 */
	private void openNotice(String content) {
		
		Intent intent = new Intent("com.zaldalio.gzk.MainActivity");
		intent.putExtra("CONTENT", content);
		intent.putExtra("CHAT_BEAN", mBean);
		mContext.sendBroadcast(intent);
	}

	/**
	 * The file message is converted to a DownloadBean, and FileActivity receives that rather than
	 * the message itself.
	 */
	private void startFileActivity(MessageData data) {
		
		Intent intent = new Intent(mContext,FileActivity.class);
		DownloadBean downloadBean = FileDownload.toDownloadBean(data);
		intent.putExtra("DOWNLOAD_BEAN", downloadBean);
		((Activity)mContext).startActivity(intent);
	}
	
	/**
	 * The profile screen receives the contact NodeBean looked up by uid in ContactList.
	 */
	private void startUserInfoActivity(int uid) {
		
		Intent intent = new Intent(mContext,UserInfoActivity.class);
		intent.putExtra("NODE_BEAN", ContactList.getInstance().getNodeBeanByUid(uid));
		mContext.startActivity(intent);
	}
	
	/**
	 * The tapped message is converted to an ImageBean for the image browser.
	 */
	private void startBrowseImageActivity(MessageData data) {
		
		Intent intent = new Intent(mContext,BrowserImageActivity.class);
        intent.putExtra("IMAGE_BEAN", ImageBean.toImageBean(data));
        mContext.startActivity(intent);
	}
	
	/**
	 * Caches the row's child views so recycled rows skip findViewById. Views missing from a layout
	 * are stored as whatever findViewById returned.
	 */
	public static class ViewHolder{
		public View timeLayout;
		public View msgLayout;
		public View msgContentLayout;
		public ImageView avatarView;
		public TextView tipView;
		public TextView fromView;
		public TextView dateView;
		public TextView contentView;
		public ImageView imageView;
		public ImageView fileIcon;
		public TextView fileName;
		public TextView fileSize;
		public TextView fileStatus;
		public ProgressBar fileProgress;
		public View fileView;
		public ProgressBar progressView;
		public ImageView statusView;
		public int msg_id;
		public String voicePath;
		public View voicePlayLayout;
		public ProgressBar voiceProgress;
		public ImageView voicePlayView;
		public TextView voiceTimeView;
		public View voiceView;
		
		public View noticeView;
		public TextView noticeTitle;
		public TextView noticeTime;
		public ImageView noticeImg;
		public TextView noticeText;
		public View noticeMore;
		public TextView noticeMoreText;
		
		/**
		 * Applies the same visibility value to the file container and all five of its child views.
		 */
		public void setFileVisable(int visable){
			
			fileView.setVisibility(visable);
			fileIcon.setVisibility(visable);
			fileName.setVisibility(visable);
			fileSize.setVisibility(visable);
			fileStatus.setVisibility(visable);
			fileProgress.setVisibility(visable);
		}
	}

	/**
	 * Undoes the registrations made in the constructor and cancels pending handler work. It then
	 * releases the ModelContext and image-loader resources, so no send or file callback reaches
	 * this adapter afterward.
	 */
	public void clear(){
		
		FileTask.removeListener(this);
		SendTask.getInstance().removeSendListener(this);
		mHandler.removeCallbacksAndMessages(null);
		if(mModelContext != null){
			mModelContext.clear();
		}
		if(mLoader != null){
			mLoader.clearAll();
		}
	}
	
	public ImageDownloader getLoader(){
		
		return mLoader;
	}
	
	/**
	 * Hides the shared chat popup when the screen pauses.
	 */
	public void onPause(){
		
		ChatPopupView.getInstance(mContext).hidePopupView();
	}
	
	@Override
	public void onStart(MessageData data,boolean isRetry) {
		
		// Status 1 is written to the incoming object before the branch.
		data.sending_status = 1;
		// A retry marks the existing list entry with the same msg_id and msg_unsent_seq, searching
		// from the newest end, and does not scroll. A fresh send is appended and scrolled to.
		if(isRetry){//重发
			for ( int i = mMsgList.size()-1; i>=0; i--) {
				MessageData temp = mMsgList.get(i);
				if(temp.msg_id==data.msg_id&&temp.msg_unsent_seq == data.msg_unsent_seq){
					temp.sending_status = 1;
					break;
				}
			}
		}else{	
			mMsgList.add(data);
		}
		notifyDataSetChanged();
		if(!isRetry){
			smoothScrollToLast();
		}
	}

	@Override
	public void onSuccess(MessageData data) {
		
		// The placeholder entry found by the pre ids is replaced by the confirmed message. The
		// list is then re-sorted, since the confirmed msg_id can change where the message belongs.
		MessageData temp = findMessageData(data);
		if(temp != null){
			Collections.sort(mMsgList, new SortByMsgIdAndUnsendSeq());
			notifyDataSetChanged();
			smoothScrollToLast();
		}
	}
	
	/**
	 * Posting defers setSelection until the list has processed the data change, so getCount()-1
	 * points at the newly added last row.
	 */
	private void smoothScrollToLast(){
		
		if(mListView != null){
			
			mListView.post(new Runnable() {
				
				@Override
				public void run() {
					mListView.setSelection(getCount()-1);
				}
			});
		}
	}
	
	/**
	 * The failed message replaces its placeholder, and its error_str is toasted only when
	 * non-empty.
	 */
	@Override
	public void onFail(MessageData data) {
		
		MessageData temp = findMessageData(data);
		if(temp != null){
			notifyDataSetChanged();
			if(!TextUtils.isEmpty(temp.error_str)){
				ToastUtil.showToast(temp.error_str);
			}
		}
	}
	
	/**
	 * Matches the data's pre_msg_id and pre_msg_unsent_seq against each entry's current ids,
	 * newest first. It replaces the first hit in place and returns the new object, or returns null
	 * and leaves the list untouched.
	 */
	public MessageData findMessageData(MessageData data){
		
		for ( int i = mMsgList.size()-1; i>=0; i--) {
			MessageData temp = mMsgList.get(i);
			if(temp.msg_id == data.pre_msg_id && temp.msg_unsent_seq ==data.pre_msg_unsent_seq){
				mMsgList.set(i, data);
				return data;
			}
		}
		return null;
	}

	@Override
	public void onReceiver(MessageData data) {
		
		// The message is appended even if its type is one of the session tips below; the tip check
		// only adds a notification to ChatActivity.
		if(mMsgList!=null){
			mMsgList.add(data);
		}
		// Session add, delete and rename tips also tell ChatActivity to react, before the list
		// refresh.
		if(data.msg_type == ModelContext.TYPE_TIP_ADD_SESSION
				||data.msg_type == ModelContext.TYPE_TIP_DELETE_SESSION
				||data.msg_type == ModelContext.TYPE_TIP_CHANGE_SESSION_NAME){
			((ChatActivity)mContext).onReceiver();
		}
		notifyDataSetChanged();
		if(mListView != null){
			smoothScrollToLast();
		}
	}
	
	/**
	 * Ascending by msg_id, then by msg_unsent_seq. For example, (5,2) sorts before (5,3), which
	 * sorts before (6,0). Equal pairs compare as 0.
	 */
	public static class SortByMsgIdAndUnsendSeq implements Comparator<MessageData> {

		public int compare(MessageData o1, MessageData o2) {
			MessageData left = o1;
			MessageData right = o2;
			if (left.msg_id < right.msg_id) {
				return -1;
			} else if (left.msg_id == right.msg_id) {
				if (left.msg_unsent_seq < right.msg_unsent_seq) {
					return -1;
				} else if (left.msg_unsent_seq == right.msg_unsent_seq) {
					return 0;
				} else {
					return 1;
				}
			} else {
				return 1;
			}
		}
	}

	@Override
	public void onFileStart(DownloadBean bean) {
		
		// if_download 1 means a download (status 4); any other value means an upload (status 1).
		// Progress comes from current_size over file_size.
		MessageData data = findMessageData(bean.msg_id, bean.msg_unsent_seq);
		if(data != null){
			if(bean.if_download ==1){
				data.sending_status = 4;//下载中
			}else{
				data.sending_status = 1;//开始
			}
			data.progress = FileUtil.getProgress(bean.current_size, bean.file_size);
			notifyDataSetChanged();
		}
	}

	@Override
	public void onFileProgress(DownloadBean bean) {
		
		MessageData data = findMessageData(bean.msg_id, bean.msg_unsent_seq);
		if(data != null){
			if(bean.if_download ==1){
				data.sending_status = 4;//下载中
			}else{
				data.sending_status = 1;//开始
			}			
			data.progress = FileUtil.getProgress(bean.current_size, bean.file_size);
			if(scrollState == SCROLL_STATE_IDLE){
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onFileSuccess(DownloadBean bean) {
		
		MessageData data = findMessageData(bean.msg_id, bean.msg_unsent_seq);
		if(data != null){
			// The finished path is stored on the first content entry. Status 6 means a completed
			// download and 3 a completed upload.
			data.msg_content_list.get(0).original_file_full_path = bean.file_full_path;
			if(bean.if_download ==1){
				data.sending_status = 6;//下载完成
			}else{
				data.sending_status = 3;//成功
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public void onFilePause(DownloadBean bean) {
		
		// Pause maps to 5 for downloads and 2 for uploads, following the same if_download split as
		// the other file callbacks.
		MessageData data = findMessageData(bean.msg_id, bean.msg_unsent_seq);	
		if(data != null){
			if(bean.if_download ==1){
				data.sending_status = 5;//下载暂停
			}else{
				data.sending_status = 2;//暂停
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Unlike the other findMessageData, this one only looks up an entry by its current ids, newest
	 * first, and never replaces it; it returns null when nothing matches.
	 */
	public MessageData findMessageData(int msgId,int unsendSeq){
		
		for ( int i = mMsgList.size()-1; i>=0; i--) {
			MessageData temp = mMsgList.get(i);
			if(temp.msg_id == msgId && temp.msg_unsent_seq ==unsendSeq){
				return temp;
			}
		}
		return null;
	}

	@Override
	public boolean onLongClick(View view) {
		
		if(view.getId() == R.id.member_avatar){
			doLongClick((Integer)view.getTag());
		}
		// Returns true for every long press, consuming it even when the view is not the avatar.
		return true;
	}

	/**
	 * Does nothing in single (type 1) sessions, on one's own avatar, or when no non-empty user
	 * name is known; otherwise ChatActivity receives the name.
	 */
	private void doLongClick(int uid) {
		
		if(mBean.mSessionType == 1){//single
			return;
		}
		if(uid == GInfo.getInstance().uid){//user self
			return;
		}
		
		AvatarMap.ShortInfo shortInfo = AvatarMap.getInstance().getShortInfo(uid);
		if(shortInfo != null && !TextUtils.isEmpty(shortInfo.user_name)){
			((ChatActivity)mContext).onLongClick(shortInfo.user_name);
		}
	}
}
