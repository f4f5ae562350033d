/*
 * Serializable record of one user's ids, position, mobile, address, distance and update time;
 * coordinates start at 0 and address at the empty string.
 */
package com.zaldalio.gzk.customer.bean;

import java.io.Serializable;

public class CUserBean implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int id;
	public int uid;
	public double longitude = 0;
	public double latitude = 0;
	public String mobile;
	public String address = "";
	public String distance;
	public String updateTime;
}
