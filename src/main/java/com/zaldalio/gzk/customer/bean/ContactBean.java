/*
 * Serializable contact record held as public fields with no validation. Apart from the two int
 * ids, every field is a String, including mingpian_file_name and mingpian_file_content, so dates
 * and file data travel as text.
 */
package com.zaldalio.gzk.customer.bean;

import java.io.Serializable;

public class ContactBean implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int id;
	public int kehu_id;
	public String department;
	public String zhiwu;
	public String name;
	public String mobile;
	public String qq;
	public String weixin;
	public String weibo;
	public String phone;
	public String dizhi;
	public String chushengriqi;
	public String email;
	public String postcode;
	public String company_name;
	public String shengfen;
	public String zaizhizhuangtai;
	public String sex;
	public String beizhu;
	public String mingpian_file_name;
	public String mingpian_file_content;
}
