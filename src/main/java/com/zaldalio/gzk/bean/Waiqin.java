/*
 * Builds one Waiqin record from a result row: the JSONArray holds the cell values and colIndexMap
 * maps column names to positions through ResultBean.getIndex. Text columns keep a JSON null as
 * null, and numeric and boolean columns fall back to 0, 0.0 or false.
 */
package com.zaldalio.gzk.bean;

import com.zaldalio.gzk.customer.bean.ResultBean;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONArray;

public class Waiqin implements Serializable {
    public int id;
    public String date;
    public boolean is_begin_match; //true:不符, false:符合
    public boolean is_end_match; //true:不符, false:符合
    public String begin_time;
    public String end_time;
    public int user_id;
    public String begin_file_name;
    public String end_file_name;
    public String begin_file_content;
    public String end_file_content;
    public double disulicheng;
    public double shijilicheng;
    public String beigin_desc;
    public String end_desc;
    
    /**
     * Only id, user_id, the two times, date, the two descriptions, the two match flags and the two
     * mileages are read. The begin and end file name and content fields stay null.
     */
    public static Waiqin toWaiqin(JSONArray array, Map<String, Integer> colIndexMap) {
    	Waiqin waiqin = new Waiqin();
    	waiqin.id = array.optInt(ResultBean.getIndex(colIndexMap, "id"));
    	waiqin.user_id = array.optInt(ResultBean.getIndex(colIndexMap, "user_id"));
    	waiqin.begin_time = getNotNullData(array, colIndexMap, waiqin, "begin_time");
    	waiqin.end_time = getNotNullData(array, colIndexMap, waiqin, "end_time");
    	waiqin.date = getNotNullData(array, colIndexMap, waiqin, "date");
    	// The column is named begin_desc while the field it fills is beigin_desc, so renaming
    	// either side must keep this pairing.
    	waiqin.beigin_desc = getNotNullData(array, colIndexMap, waiqin, "begin_desc");
    	waiqin.end_desc = getNotNullData(array, colIndexMap, waiqin, "end_desc");    	
    	// optBoolean gives false for a missing or unusable cell and also accepts the strings
    	// "true" and "false".
    	waiqin.is_begin_match = array.optBoolean(ResultBean.getIndex(colIndexMap, "is_begin_match"));
    	waiqin.is_end_match = array.optBoolean(ResultBean.getIndex(colIndexMap, "is_end_match"));
    	// A cell holding 12.5 or "12.5" gives 12.5, and an absent or non-numeric cell gives 0.0.
    	waiqin.disulicheng = array.optDouble(ResultBean.getIndex(colIndexMap, "disulicheng"), 0.0d);
    	waiqin.shijilicheng = array.optDouble(ResultBean.getIndex(colIndexMap, "shijilicheng"), 0.0d);
    	return waiqin;
    }
    
    /**
     * Returns null for a JSON null cell or an index beyond the row, otherwise the cell converted
     * to text.
     */
    private static String getNotNullData(JSONArray array, Map<String, Integer> colIndexMap, Waiqin bean, String fieldName) {
    	int index = ResultBean.getIndex(colIndexMap, fieldName);
    	if(array.isNull(index)) {
    		return null;
    	} else {
    		return array.optString(index);
    	}
    }
}
