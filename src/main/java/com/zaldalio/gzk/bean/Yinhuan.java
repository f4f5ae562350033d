/*
 * Turns one row of a tabular JSON result into a serializable record with public fields. The row is
 * a JSONArray of cell values, and a map from column names to positions goes to ResultBean.getIndex
 * to find each field's cell. Text columns are read through getNotNullData so that a JSON null
 * stays a Java null. Number and boolean columns use the lenient opt readers, which fall back to 0
 * or false. Each call to toYinhuan builds a new object and shares no state with other calls.
 */
package com.zaldalio.gzk.bean;

import com.zaldalio.gzk.customer.bean.ResultBean;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONArray;

/**
 * A plain data holder whose public fields any caller can change; until toYinhuan fills them, ints
 * and doubles are 0, booleans false and strings null.
 */
public class Yinhuan implements Serializable {
    public int id;
    public String yinhuanbianhao;
    public int daqu_id;
    public String daqu_name;
    public int weihuqu_id;
    public String weihuqu_name;
    public int taizhan_id;
    public String taizhan_name;
    public String yinhuandianweizhi;
    public int tianbiasoren;
    public String yinhuandengji;
    public String yinhuanfaxianshijian;
    public String yinhuanxiaochushijian;
    public String yinhuanmiaoshu;
    public String chulifagnan;
    public String shigongzerenren;
    public String shigongfuzerenlianxidianhua;
    public int jianshouyuangong;
    public String jianshouyuangonglianxidianhua;
    public boolean shifouyingxiangzhongxinkehu;
    public boolean shifouyingxiangsaierkehu;
    public boolean shifouyingxiangbenwangkehu;
    public boolean shifouyingxiangtietongkehu;
    public boolean shifouyingxiangguangdiankehu;
    public boolean shifouyingxiangyidongkehu;
    public boolean shifouyingxiangliantongkehu;
    public String yingxiangqitakehu;
    public String yinhuanxianluleixing;
    public double yingxiangxianluchangdu;
    public String tongluyoudanwei;
    public boolean shifoushejishichangxiangmu;
    public String yinhuanxingzhi;
    public boolean shifoushejigaiqian;
    public int yinhuanshuliang;
    public String beizhu;
    public String tianbiaoriqi;
    public String tianbiaorenbumen;
    public int jianshouyuangong2;
    public String jianshouyuangonglianxidianhua2;
    public String shigongzerenren2;
    public String shigongfuzerenlianxidianhua2;
    public boolean yinhuan_finished;
    public double longitude;
    public double latitude;
    public String weizhijieshao;
    public String xingming;
    public String danweimingcheng;
    public String name;
    public String type;
    public double lng;
    public double lat;

    /**
     * Reads each field from its own named column, so the map must contain an entry for every
     * column name used below. Cells that are missing or of the wrong type do not throw: they
     * become 0, 0.0, false or null. A caller therefore cannot tell an absent cell from a real zero
     * or false.
     */
    public static Yinhuan toYinhuan(JSONArray result, Map<String, Integer> map) {
        Yinhuan yinhuan = new Yinhuan();
        // optInt gives 0 when the cell is absent or cannot be read as a number; a numeric string
        // such as "12" is converted to 12.
        yinhuan.id = result.optInt(ResultBean.getIndex(map, "id"));
        yinhuan.yinhuanbianhao = getNotNullData(result, map, "yinhuanbianhao");
        yinhuan.daqu_id = result.optInt(ResultBean.getIndex(map, "daqu_id"));
        yinhuan.daqu_name = getNotNullData(result, map, "daqu_name");
        yinhuan.weihuqu_id = result.optInt(ResultBean.getIndex(map, "weihuqu_id"));
        yinhuan.weihuqu_name = getNotNullData(result, map, "weihuqu_name");
        yinhuan.taizhan_id = result.optInt(ResultBean.getIndex(map, "taizhan_id"));
        yinhuan.taizhan_name = getNotNullData(result, map, "taizhan_name");
        yinhuan.yinhuandianweizhi = getNotNullData(result, map, "yinhuandianweizhi");
        yinhuan.tianbiasoren = result.optInt(ResultBean.getIndex(map, "tianbiasoren"));
        yinhuan.yinhuandengji = getNotNullData(result, map, "yinhuandengji");
        yinhuan.yinhuanfaxianshijian = getNotNullData(result, map, "yinhuanfaxianshijian");
        yinhuan.yinhuanxiaochushijian = getNotNullData(result, map, "yinhuanxiaochushijian");
        yinhuan.yinhuanmiaoshu = getNotNullData(result, map, "yinhuanmiaoshu");
        yinhuan.chulifagnan = getNotNullData(result, map, "chulifagnan");
        yinhuan.shigongzerenren = getNotNullData(result, map, "shigongzerenren");
        yinhuan.shigongfuzerenlianxidianhua = getNotNullData(result, map, "shigongfuzerenlianxidianhua");
        yinhuan.jianshouyuangong = result.optInt(ResultBean.getIndex(map, "jianshouyuangong"));
        yinhuan.jianshouyuangonglianxidianhua = getNotNullData(result, map, "jianshouyuangonglianxidianhua");
        // optBoolean is true only for a JSON true or the string "true" in any letter case, so a
        // cell holding 1 or "1" reads as false.
        yinhuan.shifouyingxiangzhongxinkehu = result.optBoolean(ResultBean.getIndex(map, "shifouyingxiangzhongxinkehu"));
        yinhuan.shifouyingxiangsaierkehu = result.optBoolean(ResultBean.getIndex(map, "shifouyingxiangsaierkehu"));
        yinhuan.shifouyingxiangbenwangkehu = result.optBoolean(ResultBean.getIndex(map, "shifouyingxiangbenwangkehu"));
        yinhuan.shifouyingxiangtietongkehu = result.optBoolean(ResultBean.getIndex(map, "shifouyingxiangtietongkehu"));
        yinhuan.shifouyingxiangguangdiankehu = result.optBoolean(ResultBean.getIndex(map, "shifouyingxiangguangdiankehu"));
        yinhuan.shifouyingxiangyidongkehu = result.optBoolean(ResultBean.getIndex(map, "shifouyingxiangyidongkehu"));
        yinhuan.shifouyingxiangliantongkehu = result.optBoolean(ResultBean.getIndex(map, "shifouyingxiangliantongkehu"));
        yinhuan.yingxiangqitakehu = getNotNullData(result, map, "yingxiangqitakehu");
        yinhuan.yinhuanxianluleixing = getNotNullData(result, map, "yinhuanxianluleixing");
        // The explicit default of 0 matters because the one-argument optDouble falls back to NaN;
        // with it, an empty or non-numeric cell gives 0.0.
        yinhuan.yingxiangxianluchangdu = result.optDouble(ResultBean.getIndex(map, "yingxiangxianluchangdu"), 0);
        yinhuan.tongluyoudanwei = getNotNullData(result, map, "tongluyoudanwei");
        yinhuan.shifoushejishichangxiangmu = result.optBoolean(ResultBean.getIndex(map, "shifoushejishichangxiangmu"));
        yinhuan.yinhuanxingzhi = getNotNullData(result, map, "yinhuanxingzhi");
        yinhuan.shifoushejigaiqian = result.optBoolean(ResultBean.getIndex(map, "shifoushejigaiqian"));
        yinhuan.yinhuanshuliang = result.optInt(ResultBean.getIndex(map, "yinhuanshuliang"));
        yinhuan.beizhu = getNotNullData(result, map, "beizhu");
        yinhuan.tianbiaoriqi = getNotNullData(result, map, "tianbiaoriqi");
        yinhuan.tianbiaorenbumen = getNotNullData(result, map, "tianbiaorenbumen");
        yinhuan.jianshouyuangong2 = result.optInt(ResultBean.getIndex(map, "jianshouyuangong2"));
        yinhuan.jianshouyuangonglianxidianhua2 = getNotNullData(result, map, "jianshouyuangonglianxidianhua2");
        yinhuan.shigongzerenren2 = getNotNullData(result, map, "shigongzerenren2");
        yinhuan.shigongfuzerenlianxidianhua2 = getNotNullData(result, map, "shigongfuzerenlianxidianhua2");
        yinhuan.yinhuan_finished = result.optBoolean(ResultBean.getIndex(map, "yinhuan_finished"));
        // longitude/latitude and lng/lat come from separate columns and are never checked against
        // each other, so either pair may be 0.0 while the other holds a position.
        yinhuan.longitude = result.optDouble(ResultBean.getIndex(map, "longitude"), 0);
        yinhuan.latitude = result.optDouble(ResultBean.getIndex(map, "latitude"), 0);
        yinhuan.weizhijieshao = getNotNullData(result, map, "weizhijieshao");
        yinhuan.xingming = getNotNullData(result, map, "xingming");
        yinhuan.danweimingcheng = getNotNullData(result, map, "danweimingcheng");
        yinhuan.name = getNotNullData(result, map, "name");
        yinhuan.type = getNotNullData(result, map, "type");
        yinhuan.lng = result.optDouble(ResultBean.getIndex(map, "lng"), 0);
        yinhuan.lat = result.optDouble(ResultBean.getIndex(map, "lat"), 0);

        return yinhuan;
    }

    // Returns null for JSON null values instead of the string "null".
    private static String getNotNullData(JSONArray result, Map<String, Integer> map, String key) {
        // isNull is true both for a JSON null and for an index outside the array, so a column
        // whose position lies past the end of the row also yields null.
        if (result.isNull(ResultBean.getIndex(map, key))) {
            return null;
        } else {
            // Non-string cells such as numbers or booleans are turned into their text form here,
            // for example 5 becomes "5".
            return result.optString(ResultBean.getIndex(map, key));
        }
    }

}
