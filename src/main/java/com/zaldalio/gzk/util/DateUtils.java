/*
 * Tests where a date falls relative to today and whether two dates share a week, month or year,
 * building a new Calendar for each check. The day checks form a window from one midnight up to the
 * next, from dayStart, and test the date against it. The period checks compare Calendar fields;
 * isSameMonth checks the year first, so the same month in different years does not match.
 */
package com.zaldalio.gzk.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Calendar comparisons in the phone's time zone; weeks start on Monday.
 */
public class DateUtils {

	/** The start of the day that is daysAgo days before today. */
	private static Calendar dayStart(int daysAgo) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Zeroing the clock first makes every result a midnight, and add rolls over month and year
		// ends. A negative daysAgo moves forward, so dayStart(-1) is tomorrow's start.
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return c;
	}

	private static boolean isDaysAgo(Date date, int daysAgo) {
		long time = date.getTime();
		// The upper bound is the next day's start and is excluded. For isYesterday that is the
		// window [yesterday 00:00, today 00:00), so exactly midnight today counts as today.
		return time >= dayStart(daysAgo).getTimeInMillis() && time < dayStart(daysAgo - 1).getTimeInMillis();
	}

	public static boolean isToday(Date date) {
		return isDaysAgo(date, 0);
	}

	public static boolean isYesterday(Date date) {
		return isDaysAgo(date, 1);
	}

	public static boolean isBeforeYesterday(Date date) {
		return isDaysAgo(date, 2);
	}

	private static Calendar calendar(Date date) {
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setTime(date);
		return c;
	}

	public static boolean isSameWeek(Date date1, Date date2) {
		Calendar c1 = calendar(date1);
		Calendar c2 = calendar(date2);
		// getWeekYear is used instead of YEAR, so days of a week that spans New Year, which share
		// WEEK_OF_YEAR, still count as one week.
		return c1.getWeekYear() == c2.getWeekYear() && c1.get(Calendar.WEEK_OF_YEAR) == c2.get(Calendar.WEEK_OF_YEAR);
	}

	public static boolean isSameMonth(Date date1, Date date2) {
		return isSameYear(date1, date2) && calendar(date1).get(Calendar.MONTH) == calendar(date2).get(Calendar.MONTH);
	}

	public static boolean isSameYear(Date date1, Date date2) {
		return calendar(date1).get(Calendar.YEAR) == calendar(date2).get(Calendar.YEAR);
	}

	/** "y-M-d" to milliseconds at the start of that day; 0 if it cannot be read. */
	public static long getTimeStamp(String date) {
		try {
			// Single-letter fields accept one or more digits, so both "3" and "03" parse as a
			// month. A failed parse throws ParseException, which is caught above.
			return new SimpleDateFormat("y-M-d", Locale.US).parse(date).getTime();
		} catch (Exception e) {
			return 0;
		}
	}
}
