/*
 * Holds a single filter value string; unlike most sibling beans it is not Serializable.
 */
package com.zaldalio.gzk.customer.bean;

public class FilterBean {
	public String filter;// 过滤值
}
