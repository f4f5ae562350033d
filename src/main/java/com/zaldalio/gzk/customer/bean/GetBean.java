/*
 * Parameters for a row query: a table name, filter, field and sort arrays as org.json values, a
 * parameter object, and a paging window of beginRow and rowCount.
 */
package com.zaldalio.gzk.customer.bean;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBean {
	/**
	 * Shared and mutable: each new GetBean copies the value current at construction into rowCount,
	 * so a later change affects only later instances.
	 */
	public static int DEFAULT_ROW_COUNT = 30;

	public String tableName;// 表名
	public JSONArray filterArray;// 过滤条件数组
	public JSONObject paraValue;// 参数值
	public JSONArray givenField;// 字段名数组
	public JSONArray sortArray;// 排序条件数组
	public int beginRow;// 起始行号
	public int rowCount = DEFAULT_ROW_COUNT;// 请求行数
}
