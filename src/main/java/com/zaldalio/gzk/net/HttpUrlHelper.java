package com.zaldalio.gzk.net;

import android.content.Context;

import com.zaldalio.gzk.util.SystemUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request per call. The reply body is returned while the connection stays open; the
 * caller reads it and then calls closeConnection. No network, no URL or a status other than 200
 * gives null.
 */
public class HttpUrlHelper {

    private static final int TIMEOUT = 30 * 1000;

    private Context mContext;
    private HttpURLConnection mConnection;

    public HttpUrlHelper(Context context) {
        mContext = context;
    }

    public InputStream processRequestWithGet(String url) throws IOException {
        if (!open(url)) return null;
        return reply();
    }

    /** The body is sent as it is, form-encoded content type. */
    public InputStream processRequestWithPost(String url, byte[] body) throws IOException {
        if (!open(url)) return null;
        mConnection.setRequestMethod("POST");
        mConnection.setDoOutput(true);
        mConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        byte[] data = body == null ? new byte[0] : body;
        mConnection.setFixedLengthStreamingMode(data.length);
        OutputStream out = mConnection.getOutputStream();
        out.write(data);
        out.close();
        return reply();
    }

    private boolean open(String url) throws IOException {
        if (url == null || (mContext != null && !SystemUtility.isNetWorking(mContext))) return false;
        mConnection = (HttpURLConnection) new URL(url).openConnection();
        mConnection.setConnectTimeout(TIMEOUT);
        mConnection.setReadTimeout(TIMEOUT);
        mConnection.setUseCaches(false);
        return true;
    }

    private InputStream reply() throws IOException {
        return mConnection.getResponseCode() == HttpURLConnection.HTTP_OK ? mConnection.getInputStream() : null;
    }

    public void closeConnection() {
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }
}
