/*
 * Builds a Dingshou record from one row of a JSONArray, using ResultBean.getIndex with the keys
 * map to find each column's position by name. Ints and doubles are read with org.json opt getters.
 * Strings go through getNotNullData, so a JSON null stays a Java null.
 */
package com.zaldalio.gzk.bean;

import com.zaldalio.gzk.customer.bean.ResultBean;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONArray;

public class Dingshou implements Serializable{
	//定收工单数据结构
	public int id;
	public int yinhuan_id;
	public int dingshourenwu_id;
	public int user_id;
	public String kaishishijian;
	public String jieshushijian;
	public double begin_longitude;
	public double begin_latitude;
	public double end_longitude;
	public double end_latitude;
	
	public String dingshoubeizhu;
	
	public static Dingshou toDingshou(JSONArray itemArr, Map<String, Integer> keys) {
		Dingshou dingshou = new Dingshou();
		// optInt gives 0 when the column is absent or not numeric.
		dingshou.id = itemArr.optInt(ResultBean.getIndex(keys,"id"));
		dingshou.yinhuan_id = itemArr.optInt(ResultBean.getIndex(keys,"yinhuan_id"));
		dingshou.dingshourenwu_id = itemArr.optInt(ResultBean.getIndex(keys,"dingshourenwu_id"));
		dingshou.user_id = itemArr.optInt(ResultBean.getIndex(keys,"user_id"));
		dingshou.kaishishijian = getNotNullData(itemArr, keys, "kaishishijian");
		dingshou.jieshushijian = getNotNullData(itemArr, keys, "jieshushijian");
		// optDouble without a fallback gives NaN for a missing or non-numeric coordinate, whereas
		// Dingshourenwu passes 0.
		dingshou.begin_longitude = itemArr.optDouble(ResultBean.getIndex(keys,"begin_longitude"));
		dingshou.begin_latitude = itemArr.optDouble(ResultBean.getIndex(keys,"begin_latitude"));
		dingshou.end_longitude = itemArr.optDouble(ResultBean.getIndex(keys,"end_longitude"));
		dingshou.end_latitude = itemArr.optDouble(ResultBean.getIndex(keys,"end_latitude"));

		dingshou.dingshoubeizhu = getNotNullData(itemArr, keys, "dingshoubeizhu");
		return dingshou;
	}

	/**
	 * isNull is true both for a JSON null and for an index outside the row, so either case returns
	 * null. Otherwise optString gives the value as text, so a number 5 becomes "5".
	 */
	private static String getNotNullData(JSONArray itemArr, Map<String, Integer> keys, String key) {
		int index = ResultBean.getIndex(keys,key);
		if(itemArr.isNull(index)){
			return null;
		}
		return itemArr.optString(index);
	}
}
