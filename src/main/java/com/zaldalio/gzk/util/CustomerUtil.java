/*
 * Loads one customer for the detail screen in two steps: a cached CustomerBean, if present, is
 * shown at once, then the "kehu" row with the matching id is requested through RequestPostHelper.
 * On success, toCustomerBean maps the first row of the first result and passes it to
 * initDetailData, so the activity may receive data twice, first cached and then fresh. Network
 * failures and parsing errors are swallowed, leaving whatever the activity already shows.
 */
package com.zaldalio.gzk.util;

import android.content.Context;

import com.zaldalio.gzk.customer.CustomerDetailActivity;
import com.zaldalio.gzk.customer.bean.CustomerBean;
import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.ResultBean;
import com.zaldalio.gzk.net.RequestPostHelper;
import com.zaldalio.gzk.net.ServerClient;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerUtil {
    public static void getCustomer(final CustomerDetailActivity activity, final Context context, final int customerId) {
        // The cache key is the id as a decimal string, so 42 becomes "42"; null means nothing is
        // cached.
        CustomerBean cb = (CustomerBean) CacheUtil.readCache(context, CacheUtil.TYPE_CUSTOMER, customerId+"");
        if (cb != null) {
            activity.initDetailData(cb);
        }
        GetBean getBean = new GetBean();
        getBean.tableName = "kehu";
        getBean.beginRow = 0;

        JSONArray filterArray = new JSONArray();
        try {
            // A single filter: id equals customerId. If building it throws, the request goes out
            // with an empty filter array.
            JSONObject user = new JSONObject();
            user.put("fieldName", "id");
            user.put("operand", customerId);
            user.put("operator", "=");
            filterArray.put(user);
        } catch (Exception e) {
        }
        getBean.filterArray = filterArray;

        // These are the columns to return. toCustomerBean finds each one by name through the
        // result's index map, so this order need not match the order of its reads.
        JSONArray fieldArray = new JSONArray();
        fieldArray.put("id");
        fieldArray.put("company_name");
        fieldArray.put("shengshiqu");
        fieldArray.put("xiangxidizhi");
        fieldArray.put("longitude");
        fieldArray.put("latitude");
        fieldArray.put("lianxiren_name");
        fieldArray.put("mobile");
        fieldArray.put("phone");
        fieldArray.put("beizhu");
        fieldArray.put("kehujibie");
        fieldArray.put("genjinzhuangtai");
        fieldArray.put("kehulaiyuan");
        fieldArray.put("hangye");
        fieldArray.put("postcode");
        fieldArray.put("fax");
        fieldArray.put("gongshiwangzhi");
        fieldArray.put("weibo");
        fieldArray.put("zongrenshu");
        fieldArray.put("xiaoshoujine");

        getBean.givenField = fieldArray;
        RequestPostHelper.getTableInfoContent(context, getBean, new ServerClient.ExcuteFinish() {
            @Override
            public void onFinished(Object data) {
                try {
                    ResultBean.Result[] results = ResultBean.getResult(data);
                    // Only results[0] and its first row are used; an empty row array makes get(0)
                    // throw, and the catch below ignores it.
                    if (results != null && results.length > 0) {
                        JSONArray jsonArray = results[0].dataArray;
                        CustomerBean customerBean = toCustomerBean((JSONArray) jsonArray.get(0), results[0].map);
                        if (customerBean != null) {
                            activity.initDetailData(customerBean);
                        }
                    }
                } catch (Exception e) {
                }
            }

            // Nothing is done on failure, so a cached copy, if one was shown, stays on screen.
            @Override
            public void onFailed() {
            }
        });
    }


    /**
     * Fills each field with org.json opt getters, which return 0, an empty string or NaN instead
     * of throwing when the index falls outside the row. The lianxiren_name column goes into the
     * lianxiren field.
     */
    private static CustomerBean toCustomerBean(JSONArray jsonArray, Map<String, Integer> map) {
        CustomerBean customerBean = new CustomerBean();
        customerBean.id = jsonArray.optInt(ResultBean.getIndex(map, "id"));
        customerBean.company_name = jsonArray.optString(ResultBean.getIndex(map, "company_name"));
        customerBean.shengshiqu = jsonArray.optString(ResultBean.getIndex(map, "shengshiqu"));
        customerBean.xiangxidizhi = jsonArray.optString(ResultBean.getIndex(map, "xiangxidizhi"));
        customerBean.longitude = jsonArray.optDouble(ResultBean.getIndex(map, "longitude"));
        customerBean.latitude = jsonArray.optDouble(ResultBean.getIndex(map, "latitude"));
        customerBean.lianxiren = jsonArray.optString(ResultBean.getIndex(map, "lianxiren_name"));
        customerBean.mobile = jsonArray.optString(ResultBean.getIndex(map, "mobile"));
        customerBean.phone = jsonArray.optString(ResultBean.getIndex(map, "phone"));
        customerBean.beizhu = jsonArray.optString(ResultBean.getIndex(map, "beizhu"));
        customerBean.kehujibie = jsonArray.optString(ResultBean.getIndex(map, "kehujibie"));
        customerBean.genjinzhuangtai = jsonArray.optString(ResultBean.getIndex(map, "genjinzhuangtai"));
        customerBean.kehulaiyuan = jsonArray.optString(ResultBean.getIndex(map, "kehulaiyuan"));
        customerBean.hangye = jsonArray.optString(ResultBean.getIndex(map, "hangye"));
        customerBean.postcode = jsonArray.optString(ResultBean.getIndex(map, "postcode"));
        customerBean.fax = jsonArray.optString(ResultBean.getIndex(map, "fax"));
        customerBean.gongshiwangzhi = jsonArray.optString(ResultBean.getIndex(map, "gongshiwangzhi"));
        customerBean.weibo = jsonArray.optString(ResultBean.getIndex(map, "weibo"));
        customerBean.zongrenshu = jsonArray.optString(ResultBean.getIndex(map, "zongrenshu"));
        customerBean.xiaoshoujine = jsonArray.optString(ResultBean.getIndex(map, "xiaoshoujine"));
        return customerBean;
    }
}
