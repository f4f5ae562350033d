/*
 * Builds JSON bodies for table queries and saves, URL-encodes them and POSTs them on a
 * ServerClient task to an endpoint built from GInfo's root URL and stored credentials; the
 * response is parsed into JSON for the callback. File uploads use the same URL scheme but post
 * synchronously through NetUtil on the caller's thread. A missing context, an absent response
 * stream or any exception during the request yields null, which becomes onFailed.
 */
package com.zaldalio.gzk.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zaldalio.gzk.customer.bean.GetBean;
import com.zaldalio.gzk.customer.bean.SaveBean;
import com.zaldalio.gzk.global.GInfo;
import com.zaldalio.gzk.util.JsonConverter;
import com.zaldalio.gzk.util.LogUtil;
import com.zaldalio.gzk.util.NetUtil;

import java.io.InputStream;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestPostHelper {

    private static Object doPostRequest(Context context, String baseUrl, byte[] parms) {
        if (context == null) return null;
        HttpUrlHelper helper = new HttpUrlHelper(context);

        try {
            InputStream is = helper.processRequestWithPost(baseUrl, parms);
            if (is == null) return null;
            return JsonConverter.getJSONObject(is);
        } catch (Exception e) {
            return null;
        } finally {
            helper.closeConnection();
        }
    }


    private static void processRequestWithPost(Context context, final String url, final byte[] parms, ServerClient.ExcuteFinish callback) {
        new ServerClient(context, callback) {
            @Override
            protected Object doRequest() {
                return doPostRequest(context, url, parms);
            }
        }.execute();
    }

    /**
     * Appends the endpoint for type 1, 2 or 3 and a query string with the trimmed user name, the
     * password and the current OA company id, with each text value escaped by Uri.encode. For
     * example, type 2 with user "ann ", password "p&q" and cid 5 gives root +
     * "/saveTableContent?user=ann&password=p%26q&cid=5". Any other type returns the bare root URL,
     * and a null root returns null.
     */
    private static String getUrl(int type) {
        String baseUrl = GInfo.getInstance().getRootUrl();
        if (baseUrl == null) return null;

        String userName = GInfo.getInstance().username;
        String password = GInfo.getInstance().password;
        int cid = GInfo.getInstance().currentOACid;

        String suffixUrl = "?user=" + Uri.encode(userName.trim()) + "&password=" + Uri.encode(password) + "&cid=" + cid;
        switch (type) {
            case 1:
                baseUrl = baseUrl + "/getTableInfoContent" + suffixUrl;
                break;
            case 2:
                baseUrl = baseUrl + "/saveTableContent" + suffixUrl;
                break;
            case 3:
                baseUrl = baseUrl + "/uploadTempFile" + suffixUrl;
                break;

        }
        return baseUrl;
    }

    /**
     * beginRow and rowCount are always written. The table name is written only when non-empty, and
     * the four optional values only when non-null. An exception from put is swallowed and the
     * partly filled object is returned.
     */
    private static JSONObject toJSONObject(GetBean getBean) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(getBean.tableName))
                jsonObject.put("tableName", getBean.tableName);
            jsonObject.put("beginRow", getBean.beginRow);
            jsonObject.put("rowCount", getBean.rowCount);
            if (getBean.sortArray != null)
                jsonObject.put("sort", getBean.sortArray);
            if (getBean.filterArray != null)
                jsonObject.put("filter", getBean.filterArray);
            if (getBean.givenField != null)
                jsonObject.put("givenField", getBean.givenField);
            if (getBean.paraValue != null)
                jsonObject.put("paraValue", getBean.paraValue);
        } catch (Exception e) {
        }
        return jsonObject;
    }

    public static void getTableInfoContent(Context context, GetBean getBean, ServerClient.ExcuteFinish callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            String url = getUrl(1);
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(toJSONObject(getBean));
            jsonObject.put("tables", jsonArray);
            Log.i("json", jsonObject.toString());

            // The JSON text is URL-encoded as UTF-8 before sending, so the bytes are plain ASCII;
            // for example, {"tables" becomes %7B%22tables%22. An exception before
            // processRequestWithPost is only printed and no task starts, so the callback receives
            // neither onFinished nor onFailed.
            processRequestWithPost(context, url, URLEncoder.encode(jsonObject.toString(), "UTF-8").getBytes(), callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void getTableInfoContent(Context context, GetBean getBean1, GetBean getBean2, ServerClient.ExcuteFinish
            callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            String url = getUrl(1);
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(toJSONObject(getBean1));
            // Both beans go into one tables array in argument order, so they are sent in a single
            // request.
            jsonArray.put(toJSONObject(getBean2));
            jsonObject.put("tables", jsonArray);

            processRequestWithPost(context, url, URLEncoder.encode(jsonObject.toString(), "UTF-8").getBytes(), callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveTableContent(Context context, SaveBean saveBean, ServerClient.ExcuteFinish
            callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Unlike the query methods, the save body is a flat object, not a tables array.
            // fileArray is sent as newFieldValueFileContent and attachValue as
            // attachTable2FileId2FileName.
            if (!TextUtils.isEmpty(saveBean.tableName))
                jsonObject.put("tableName", saveBean.tableName);
            if (!TextUtils.isEmpty(saveBean.operate))
                jsonObject.put("operate", saveBean.operate);
            if (saveBean.newFieldValue != null)
                jsonObject.put("newFieldValue", saveBean.newFieldValue);
            if (saveBean.oldPrimaryKeyValue != null)
                jsonObject.put("oldPrimaryKeyValue", saveBean.oldPrimaryKeyValue);
            if (saveBean.fileArray != null)
                jsonObject.put("newFieldValueFileContent", saveBean.fileArray);
            if (saveBean.attachValue != null)
                jsonObject.put("attachTable2FileId2FileName", saveBean.attachValue);

            String url = getUrl(2);
            LogUtil.doutTrack("===json=" + jsonObject);
            processRequestWithPost(context, url, URLEncoder.encode(jsonObject.toString(), "UTF-8").getBytes(), callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the calling thread and returns NetUtil.postFile's result directly;
     * RequestHelper.sendFile calls it from inside a ServerClient task.
     */
    public static String uploadFile(Context context, Uri uri) {
        String postUrl = getUrl(3);

        return NetUtil.postFile(context, uri, postUrl);
    }
}
