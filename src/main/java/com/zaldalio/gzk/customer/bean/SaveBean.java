/*
 * Parameters for saving one record: the table name, an operate command, the old primary key value,
 * each field's new value and attached file data, all as org.json values.
 */
package com.zaldalio.gzk.customer.bean;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveBean {
	public String tableName;// 表名
	public JSONObject oldPrimaryKeyValue;// 原记录的主键值
	public String operate;// 操作指令
	public JSONObject attachValue;// 附件字段值
	public JSONArray fileArray;// 多文件数据数组
	public JSONObject newFieldValue;// 每个字段的新值
}
