/*
 * Builds one Xunxianzanting record from a result row: the JSONArray holds the cells and
 * colIndexMap maps column names to positions through ResultBean.getIndex. It keeps a time, a
 * description and a coordinate pair for the zanting side and for the huifu side, along with id and
 * xunxian_id.
 */
package com.zaldalio.gzk.bean;

import com.zaldalio.gzk.customer.bean.ResultBean;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONArray;

public class Xunxianzanting implements Serializable{
	public int id;
	public int xunxian_id;
	public String zanting_time;
	public String huifu_time;
	public String zanting_desc;
	public String huifu_desc;
	
	public double zanting_latitude;
	public double zanting_longitude;
    public double huifu_latitude;
    public double huifu_longitude; 
    
    public String zanting_file_name;
	public String huifu_file_name;
	public String zanting_file_content;
	public String huifu_file_content;
	
	/**
	 * Reads the ids, times, descriptions and four coordinates. The four file fields are not in
	 * this read list and stay null.
	 */
	public static Xunxianzanting toXunxianzanting(JSONArray array, Map<String, Integer> colIndexMap) {
		Xunxianzanting xunxianzanting = new Xunxianzanting();
		xunxianzanting.id = array.optInt(ResultBean.getIndex(colIndexMap, "id"));
		// optInt gives 0 for an absent or non-numeric cell.
		xunxianzanting.xunxian_id = array.optInt(ResultBean.getIndex(colIndexMap, "xunxian_id"));
		xunxianzanting.zanting_time = getNotNullData(array, colIndexMap, xunxianzanting, "zanting_time");
		xunxianzanting.huifu_time = getNotNullData(array, colIndexMap, xunxianzanting, "huifu_time");		
		xunxianzanting.zanting_desc = getNotNullData(array, colIndexMap, xunxianzanting, "zanting_desc");
		xunxianzanting.huifu_desc = getNotNullData(array, colIndexMap, xunxianzanting, "huifu_desc");
		
		xunxianzanting.zanting_latitude = array.optDouble(ResultBean.getIndex(colIndexMap, "zanting_latitude"), 0.0d);
		xunxianzanting.zanting_longitude = array.optDouble(ResultBean.getIndex(colIndexMap, "zanting_longitude"), 0.0d);
		// Coordinates fall back to 0.0, so a huifu position of 0.0, 0.0 can mean that the cells
		// were absent.
		xunxianzanting.huifu_latitude = array.optDouble(ResultBean.getIndex(colIndexMap, "huifu_latitude"), 0.0d);
		xunxianzanting.huifu_longitude = array.optDouble(ResultBean.getIndex(colIndexMap, "huifu_longitude"), 0.0d);
    	return xunxianzanting;
	}
	
	/**
	 * Returns null for a JSON null cell or an index past the row's end, otherwise the value as
	 * text.
	 */
	private static String getNotNullData(JSONArray array, Map<String, Integer> colIndexMap, Xunxianzanting bean, String fieldName) {
    	int index = ResultBean.getIndex(colIndexMap, fieldName);
    	if(array.isNull(index)) {
    		return null;
    	} else {
    		return array.optString(index);
    	}
    }
}
