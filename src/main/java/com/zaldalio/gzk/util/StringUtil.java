package com.zaldalio.gzk.util;

import java.nio.charset.Charset;

public class StringUtil {

	/** Null, empty or blank. */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** UTF-8 text of a message body; "" for none. */
	public static String getString(byte[] data) {
		return data == null ? "" : new String(data, Charset.forName("UTF-8"));
	}

	/**
	 * Reads a page's CSS-like style, e.g. "font-weight:bold;color:red", as {fontWeight, color}.
	 * A missing property is "", so the list falls back to its own look.
	 */
	public static String[] getStyle(String style) {
		String[] result = {"", ""};
		if (isEmpty(style)) {
			return result;
		}
		for (String item : style.split(";")) {
			int colon = item.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String key = item.substring(0, colon).trim().toLowerCase();
			String value = item.substring(colon + 1).trim();
			if (key.equals("font-weight")) {
				result[0] = value;
			} else if (key.equals("color")) {
				result[1] = value;
			}
		}
		return result;
	}
}
