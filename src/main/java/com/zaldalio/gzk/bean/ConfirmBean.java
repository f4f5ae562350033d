/*
 * Serializable prompt-dialog data: a title, content and a list of buttons, each pairing its text
 * with an onClick string.
 */
package com.zaldalio.gzk.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 供提示框接收按钮点击数据
 */
public class ConfirmBean implements Serializable {
	private static final long serialVersionUID = 1L;

	public String title, content;
	public List<BtnItem> itemList;

	public static class BtnItem implements Serializable {
		private static final long serialVersionUID = 1L;

		public String buttonText, onClick;
	}
}
