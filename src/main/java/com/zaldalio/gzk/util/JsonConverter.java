/*
 * Reads a whole stream as UTF-8 text and parses it into a JSONObject; one variant URL-decodes the
 * text first, and both return null on any failure.
 */
package com.zaldalio.gzk.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;

import org.json.JSONObject;

public class JsonConverter {

	/**
	 * Lines are joined without separators, because readLine strips them. The text is URL-decoded
	 * before parsing, so a "+" anywhere, even inside a JSON string, becomes a space.
	 */
	public static JSONObject getJsonObject(InputStream is) {
		BufferedReader reader = null;
    	JSONObject jsonObject = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;

			while ((line = reader.readLine()) != null) {
				sb.append(line);		

			}
			jsonObject = new JSONObject(URLDecoder.decode(sb.toString(), "UTF-8"));
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// The passed stream is also closed here, but only when the reader was created.
			try {
				if(reader != null) {
					reader.close();
					if(is != null) {
						is.close();
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return jsonObject;
	}
	
	/**
	 * Same as getJsonObject, but parses the text as read, with no URL decoding.
	 */
	public static JSONObject getJSONObject(InputStream is) {
		BufferedReader reader = null;
    	JSONObject jsonObject = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;

			while ((line = reader.readLine()) != null) {
				sb.append(line);		

			}
			jsonObject = new JSONObject(sb.toString());
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if(reader != null) {
					reader.close();
					if(is != null) {
						is.close();
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return jsonObject;
	}
}
