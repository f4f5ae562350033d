/*
 * Sends each chat row to a renderer chosen by the message's msg_type. A single shared instance
 * fills a map with one renderer per known type. getView looks up the row's type and falls back to
 * the UndefineModel entry for unknown types. clear releases the image, audio and notice renderers,
 * drops the map, and resets the shared instance, so the next getInstance builds a fresh one.
 */
package com.zaldalio.gzk.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.zaldalio.gzk.pb.bean.MessageData;
import com.zaldalio.gzk.util.AudioDownloader;
import com.zaldalio.gzk.util.ImageDownloader;

import java.util.HashMap;
import java.util.Map;

public class ModelContext implements IModelOperate  {
	
	public static ModelContext sInstance;
	public static final int RECEIVED = 1;
	public static final int SEND = 0;
	
	//消息类型定义
	public static final int TYPE_TEXT = 1;// 文本消息
	public static final int TYPE_AUDIO = 2;// 语音消息
	public static final int TYPE_IMAGE = 4;// 图片消息
	public static final int TYPE_FILE = 5;// 文件消息

	public static final int TYPE_TIP_CREATE_SESSION = 10;// 提示信息：创建圈子
	public static final int TYPE_TIP_ADD_SESSION = 11;// 提示信息：加人
	public static final int TYPE_TIP_DELETE_SESSION = 12;// 提示信息：删人
	public static final int TYPE_TIP_CHANGE_SESSION_NAME = 13;// 提示信息：圈子曾命名

	public static final int TYPE_NOTICE = 20;// 通告消息

	public static final int TYPE_UNDEFINE = -1; // 未定义状态
	
	@SuppressLint("UseSparseArrays")
	private Map<Integer, IModelOperate> mModelList =  new HashMap<Integer, IModelOperate>();
	private Context mContext;
    
	private ModelContext( Context context,ImageDownloader imageLoader,AudioDownloader loader ){
		mContext = context;
		initAllState(imageLoader,loader);
	}
	
	/**
	 * The arguments are used only when no instance exists. Later calls return the existing one and
	 * ignore them until clear resets it.
	 */
	public static ModelContext getInstance( Context context,ImageDownloader imageLoader,AudioDownloader loader ){
		if(sInstance == null){
			sInstance = new ModelContext(context,imageLoader,loader);
		}
		return sInstance;
	}
	 
	private void addModelState(int msg_type,IModelOperate item){
		mModelList.put(msg_type, item);
	}
	
	@Override
	public View getView(MessageData item, View view) {
		try {
			// Any exception from the lookup or the rendering makes this return null instead of a
			// view, including after clear has nulled the map.
			if (mModelList.get(item.msg_type) != null) {
				return mModelList .get(item.msg_type).getView(item, view);
			} else {
				return mModelList.get(TYPE_UNDEFINE).getView(item, view);
			}
		} catch (Exception e) {
			return null;
		}
	}

	public void initAllState( ImageDownloader imageLoader,AudioDownloader loader ){
		addModelState(TYPE_TEXT, new TextModel(mContext));
		addModelState(TYPE_AUDIO, new AudioModel(mContext,loader));
		addModelState(TYPE_IMAGE, new ImageModel(mContext,imageLoader));
		// Each of the four tip types gets its own TipsModel instance.
		addModelState(TYPE_TIP_CREATE_SESSION, new TipsModel(mContext));
		addModelState(TYPE_TIP_ADD_SESSION, new TipsModel(mContext));
		addModelState(TYPE_TIP_DELETE_SESSION, new TipsModel(mContext));
		addModelState(TYPE_TIP_CHANGE_SESSION_NAME, new TipsModel(mContext));
		addModelState(TYPE_FILE, new FileModel(mContext));
		addModelState(TYPE_NOTICE, new NoticeModel(mContext));
		addModelState(TYPE_UNDEFINE, new UndefineModel(mContext));
	}
	
	public void clear(){
		if(mModelList != null){
			// These casts hold because initAllState registers exactly these classes under these
			// keys.
			ImageModel model1 = (ImageModel) mModelList.get(TYPE_IMAGE);
			if( model1 != null ){
				model1.clear();
			}
			AudioModel model2 = (AudioModel) mModelList.get(TYPE_AUDIO);
			if( model2 != null ){
				model2.clear();
			}
			NoticeModel model3 = (NoticeModel) mModelList.get(TYPE_NOTICE);
			if( model3 != null ){
				model3.clear();
			}
			mModelList.clear();
			// After this the old instance can no longer render, so callers must get a new one
			// through getInstance.
			mModelList = null;
		}
		sInstance = null;
	}

}
