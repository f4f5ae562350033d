package com.zaldalio.gzk.util;

import java.util.regex.Pattern;

public class PhoneUtil {

	private static final Pattern PHONE = Pattern.compile("1[3-9]\\d{9}");
	private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	private static final Pattern WEB = Pattern.compile("((https?|ftp)://)?([\\w-]+\\.)+[a-zA-Z]{2,}(:\\d+)?(/\\S*)?",
			Pattern.CASE_INSENSITIVE);

	/** A mainland China mobile number: 11 digits starting with 1. */
	public static boolean isPhone(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}

	/** Drops spaces and dashes and a leading +86 / 0086 country code, e.g. "+86 138-0013-8000" gives "13800138000". */
	public static String processPhoneNumber(String phone) {
		if (phone == null) {
			return null;
		}
		String number = phone.replaceAll("[\\s-]", "");
		if (number.startsWith("+86")) {
			number = number.substring(3);
		} else if (number.startsWith("0086")) {
			number = number.substring(4);
		}
		return number;
	}

	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/** A web address, with or without its scheme, e.g. "www.example.com" or "http://example.com/a". */
	public static boolean isWeb(String url) {
		return url != null && WEB.matcher(url.trim()).matches();
	}
}
