/*
 * Builds a station record from one result-set row: the JSONArray holds the cells and the map gives
 * each column name's position through ResultBean.getIndex. Numeric cells fall back to defaults
 * when unusable, while text cells keep a JSON null as null.
 */
package com.zaldalio.gzk.bean;

import com.zaldalio.gzk.customer.bean.ResultBean;

import java.util.Map;

import org.json.JSONArray;

public class MyTaizhan {
    public int id;
    public String name;
    public int zhanzhang;
    public String renyuan;
    public double longitude;
    public double latitude;

    public static MyTaizhan toMyTaizhan(JSONArray array, Map<String, Integer> map) {
        MyTaizhan bean = new MyTaizhan();
        // optInt yields 0 when the cell is absent or not a number.
        bean.id = array.optInt(ResultBean.getIndex(map, "id"));

       bean.name = getNotNullData(array, map, bean, "name");

       bean.zhanzhang = array.optInt(ResultBean.getIndex(map, "zhanzhang"));
       bean.renyuan = getNotNullData(array, map, bean, "renyuan");

       // The explicit 0.0 fallback makes a missing or non-numeric coordinate read as 0.0 instead
       // of NaN.
       bean.longitude = array.optDouble(ResultBean.getIndex(map, "longitude"), 0.0d);
       bean.latitude = array.optDouble(ResultBean.getIndex(map, "latitude"), 0.0d);
        return bean;
    }

    /**
     * Returns null when the cell is JSON null or the index lies past the row, otherwise
     * optString's text form of the value, so a numeric cell 12 comes back as "12".
     */
    private static String getNotNullData(JSONArray array, Map<String, Integer> map, MyTaizhan bean, String fieldName) {
        int index = ResultBean.getIndex(map, fieldName);
        if (array.isNull(index)) {
            return null;
        } else {
            return array.optString(index);
        }
    }
}
