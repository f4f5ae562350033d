/*
 * Contract for filling a recycled chat row from one message.
 */
package com.zaldalio.gzk.chat;

import android.view.View;

import com.zaldalio.gzk.pb.bean.MessageData;

public interface IModelOperate {
	public View getView(MessageData item,View view);
}
