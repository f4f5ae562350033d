/*
 * Plain holder of an icon id with subject and content strings.
 */
package com.zaldalio.gzk.bean;

public class CompanyInfoBean {
	public int iconId;
	public String subject, content;
}
