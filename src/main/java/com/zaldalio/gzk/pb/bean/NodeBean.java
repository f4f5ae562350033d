/*
 * Serializable tree node that can stand for a department, a person or a company, with separate
 * fields for each kind. getId reads type to pick which id field names the node, and cloneBean
 * overwrites this node's fields from another node. department_name and the person String fields
 * other than image_url start as empty strings, while image_url and the company String fields start
 * null.
 */
package com.zaldalio.gzk.pb.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class NodeBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public int    version;
	public int    id;
	public int    department_company_id;
	public int    department_id;
	public String department_name = "";
	public int    father_department_id;
	public ArrayList<Integer> department_managerer_id_list;
	public int user_id;
	public String user_name = "";
	public int user_status;
	public String user_position_name = "";
	public String user_phone_number = "";
	public ArrayList<Integer> user_belongs_deparmentids;
	public String user_search_string = "";
	public String image_url;
	public String ext_phone = "";
	public String email = "";
	public String personal_sig = "";
	public String mobile = "";
	public String short_phone = "";
	public int type; //标志类型 1:部门 2：人 3：公司
	public int operation_type;
	public int cid;
	public String full_name;
	public String short_name;
	public String country;
	public String province;
	public String city;
	public String address;
	public String url;
	public String manager;
	public String phone;
	public String postcode;
	public String fax;
	public String company_email;
	public long update_time;
	public int father_id;

	public int user_cid;

	/**
	 * Sets type, the user id and name, and image_url; user_status is set to 0, and every other
	 * field keeps its declared default, so company and department fields stay null, zero or empty.
	 */
	public NodeBean(int type,int userid,String username,String img_url){
		this.type = type;
		this.user_name = username;
		this.user_id = userid;
		this.user_status = 0;
		this.image_url = img_url;
	}

	/**
	 * Leaves every field at its declared default, so type is 0 and getId returns -1 until type is
	 * set.
	 */
	public NodeBean(){

	}

	/**
	 * Picks the id field that matches type: type 2 with user_id 42 yields 42, while any type
	 * outside 1 to 3, including the default 0, yields -1. The field named id is never read here.
	 */
	public int getId(){
		if (type == 1){ //部门
			return department_id;
		}else if (type == 2){ //人
			return user_id;
		}else if (type == 3){ // 公司
			return cid;
		}
		return -1;
	}

	/**
	 * Copies fields from rhs by plain assignment, so both nodes then share the same ArrayList
	 * instances and a change to one list shows in the other. id, father_id and user_cid are not
	 * copied and keep this node's values. A null rhs throws NullPointerException at the first
	 * read.
	 */
	public void cloneBean(NodeBean rhs){
		type = rhs.type;
		version = rhs.version;
		department_company_id = rhs.department_company_id;
		department_id = rhs.department_id;
		department_name = rhs.department_name;
		father_department_id = rhs.father_department_id;
		department_managerer_id_list = rhs.department_managerer_id_list;
		user_id = rhs.user_id;
		user_name = rhs.user_name;
		user_status = rhs.user_status;
		user_position_name = rhs.user_position_name;
		user_phone_number = rhs.user_phone_number;
		user_belongs_deparmentids = rhs.user_belongs_deparmentids;
		user_search_string = rhs.user_search_string;
		image_url = rhs.image_url;
		ext_phone = rhs.ext_phone;
		email = rhs.email;
		personal_sig = rhs.personal_sig;
		mobile = rhs.mobile;
		short_phone = rhs.short_phone;
		cid = rhs.cid;
		full_name = rhs.full_name;
		short_name = rhs.short_name;
		country = rhs.country;
		province = rhs.province;
		city = rhs.city;
		address = rhs.address;
		url = rhs.url;
		manager = rhs.manager;
		phone = rhs.phone;
		postcode = rhs.postcode;
		fax = rhs.fax;
		company_email = rhs.company_email;
		update_time = rhs.update_time;
		operation_type = rhs.operation_type;
	}
}
