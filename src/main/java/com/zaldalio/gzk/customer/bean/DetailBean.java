/*
 * Serializable entry with an int type, file name and id, record content, creator uid, ke_id and
 * creation time; type is a plain int here, with no named values.
 */
package com.zaldalio.gzk.customer.bean;

import java.io.Serializable;

public class DetailBean implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int type;
	public String fileName;
	public String fileId;
	public String recordContent;
	public int id;
	public int createUid;
	public int ke_id;
	public String createTime;
	public String content;
}
