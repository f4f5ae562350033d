package com.zaldalio.gzk.customer.bean;

/**
 * New items start with editType -1, isMore false and editable.
 */
public class NodeItem {
	public String name;
	public String value;
	public int editType = -1;
	public String hint;
	public boolean isMore = false;
	public boolean isEditable = true;// 是否可编辑
}
