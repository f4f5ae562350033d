/*
 * Serializable holder for one filter condition, made of a filter name, its value and a type
 * string.
 */
package com.zaldalio.gzk.customer.bean;

import java.io.Serializable;

public class ConditionBean implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String filterName;
	public String filterValue;
	public String type;
}
