/*
 * Builds one Xunxianjihua record from a result row: the JSONArray holds the cells and colIndexMap
 * maps column names to positions through ResultBean.getIndex. Text cells keep a JSON null as null,
 * integer cells fall back to 0, and the two mileage cells fall back to 0.0, while changdu and the
 * begin coordinates become NaN when unusable. A missing or non-boolean shifouhege sets noResult.
 * status, xunxianzantingId, dingshourenwu, xiazhan and the four file fields are not read from the
 * row and keep their defaults until a caller assigns them.
 */
package com.zaldalio.gzk.bean;

import com.zaldalio.gzk.customer.bean.ResultBean;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class Xunxianjihua implements Serializable {
    public int id;
    public String riqi; //日期
    public String beginTime; //开始巡线时间
    public String endTime; //暂停巡线或结束巡线时间

    public double beginLongitude;
    public double beginLatitude;

    public String haoshi; //耗时
    public int xunxianjihuaId;
    public double changdu; // 巡线长度
    public String explain;

    public String zhibanrenyuanNames; // 值班人员
    public int zhibanrenyuanId;
    public String xunshirenyuanNames;
    public int xunshirenyuanId;

    public int zhongjiduanId;
    public String zhongjiduanName;
    public int weihuquId;
    public String weihuquName;

    public int duanluoId;
    public String duanluoName;
    public String jihuaxunxianfangshi;
    public String xunxianfangshi;

    public int status = XunxianStatus.Not_Start; //巡线状态，见XunxianStatus
    public int xunxianzantingId; //当前暂停记录的id

    public String beginFileName;
    public String endFileName;

    public String beginFileContent;
    public String endFileContent;

    public String beginDesc;
    public String endDesc;

    public String beizhu;
    public String warning;

    public String daquName;
    public int daquId;
    public int taizhanId;
    public String taizhanName;

    public String pingjunshisu; //平均时速
    public Dingshourenwu dingshourenwu;

    public double disulicheng; //地图里程
    public double shijilicheng; //实际里程
    /**
     * Read with getBoolean, so it only holds a real result when noResult is false; a false here
     * together with a true noResult means the row had no usable value.
     */
    public boolean shifouhege;
    public String buhegeyuanyin;

    /**
     * Not read from the row; stays null until assigned.
     */
    public Xiazhan xiazhan;

    public boolean noResult = false; //无巡线结果

    /**
     * Most columns are snake_case, but beginDesc and endDesc are looked up in camelCase, and the
     * zhibanrenyuan and xunshirenyuan columns hold the ids with no _id suffix while their names
     * come from the _names columns. Renaming a column means changing the matching string here.
     */
    public static Xunxianjihua toXunxianjihua(JSONArray array, Map<String, Integer> colIndexMap) {
        Xunxianjihua xunxianjihua = new Xunxianjihua();
        xunxianjihua.id = array.optInt(ResultBean.getIndex(colIndexMap, "id"));
        xunxianjihua.riqi = getNotNullData(array, colIndexMap, xunxianjihua, "riqi");
        // optInt returns 0 for an absent or non-numeric cell, so a 0 id cannot be told apart from
        // a missing one.
        xunxianjihua.daquId = array.optInt(ResultBean.getIndex(colIndexMap, "daqu_id"));
        xunxianjihua.daquName = getNotNullData(array, colIndexMap, xunxianjihua, "daqu_name");
        xunxianjihua.weihuquId = array.optInt(ResultBean.getIndex(colIndexMap, "weihuqu_id"));
        xunxianjihua.weihuquName = getNotNullData(array, colIndexMap, xunxianjihua, "weihuqu_name");

        xunxianjihua.taizhanId = array.optInt(ResultBean.getIndex(colIndexMap, "taizhan_id"));
        xunxianjihua.taizhanName = getNotNullData(array, colIndexMap, xunxianjihua, "taizhan_name");
        xunxianjihua.zhibanrenyuanNames = getNotNullData(array, colIndexMap, xunxianjihua, "zhibanrenyuan_names");
        xunxianjihua.zhibanrenyuanId = array.optInt(ResultBean.getIndex(colIndexMap, "zhibanrenyuan"));
        xunxianjihua.xunshirenyuanNames = getNotNullData(array, colIndexMap, xunxianjihua, "xunshirenyuan_names");
        xunxianjihua.xunshirenyuanId = array.optInt(ResultBean.getIndex(colIndexMap, "xunshirenyuan"));

        xunxianjihua.zhongjiduanId = array.optInt(ResultBean.getIndex(colIndexMap, "zhongjiduan_id"));
        xunxianjihua.zhongjiduanName = getNotNullData(array, colIndexMap, xunxianjihua, "zhongjiduan_name");
        xunxianjihua.daquName = getNotNullData(array, colIndexMap, xunxianjihua, "daqu_name");
        xunxianjihua.duanluoId = array.optInt(ResultBean.getIndex(colIndexMap, "duanluo_id"));

        xunxianjihua.duanluoName = getNotNullData(array, colIndexMap, xunxianjihua, "duanluo_name");
        // optDouble without a fallback gives NaN rather than 0.0 when the cell is absent or not
        // numeric, so check Double.isNaN before using changdu, beginLongitude or beginLatitude.
        xunxianjihua.changdu = array.optDouble(ResultBean.getIndex(colIndexMap, "changdu"));
        xunxianjihua.beginLongitude = array.optDouble(ResultBean.getIndex(colIndexMap, "begin_longitude"));
        xunxianjihua.beginLatitude = array.optDouble(ResultBean.getIndex(colIndexMap, "begin_latitude"));
        xunxianjihua.beizhu = getNotNullData(array, colIndexMap, xunxianjihua, "beizhu");

        xunxianjihua.jihuaxunxianfangshi = getNotNullData(array, colIndexMap, xunxianjihua, "jihuaxunxianfangshi");
        xunxianjihua.xunxianfangshi = getNotNullData(array, colIndexMap, xunxianjihua, "xunxianfangshi");
        xunxianjihua.endTime = getNotNullData(array, colIndexMap, xunxianjihua, "end_time");
        xunxianjihua.xunxianjihuaId = array.optInt(ResultBean.getIndex(colIndexMap, "xunxianjihua_id"));
        xunxianjihua.beginTime = getNotNullData(array, colIndexMap, xunxianjihua, "begin_time");

        xunxianjihua.haoshi = getNotNullData(array, colIndexMap, xunxianjihua, "haoshi");
        xunxianjihua.beginDesc = getNotNullData(array, colIndexMap, xunxianjihua, "beginDesc");
        xunxianjihua.endDesc = getNotNullData(array, colIndexMap, xunxianjihua, "endDesc");
        xunxianjihua.pingjunshisu = getNotNullData(array, colIndexMap, xunxianjihua, "pingjunshisu");
        xunxianjihua.warning = getNotNullData(array, colIndexMap, xunxianjihua, "warning");
        xunxianjihua.explain = getNotNullData(array, colIndexMap, xunxianjihua, "explain");
        // These two have an explicit 0.0 fallback, so a missing mileage reads as 0.0 and not NaN.
        xunxianjihua.disulicheng = array.optDouble(ResultBean.getIndex(colIndexMap, "disulicheng"), 0.0d);
        xunxianjihua.shijilicheng = array.optDouble(ResultBean.getIndex(colIndexMap, "shijilicheng"), 0.0d);

        // getBoolean throws JSONException for a JSON null, an absent cell, or a value that is
        // neither a boolean nor the text true or false. The catch records this as noResult and
        // leaves shifouhege false; for example, a null shifouhege cell gives noResult true and
        // shifouhege false.
        try {
            xunxianjihua.shifouhege = array.getBoolean(ResultBean.getIndex(colIndexMap, "shifouhege"));
        } catch (JSONException e) {
            xunxianjihua.noResult = true;
        }
        // This is read whatever the shifouhege check gave, so a row can carry buhegeyuanyin even
        // when noResult is true.
        xunxianjihua.buhegeyuanyin = getNotNullData(array, colIndexMap, xunxianjihua, "buhegeyuanyin");

        return xunxianjihua;
    }

    /**
     * Returns null when the cell is JSON null or the index lies past the row's end, otherwise the
     * cell converted to a string, so a numeric haoshi of 35 comes back as "35".
     */
    private static String getNotNullData(JSONArray array, Map<String, Integer> colIndexMap, Xunxianjihua bean, String fieldName) {
        int index = ResultBean.getIndex(colIndexMap, fieldName);
        if (array.isNull(index)) {
            return null;
        } else {
            return array.optString(index);
        }
    }

}
