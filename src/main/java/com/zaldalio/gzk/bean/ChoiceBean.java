/*
 * Serializable data for a choice dialog: a title, an ok-callback string, a single-value flag, and
 * items that each carry value, detail, display text and a selected flag.
 */
package com.zaldalio.gzk.bean;

import java.io.Serializable;
import java.util.List;

public class ChoiceBean implements Serializable{

	private static final long serialVersionUID = 1L;
	public String title, onOkFunc;
	public boolean singleValue;
	public List<ChoiceItemBean> itemList;

	public static class ChoiceItemBean implements Serializable{

		private static final long serialVersionUID = 1L;
		public String value, detail, display;
		public boolean selected;
	}
}
