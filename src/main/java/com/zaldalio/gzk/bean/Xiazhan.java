/*
 * Builds a Xiazhan record from a result row, using colIndexMap to find each column's position
 * through ResultBean.getIndex. status is not read from the row; every new instance starts at
 * XiazhanStatus.Start and only changes when a caller assigns it.
 */
package com.zaldalio.gzk.bean;

import com.zaldalio.gzk.customer.bean.ResultBean;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONArray;

public class Xiazhan implements Serializable {
    public int id;
    public int user_id;
    public String info;
    public String chuzhanshijian;
    public String ruzhanshijian;
    public String riqi;

    public int status = XiazhanStatus.Start; //出站状态，见XiazhanStatus

    /**
     * id and user_id come back as 0 when the cell is absent or not numeric. The four text fields
     * keep a JSON null as null rather than whatever text optString would give for it.
     */
    public static Xiazhan toXiazhan(JSONArray array, Map<String, Integer> colIndexMap) {
        Xiazhan xiazhan = new Xiazhan();
        xiazhan.id = array.optInt(ResultBean.getIndex(colIndexMap, "id"));
        xiazhan.user_id = array.optInt(ResultBean.getIndex(colIndexMap, "user_id"));
        xiazhan.riqi = getNotNullData(array, colIndexMap, "riqi");
        xiazhan.info = getNotNullData(array, colIndexMap, "info");
        xiazhan.chuzhanshijian = getNotNullData(array, colIndexMap, "chuzhanshijian");
        xiazhan.ruzhanshijian = getNotNullData(array, colIndexMap, "ruzhanshijian");
        return xiazhan;
    }

    /**
     * Unlike the other row readers, this one takes no bean argument. It returns null for a JSON
     * null cell or an index past the row's end, otherwise the cell as text.
     */
    private static String getNotNullData(JSONArray array, Map<String, Integer> colIndexMap, String fieldName) {
        int index = ResultBean.getIndex(colIndexMap, fieldName);
        if (array.isNull(index)) {
            return null;
        } else {
            return array.optString(index);
        }
    }
}
