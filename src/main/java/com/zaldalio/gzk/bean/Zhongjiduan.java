/*
 * Turns one row of a tabular JSON result into a serializable record describing a segment with a
 * from end and a to end, using the same column-name-to-position lookup through ResultBean.getIndex
 * as the other bean mappers. Text cells keep JSON null as Java null, while number and boolean
 * cells fall back to 0 or false.
 */
package com.zaldalio.gzk.bean;

import com.zaldalio.gzk.customer.bean.ResultBean;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONArray;

public class Zhongjiduan implements Serializable {
    public int id;
    public String name;
    public int formTaizhanId;
    public String fromTaizhanName;
    public int toTaizhanId;
    public String toTaizhanName;
    public String json;
    public String beizhu;
    public boolean valid;
    public double changdu;

    public static Zhongjiduan toZhongjiduan(JSONArray result, Map<String, Integer> map) {
        Zhongjiduan zhongjiduan = new Zhongjiduan();
        zhongjiduan.id = result.optInt(ResultBean.getIndex(map, "id"));
        zhongjiduan.name = getNotNullData(result, map, zhongjiduan, "name");
        // Here the column names use underscores (from_taizhan_id) and differ from the Java field
        // names, so renaming a field does not change which column it is read from.
        zhongjiduan.formTaizhanId = result.optInt(ResultBean.getIndex(map, "from_taizhan_id"));
        zhongjiduan.fromTaizhanName = getNotNullData(result, map, zhongjiduan, "from_taizhan_name");
        zhongjiduan.toTaizhanId = result.optInt(ResultBean.getIndex(map, "to_taizhan_id"));
        zhongjiduan.toTaizhanName = getNotNullData(result, map, zhongjiduan, "to_taizhan_name");
        zhongjiduan.json = getNotNullData(result, map, zhongjiduan, "json");
        zhongjiduan.beizhu = getNotNullData(result, map, zhongjiduan, "beizhu");
        zhongjiduan.valid = result.optBoolean(ResultBean.getIndex(map, "valid"));
        // A default of 0 makes a missing or non-numeric length read as 0.0 rather than NaN.
        zhongjiduan.changdu = result.optDouble(ResultBean.getIndex(map, "changdu"), 0);
        return zhongjiduan;
    }

    // Returns null for JSON null values instead of the string "null".
    private static String getNotNullData(JSONArray result, Map<String, Integer> map, Zhongjiduan zhongjiduan, String key) {
        // The zhongjiduan parameter is not read. An index beyond the row counts as null, just as a
        // JSON null does.
        if (result.isNull(ResultBean.getIndex(map, key))) {
            return null;
        } else {
            return result.optString(ResultBean.getIndex(map, key));
        }
    }
}
