/*
 * Maps one JSONArray row into a Duanluo record, finding each column by name through
 * ResultBean.getIndex. The columns zhongjiduan_id and zhongjiduan_name land in camel-case fields.
 */
package com.zaldalio.gzk.bean;

import com.zaldalio.gzk.customer.bean.ResultBean;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONArray;

public class Duanluo implements Serializable{
	public int id;
	public String name;
	public int zhongjiduanId;
	public String zhongjiduanName;
	public double changdu;
	public String beizhu;
	public boolean valid;
	
	public static Duanluo toDuanluo(JSONArray itemArr, Map<String, Integer> keys) {
		Duanluo duanluo = new Duanluo();
		duanluo.id = itemArr.optInt(ResultBean.getIndex(keys,"id"));
		// Returns null for a JSON null or an index outside the row, and otherwise returns the
		// value as text.
		duanluo.name = getNotNullData(itemArr, keys,duanluo, "name");
		duanluo.zhongjiduanId = itemArr.optInt(ResultBean.getIndex(keys,"zhongjiduan_id"));
		duanluo.zhongjiduanName = getNotNullData(itemArr, keys,duanluo, "zhongjiduan_name");
		// A missing or non-numeric length reads as 0, and valid falls back to false through
		// optBoolean.
		duanluo.changdu = itemArr.optDouble(ResultBean.getIndex(keys,"changdu"),0);
		duanluo.beizhu = getNotNullData(itemArr, keys,duanluo, "beizhu");
		duanluo.valid = itemArr.optBoolean(ResultBean.getIndex(keys,"valid"));

		return duanluo;
	}
	
	private static String getNotNullData(JSONArray itemArr, Map<String, Integer> keys,
			Duanluo duanluo, String key) {
		int index = ResultBean.getIndex(keys,key);
		if(itemArr.isNull(index)){
			return null;
		}
		return itemArr.optString(index);
	}
	
	@Override
	public String toString() {
		return "id=" + id + ",name=" + name + ",zhongjiduanId=" + zhongjiduanId;
	}
}
