/*
 * Orders users by sortLetters, with "@" first, "#" last and all other letters by String.compareTo;
 * equality is tested first, so two "@" or two "#" users compare as 0.
 */
package com.zaldalio.gzk.util;

import com.zaldalio.gzk.bean.UserBean;

import java.util.Comparator;

/**
 * 按首字母排序，@排在最前，#排在最后
 */
public class PinyinComparator implements Comparator<UserBean> {

	@Override
	public int compare(UserBean o1, UserBean o2) {
		if (o1.sortLetters.equals(o2.sortLetters)) {
			return 0;
		} else if (o1.sortLetters.equals("@") || o2.sortLetters.equals("#")) {
			return -1;
		} else if (o1.sortLetters.equals("#") || o2.sortLetters.equals("@")) {
			return 1;
		} else {
			return o1.sortLetters.compareTo(o2.sortLetters);
		}
	}
}
