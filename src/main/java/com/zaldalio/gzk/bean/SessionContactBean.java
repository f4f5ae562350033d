/*
 * Carries a SessionData and a NodeBean together with an int type that defaults to 0; it has no
 * logic, so callers decide which fields are filled.
 */
package com.zaldalio.gzk.bean;

import com.zaldalio.gzk.pb.bean.NodeBean;
import com.zaldalio.gzk.pb.bean.SessionData;

import java.io.Serializable;

/**
 * 会话和联系人数据结构
 */

public class SessionContactBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public SessionData sessionBean;

	public NodeBean nodeBean;

	public int type = 0;
	
}
