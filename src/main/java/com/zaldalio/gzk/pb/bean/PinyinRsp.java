/*
 * Plain record of two pinyin search strings, both null until set.
 */
package com.zaldalio.gzk.pb.bean;

public class PinyinRsp {
	public String full_pinyin_search;
	public String header_pinyin_search;
}
