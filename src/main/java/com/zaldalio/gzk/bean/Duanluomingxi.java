/*
 * Maps one JSONArray row into a detailed Duanluomingxi record. Plain columns are read first, then
 * two groups of processing flags and thresholds (tubu_ and jidonghua_), then a json column that is
 * parsed into paths. A null is_processed column resets its whole group to a fixed preset. In the
 * json text, the polylines key becomes the polylines list through fastjson. Every other key is
 * parsed as a list of PathPosition and kept only when it has at least two points.
 */
package com.zaldalio.gzk.bean;

import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.util.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Duanluomingxi implements Serializable{
	public String name;
	public int zhongjiduanId;
	public String zhongjiduanName;
	public double changdu;
	public String beizhu;
	public boolean tubu_is_processed;
	public boolean tubu_need_denoise;
	public boolean tubu_need_vacuate;
	public boolean tubu_need_mapmatch;
	public int tubu_radius_threshold;
	public boolean jidonghua_is_processed;
	public boolean jidonghua_need_denoise;
	public boolean jidonghua_need_vacuate;
	public boolean jidonghua_need_mapmatch;
	public int jidonghua_radius_threshold;
	/**
	 * Gets one entry per kept path. Each path's first and last points are appended to endPoints,
	 * so endPoints holds two entries per path, in the same order.
	 */
	public List<List<PathPosition>> pathList = new ArrayList<>();
	/**
	 * Stays null unless the json text contains a polylines key.
	 */
	public List<MyPolyline> polylines;
	public List<PathPosition> endPoints = new ArrayList<>();
	public List<PathPosition> onlyPoints = new ArrayList<>();
	
	public static Duanluomingxi toDuanluomingxi(JSONArray itemArr, Map<String, Integer> keys) {
		Duanluomingxi duanluomingxi = new Duanluomingxi();
		duanluomingxi.name = getNotNullData(itemArr, keys,duanluomingxi, "name");
		duanluomingxi.zhongjiduanId = itemArr.optInt(ResultBean.getIndex(keys,"zhongjiduan_id"));
		duanluomingxi.zhongjiduanName = getNotNullData(itemArr, keys,duanluomingxi, "zhongjiduan_name");
		duanluomingxi.changdu = itemArr.optDouble(ResultBean.getIndex(keys,"changdu"),0);
		duanluomingxi.beizhu = getNotNullData(itemArr, keys,duanluomingxi, "beizhu");

		// A null flag column reads as false here and a null threshold as 100, before the preset
		// checks below.
		duanluomingxi.tubu_is_processed = getBooleanData(itemArr, keys,duanluomingxi, "tubu_is_processed");
		duanluomingxi.tubu_need_denoise = getBooleanData(itemArr, keys,duanluomingxi, "tubu_need_denoise");
		duanluomingxi.tubu_need_vacuate = getBooleanData(itemArr, keys,duanluomingxi, "tubu_need_vacuate");
		duanluomingxi.tubu_need_mapmatch = getBooleanData(itemArr, keys,duanluomingxi, "tubu_need_mapmatch");
		duanluomingxi.tubu_radius_threshold = getIntData(itemArr, keys,duanluomingxi, "tubu_radius_threshold");
		duanluomingxi.jidonghua_is_processed = getBooleanData(itemArr, keys,duanluomingxi, "jidonghua_is_processed");
		duanluomingxi.jidonghua_need_denoise = getBooleanData(itemArr, keys,duanluomingxi, "jidonghua_need_denoise");
		duanluomingxi.jidonghua_need_vacuate = getBooleanData(itemArr, keys,duanluomingxi, "jidonghua_need_vacuate");
		duanluomingxi.jidonghua_need_mapmatch = getBooleanData(itemArr, keys,duanluomingxi, "jidonghua_need_mapmatch");
		duanluomingxi.jidonghua_radius_threshold = getIntData(itemArr, keys,duanluomingxi, "jidonghua_radius_threshold");
		
		// Runs after the flag reads so that it overrides them. A null tubu_is_processed makes the
		// group processed, with denoise on and vacuate and mapmatch off, whatever the other three
		// columns held; the threshold is left as read.
		if(itemArr.isNull(ResultBean.getIndex(keys,"tubu_is_processed"))){
			duanluomingxi.tubu_is_processed = true;
			duanluomingxi.tubu_need_denoise = true;
			duanluomingxi.tubu_need_vacuate = false;
			duanluomingxi.tubu_need_mapmatch = false;
		}
		// Applies the same preset to the jidonghua group, checked independently of the tubu group.
		if(itemArr.isNull(ResultBean.getIndex(keys,"jidonghua_is_processed"))){
			duanluomingxi.jidonghua_is_processed = true;
			duanluomingxi.jidonghua_need_denoise = true;
			duanluomingxi.jidonghua_need_vacuate = false;
			duanluomingxi.jidonghua_need_mapmatch = false;
		}
		
		// Expects the text of a JSON object whose values are arrays. A null column skips parsing,
		// leaving pathList and endPoints empty and polylines null.
		String json = getNotNullData(itemArr, keys,duanluomingxi, "json");
		LogUtil.doutTrack("===段落json=" + json);
		if(json != null) {
			try {
				// Malformed object text throws JSONException, which is caught below, and the
				// record is still returned without paths.
				JSONObject obj = new JSONObject(json);
				Iterator<String> iterator = obj.keys();
		        while (iterator.hasNext()) {
		            String key = iterator.next();
		            // Each value is converted back to JSON text so that fastjson can parse it into
		            // a typed list.
		            String value = obj.get(key).toString();
		            if("polylines".equals(key)) {
		            	List<MyPolyline> polylines = com.alibaba.fastjson.JSONArray.parseArray(value,
								MyPolyline.class);
		            	duanluomingxi.polylines = polylines;
		            } else {
				        List<PathPosition> path = com.alibaba.fastjson.JSONArray.parseArray(value,
								PathPosition.class);
						// A null parse result or a path with fewer than two points is dropped. For
						// example, [p1,p2,p3] adds the path and endPoints p1 and p3, while [p1]
						// adds nothing.
						if (path != null && path.size() >= 2) {
							duanluomingxi.pathList.add(path);
							duanluomingxi.endPoints.add(path.get(0));
							duanluomingxi.endPoints.add(path.get(path.size() - 1));
							LogUtil.doutTrack(key + " = " + value);
						}
		            }
		        }
			} catch (JSONException e) { 
				e.printStackTrace();
			}
		}
		return duanluomingxi;
	}
	
	private static String getNotNullData(JSONArray itemArr, Map<String, Integer> keys,
			Duanluomingxi duanluomingxi, String key) {
		int index = ResultBean.getIndex(keys,key);
		if(itemArr.isNull(index)){
			return null;
		}
		return itemArr.optString(index);
	}
	
	/**
	 * Besides null, any value that optBoolean cannot read as true also gives false.
	 */
	private static boolean getBooleanData(JSONArray itemArr, Map<String, Integer> keys,
			Duanluomingxi duanluomingxi, String key) {
		int index = ResultBean.getIndex(keys,key);
		if(itemArr.isNull(index)){
			return false;
		}
		return itemArr.optBoolean(index);
	}
	
	// Missing values fall back to a radius threshold of 100
	private static int getIntData(JSONArray itemArr, Map<String, Integer> keys,
			Duanluomingxi duanluomingxi, String key) {
		// A present but non-numeric value gives 0 from optInt, not 100.
		int index = ResultBean.getIndex(keys,key);
		if(itemArr.isNull(index)){
			return 100;
		}
		return itemArr.optInt(index);
	}
}
