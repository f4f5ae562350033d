/*
 * Performs a GET on a ServerClient task and parses the response stream into JSON for the callback.
 * A missing context, an absent stream or any thrown exception yields null, which ServerClient
 * reports as onFailed.
 */
package com.zaldalio.gzk.net;

import android.content.Context;

import com.zaldalio.gzk.util.JsonConverter;

import java.io.InputStream;

import org.json.JSONObject;

public class RequestGetHelper {

    private static Object doGetRequest(Context context, String baseUrl) {
        if (context == null) return null;

        HttpUrlHelper helper = new HttpUrlHelper(context);

        try {
            InputStream is = helper.processRequestWithGet(baseUrl);
            if (is == null) return null;
            return JsonConverter.getJsonObject(is);
        } catch (Exception e) {
            return null;
        } finally {
            // Closing runs on every path, including the early null return, and only after parsing
            // has finished reading the stream.
            helper.closeConnection();
        }
    }

    public static void processRequestWithGet(Context context, final String url, ServerClient.ExcuteFinish callback) {
        new ServerClient(context, callback) {
            protected Object doRequest() {
                return doGetRequest(context, url);
            }
        }.execute();
    }
}
