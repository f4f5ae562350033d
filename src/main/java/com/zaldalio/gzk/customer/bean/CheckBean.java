/*
 * Serializable option that pairs a content string with checked and enabled flags, starting
 * unchecked and enabled.
 */
package com.zaldalio.gzk.customer.bean;

import java.io.Serializable;

public class CheckBean implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String content;
	public boolean isChecked = false;
	public boolean isEnable = true;
}
