/*
 * Turns millisecond timestamps into display strings. judgeTime picks a SHOW_* flag for a message
 * by comparing it with the previous message and with today, and formatTimeStampString renders the
 * timestamp with that flag's pattern; formatTime(long) does both steps for a single timestamp. The
 * other methods format or parse fixed "yyyy-MM-dd" style patterns or render durations as h:mm:ss.
 * Each call builds its own SimpleDateFormat, so no formatter is shared between threads, and all of
 * them use the device's default time zone and locale.
 */
package com.zaldalio.gzk.util;

import com.zaldalio.gzk.pb.PBInferface;
import com.zaldalio.gzk.pb.bean.MessageData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TimeUtil {

    /**
     * Flags are compared only by equality. NO_VISILBE (0) means no time label, and judgeTime and
     * formatTime never produce SHOW_DATE or SHOW_HOUR.
     */
    public static final int SHOW_WEEKDAY = 3;
    public static final int SHOW_YEAR = 1;
    public static final int SHOW_MONTH = 2;
    public static final int SHOW_DATE = 4;
    public static final int SHOW_HOUR = 5;

    public static final int SHOW_CURRENT_DAY = 6;
    public static final int SHOW_YESTERDAY = 7;
    public static final int SHOW_BEFORE_YESTERDAY = 8;
    public static final int SHOW_WEEK = 9;

    public static final int NO_VISILBE = 0;
    /**
     * Decides whether, and how, message i shows a time header. i must be a valid index, and so
     * must i - 1 when i is above zero. The first message always gets the full-year form. A later
     * message close to the previous one is hidden: 10:00 then 10:04 differ by 240000 ms, below the
     * 300000 ms threshold, so the result is NO_VISILBE. Otherwise the DateUtils checks run from
     * nearest to farthest and the first match wins.
     */
    public static int judgeTime(int i, List<MessageData> dataList) {

        if (i == 0) {
            return SHOW_YEAR;
        }
        else {
            long src = dataList.get(i).m_time_stamp;
            long des = dataList.get(i - 1).m_time_stamp;
            Date date = new Date(src);
            Date current = new Date(System.currentTimeMillis());
            // Taking the absolute difference makes the gap count the same whichever of the two
            // messages is older.
            if (Math.abs(src - des) < 5 * 60 * 1000) {
                return NO_VISILBE;
            } else if (DateUtils.isToday(date)) {   //今天
                return SHOW_CURRENT_DAY;
            } else if (DateUtils.isYesterday(date)) {   //昨天
                return SHOW_YESTERDAY;
            } else if (DateUtils.isBeforeYesterday(date)) {
                return SHOW_BEFORE_YESTERDAY;
            } else if (DateUtils.isSameWeek(date,current)) {
                return SHOW_WEEK;
            } else if (DateUtils.isSameYear(date, current)) {
                return SHOW_MONTH;
            } else {
                return SHOW_YEAR;
            }
        }
    }


    /**
     * Pairs with judgeTime. SHOW_MONTH, NO_VISILBE and any unknown flag all fall to the month-day
     * pattern. Here today's messages show only the clock time, while the private formatTimeStamp
     * adds the word for today.
     */
    public static String formatTimeStampString(long timeStamp, int visibleFlag) {
        SimpleDateFormat format = new SimpleDateFormat();

        if  (visibleFlag == SHOW_CURRENT_DAY) {
            format.applyPattern("HH:mm");
        } else if (visibleFlag == SHOW_YESTERDAY) {
            format.applyPattern("昨天 HH:mm");
        } else if (visibleFlag == SHOW_BEFORE_YESTERDAY) {
            format.applyPattern("前天 HH:mm");
        } else if (visibleFlag == SHOW_WEEK) {
            // "E" prints the weekday name in the default locale.
            format.applyPattern("E HH:mm");
        } else if (visibleFlag == SHOW_YEAR) {
            format.applyPattern("yyyy年MM月dd日 HH:mm");
        } else {
            format.applyPattern("MM月dd日 HH:mm");
        }

        return format.format(new Date(timeStamp));
    }

    /**
     * Parses "yyyy-MM-dd HH:mm". Null, malformed text or any other exception yields 0 rather than
     * throwing.
     */
    public static Long transferStringDateToLong(String date){
        try{
            return (new SimpleDateFormat("yyyy-MM-dd HH:mm")).parse(date).getTime();
        }catch (Exception e){
            return 0l;
        }
    }

    /**
     * Text that fails to parse reaches PBInferface as 0, and any exception from the conversion
     * returns an empty string.
     */
    public static String formatTime(String timeStamp) {
        try{
            return PBInferface.ConvertTimeToStringFromNow(transferStringDateToLong(timeStamp));
        }catch (Exception e){
            return "";
        }
    }

    /**
     * Uses the same classification as judgeTime, minus the five-minute neighbour check, and then
     * formats with the patterns that prefix today's times.
     */
    public static String formatTime(long timeStamp) {
        Date date = new Date(timeStamp);
        Date current = new Date(System.currentTimeMillis());
        int visibility = SHOW_YEAR;
        if (DateUtils.isToday(date)) {   //今天
            visibility = SHOW_CURRENT_DAY;
        } else if (DateUtils.isYesterday(date)) {   //昨天
            visibility = SHOW_YESTERDAY;
        } else if (DateUtils.isBeforeYesterday(date)) {
            visibility = SHOW_BEFORE_YESTERDAY;
        } else if (DateUtils.isSameWeek(date,current)) {
            visibility = SHOW_WEEK;
        } else if (DateUtils.isSameYear(date, current)) {
            visibility = SHOW_MONTH;
        } else {
            visibility = SHOW_YEAR;
        }
        return formatTimeStamp(timeStamp,visibility);
    }

    private static String formatTimeStamp(long timeStamp,int visibleFlag) {
        SimpleDateFormat format = new SimpleDateFormat();
        if  (visibleFlag == SHOW_CURRENT_DAY) {
            format.applyPattern("今天 HH:mm");
        } else if (visibleFlag == SHOW_YESTERDAY) {
            format.applyPattern("昨天 HH:mm");
        } else if (visibleFlag == SHOW_BEFORE_YESTERDAY) {
            format.applyPattern("前天 HH:mm");
        } else if (visibleFlag == SHOW_WEEK) {
            format.applyPattern("E HH:mm");
        } else if (visibleFlag == SHOW_YEAR) {
            format.applyPattern("yyyy年MM月dd日 HH:mm");
        } else {
            format.applyPattern("MM月dd日 HH:mm");
        }

        return format.format(new Date(timeStamp));

    }

    public static String formatTimeStamp(long timeStamp) {
        SimpleDateFormat format = new SimpleDateFormat();

        format.applyPattern("yyyy-MM-dd HH:mm");

        return format.format(new Date(timeStamp));

    }

    public static String formatTimeStamp1(long timeStamp) {
        SimpleDateFormat format = new SimpleDateFormat();

        format.applyPattern("yyyy-MM-dd");

        return format.format(new Date(timeStamp));

    }


    public static String getTodayFormat() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String curDate = formatter.format(new Date());

        return curDate;
    }

    public static String getNowFormat() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String curDate = formatter.format(new Date());

        return curDate;
    }

    /**
     * When strDate does not match "yyyy-MM-dd HH:mm:ss", prints the stack trace and returns null,
     * so callers must check for null.
     */
    public static Date parse(String strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date strtodate = null;
        try {
            strtodate = formatter.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return strtodate;
    }

    /**
     * Renders a duration as hours:mm:ss with unpadded hours. For 3723000 ms: 1 hour, the remainder
     * 123000 gives 2 minutes, and the remainder 3000 gives 3 seconds, so "1:02:03". A negative
     * value has its sign removed first and written as the leading separator, so -3723000 gives
     * "-1:02:03".
     */
    public static String formatMillis(long millis) {
        long hours;
        long minuts;

        StringBuilder diff = new StringBuilder(20);
        final String minus;
        if (millis < 0) {
            minus = "-";
            millis = Math.abs(millis);
        } else {
            minus = "";
        }

        hours = millis / (1000 * 60 * 60);
        append(diff, minus, 0, hours);

        millis %= 1000 * 60 * 60;
        minuts = millis / (1000 * 60);
        append(diff, ":", 2, minuts);

        millis %= 1000 * 60;
        long seconds = millis / (1000);
        append(diff, ":", 2, seconds);

        return diff.toString();
    }

    // Pads value with leading zeros up to fill digits (only when fill > 1).
    private static void append(StringBuilder str, String space, int fill, long value) {
        str.append(space);
        if (fill > 1) {
            fill--;
            long rest = value;
            // Each extra digit of value uses up one place of fill. With fill 2, fill drops to 1;
            // the value 5 keeps it at 1 and one '0' is written ("05"), while 42 brings it to 0 and
            // nothing is padded. Values with more digits than fill are written in full.
            while (rest > 9 && fill > 0) {
                rest /= 10;
                fill--;
            }
            for (int i = 0; i < fill; i++) {
                str.append('0');
            }
        }
        str.append(value);
    }

}
