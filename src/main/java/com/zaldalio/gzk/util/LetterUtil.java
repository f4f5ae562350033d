/*
 * Collects distinct non-null strings in the order they are added, sorts them so "@" comes first
 * and "#" comes last with normal string order in between, and copies the result out as an array;
 * callers add, then sort, then call toArray.
 */
package com.zaldalio.gzk.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 字母排序
 */
public class LetterUtil {
	private List<String> letterList;

	public LetterUtil() {
		this.letterList = new ArrayList<String>();
	}

	/**
	 * 添加字母，重复的不添加
	 * 
	 * @param letter
	 */
	public void add(String letter) {
		if (letter == null) {
			return;
		}
		for (String l : letterList) {
			// Duplicates are found with equals, so matching is case-sensitive, and each add scans
			// the whole list.
			if (l.equals(letter)) {
				return;
			}
		}
		letterList.add(letter);
	}

	/**
	 * 排序，@排在最前，#排在最后
	 */
	public void sort() {
		Collections.sort(letterList, new LetterComparator());
	}

	/**
	 * 字母List转Array
	 * 
	 * @return
	 */
	public String[] toArray() {
		String[] l = new String[letterList.size()];
		for (int i = 0; i < letterList.size(); i++) {
			l[i] = letterList.get(i);
		}
		return l;
	}

	/**
	 * 字母排序，@排在最前，#排在最后
	 */
	public class LetterComparator implements Comparator<String> {
		@Override
		public int compare(String o1, String o2) {
			// The "@" and "#" checks run before compareTo, so compare("@","b") is -1 and
			// compare("b","#") is -1, which puts "@" before "b" and "#" after it.
			if (o1.equals("@") || o2.equals("#")) {
				return -1;
			} else if (o1.equals("#") || o2.equals("@")) {
				return 1;
			} else {
				return o1.compareTo(o2);
			}
		}
	}
}
