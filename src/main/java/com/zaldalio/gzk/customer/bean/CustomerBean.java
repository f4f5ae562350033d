/*
 * Serializable customer record held as public fields with no validation. Amounts, head counts and
 * times are kept as strings and the ids as ints, so any parsing or formatting is left to the code
 * that reads them.
 */
package com.zaldalio.gzk.customer.bean;

import java.io.Serializable;

public class CustomerBean implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int id;
	public String company_name;
	public String lianxiren;
	public String mobile;
	public String xiaoshoujine;
	public String zongrenshu;
	/**
	 * Coordinates start at 0, so a record whose location was never set reads as 0,0.
	 */
	public double longitude = 0;
	public double latitude = 0;
	public int zhuyewuyuan;
	public String distance;
	public String updateTime;
	public String createTime;
	public int zuijingenjinren_uid;
	public String xiangxidizhi;
	public String kehujibie;
	public String gongshiwangzhi;
	public String hangye;
	public String shengshiqu;
	public String kehulaiyuan;
	public String followContent;
	public String fallowStatus;
	public String beizhu;
	public String weibo;
	public String phone;
	public String fax;
	public String postcode;
	public String genjinzhuangtai;
}
