package com.zaldalio.gzk.util;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class NetUtil {

	/**
	 * Uploads the file behind uri as a multipart/form-data POST (one part named "file", with the
	 * file's name) and blocks until the reply. The reply body is the server's temporary file id,
	 * returned trimmed; null when there is no URL, no file, no network or the server refuses.
	 */
	public static String postFile(Context context, Uri uri, String url) {
		if (context == null || uri == null || url == null || !SystemUtility.isNetWorking(context)) {
			return null;
		}
		String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		String name = uri.getLastPathSegment() == null ? "file" : new File(uri.getLastPathSegment()).getName();
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(60 * 1000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setChunkedStreamingMode(0);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			byte[] buffer = new byte[8 * 1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream reply = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while ((n = reply.read(buffer)) > 0) {
				body.write(buffer, 0, n);
			}
			reply.close();
			String id = body.toString("UTF-8").trim();
			return id.length() == 0 ? null : id;
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
