/*
 * Serializable pair of a barcode string and a date string.
 */
package com.zaldalio.gzk.bean;

import java.io.Serializable;

public class HistoryBean implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public String barcode ;
	public String date ;
	
}
