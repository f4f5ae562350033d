/*
 * Maps one row of a JSONArray into a Dingshourenwu task record, finding each column's position by
 * name through ResultBean.getIndex and the keys map. Numeric columns use opt getters that default
 * to zero, and the finished flag uses optBoolean. Text columns go through getNotNullData, so a
 * JSON null is kept as a Java null rather than turned into text. Each field is read independently,
 * so column order in the row only matters through the keys map.
 */
package com.zaldalio.gzk.bean;

import com.zaldalio.gzk.customer.bean.ResultBean;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONArray;

public class Dingshourenwu implements Serializable{
	//定收任务数据结构
	public int id;
	public int yinhuan_id;
	public String yinhuanbianhao;
	public int daqu_id;
	public String daqu_name;
	public int weihuqu_id;
	public String weihuqu_name;
	public int taizhan_id;
	public String taizhan_name;
	public String yinhuandianweizhi;
	public String yinhuandengji;
	public String yinhuanmiaoshu;
	public boolean yinhuan_finished;
	public int user_id;
	public String kaishishijian;
	public String jieshushijian;
	public String renwubeizhu;
	public int creator_id;
	public String renwuzhuangtai;
	public String real_kaishishijian;
	public String real_jieshushijian;

	public double begin_longitude;
	public double begin_latitude;
	public double end_longitude;
	public double end_latitude;
	
	public String dingshoubeizhu;
	
	public static Dingshourenwu toDingshourenwu(JSONArray itemArr, Map<String, Integer> keys) {
		Dingshourenwu dingshourenwu = new Dingshourenwu();
		// optInt returns 0 for a missing or non-numeric column, so an id of 0 may mean the column
		// was absent.
		dingshourenwu.id = itemArr.optInt(ResultBean.getIndex(keys,"id"));
		dingshourenwu.yinhuan_id = itemArr.optInt(ResultBean.getIndex(keys,"yinhuan_id"));
		// Routing text through getNotNullData keeps JSON null as Java null, so callers can tell an
		// absent value from an empty string.
		dingshourenwu.yinhuanbianhao = getNotNullData(itemArr, keys, "yinhuanbianhao");
		dingshourenwu.daqu_id = itemArr.optInt(ResultBean.getIndex(keys,"daqu_id"));
		dingshourenwu.daqu_name = getNotNullData(itemArr, keys, "daqu_name");
		dingshourenwu.weihuqu_id = itemArr.optInt(ResultBean.getIndex(keys,"weihuqu_id"));
		dingshourenwu.weihuqu_name = getNotNullData(itemArr, keys, "weihuqu_name");
		dingshourenwu.taizhan_id = itemArr.optInt(ResultBean.getIndex(keys,"taizhan_id"));
		dingshourenwu.taizhan_name = getNotNullData(itemArr, keys, "taizhan_name");
		dingshourenwu.yinhuandianweizhi = getNotNullData(itemArr, keys, "yinhuandianweizhi");
		dingshourenwu.yinhuandengji = getNotNullData(itemArr, keys, "yinhuandengji");
		dingshourenwu.yinhuanmiaoshu = getNotNullData(itemArr, keys, "yinhuanmiaoshu");
		// optBoolean is true only for a boolean true or the string "true" in any letter case;
		// anything else, including absence, gives false.
		dingshourenwu.yinhuan_finished = itemArr.optBoolean(ResultBean.getIndex(keys,"yinhuan_finished"));
		dingshourenwu.user_id = itemArr.optInt(ResultBean.getIndex(keys,"user_id"));
		dingshourenwu.kaishishijian = getNotNullData(itemArr, keys, "kaishishijian");
		dingshourenwu.jieshushijian = getNotNullData(itemArr, keys, "jieshushijian");
		dingshourenwu.renwubeizhu = getNotNullData(itemArr, keys, "renwubeizhu");
		dingshourenwu.creator_id = itemArr.optInt(ResultBean.getIndex(keys,"creator_id"));
		dingshourenwu.renwuzhuangtai = getNotNullData(itemArr, keys, "renwuzhuangtai");
		dingshourenwu.real_kaishishijian = getNotNullData(itemArr, keys, "real_kaishishijian");
		dingshourenwu.real_jieshushijian = getNotNullData(itemArr, keys, "real_jieshushijian");
		// The explicit 0 fallback makes a missing or non-numeric coordinate read as 0.0 instead of
		// NaN, as it would in Dingshou.
		dingshourenwu.begin_longitude = itemArr.optDouble(ResultBean.getIndex(keys,"begin_longitude"),0);
		dingshourenwu.begin_latitude = itemArr.optDouble(ResultBean.getIndex(keys,"begin_latitude"),0);
		dingshourenwu.end_longitude = itemArr.optDouble(ResultBean.getIndex(keys,"end_longitude"),0);
		dingshourenwu.end_latitude = itemArr.optDouble(ResultBean.getIndex(keys,"end_latitude"),0);

		dingshourenwu.dingshoubeizhu = getNotNullData(itemArr, keys, "dingshoubeizhu");
		return dingshourenwu;
	}

	/**
	 * Returns null when isNull holds, which covers both a JSON null and an index past the end of
	 * the row; otherwise optString converts the value to text.
	 */
	private static String getNotNullData(JSONArray itemArr, Map<String, Integer> keys, String key) {
		int index = ResultBean.getIndex(keys,key);
		if(itemArr.isNull(index)){
			return null;
		}
		return itemArr.optString(index);
	}
}
