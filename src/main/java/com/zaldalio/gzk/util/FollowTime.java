/*
 * Turns a follow-up timestamp string into a title and subtitle for list headers, choosing the
 * wording by how recent the date is. formatDate parses the string through TimeUtil, classifies it
 * with DateUtils and builds zero-padded parts. It then passes the result through retValue, which
 * uses the shared static dateMap so that only the id that first claimed a title keeps it; later
 * records with the same title get a null title.
 */
package com.zaldalio.gzk.util;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FollowTime {

    public static final int CURRENT_DAY = 1; 
    public static final int YESTERDAY = 2;
    public static final int BEFORE_YESTERDAY = 3;
    public static final int SAME_MONTH = 4;
    public static final int SAME_YEAR = 5;

    public static class DateDesc {

        public int id;

        public String title;
        public String subTitle;
    }
    
    /**
     * Shared across all calls; it maps each title to the DateDesc that claimed it.
     */
    public static Map<String, DateDesc> dateMap = new HashMap<String, DateDesc>();

    public static DateDesc formatDate(int id, String dateStr) {
    	long time = TimeUtil.transferStringDateToLong(dateStr);
        Date followDate = new Date(time);
        Date now = new Date(System.currentTimeMillis());
        
        // The first matching check wins. If none matches, dayType stays 0 and the year-month
        // fallback at the end is used.
        int dayType = 0;
        if (DateUtils.isToday(followDate)) {
        	dayType = CURRENT_DAY;
		} else if (DateUtils.isYesterday(followDate)) {
			dayType = YESTERDAY;
		} else if (DateUtils.isBeforeYesterday(followDate)) {
			dayType = BEFORE_YESTERDAY;
		} else if (DateUtils.isSameMonth(followDate, now)) {
			dayType = SAME_MONTH;
		} else if (DateUtils.isSameYear(followDate, now)) {
			dayType = SAME_YEAR;
		}
        
        
        Calendar c = Calendar.getInstance();
        c.setTime(followDate);
        String year = "" + c.get(Calendar.YEAR);
        String month = addZero(c.get(Calendar.MONTH) + 1);
        String day = addZero(c.get(Calendar.DAY_OF_MONTH));
        String hour = addZero(c.get(Calendar.HOUR_OF_DAY));
        String miniute = addZero(c.get(Calendar.MINUTE));
        
        DateDesc desc = new DateDesc();
        desc.id = id;
        if (dayType == CURRENT_DAY) {
        	desc.title = "今天";
            desc.subTitle = hour + ":" + miniute;
            return retValue(desc);
		} else if (dayType == YESTERDAY) {
        	desc.title = "昨天";
            desc.subTitle = hour + ":" + miniute;
            return retValue(desc);
		} else if (dayType == BEFORE_YESTERDAY) {
        	desc.title = "前天";
            desc.subTitle = hour + ":" + miniute;
            return retValue(desc);
		} else if (dayType == SAME_MONTH) {
        	desc.title = day + "日";
            desc.subTitle = hour + ":" + miniute;
            return retValue(desc);
		} else if (dayType == SAME_YEAR) {
        	desc.title = month + "月";
            desc.subTitle = month + "-" + day;
            return retValue(desc);
		}
        
    	desc.title = year + "-" + month;
        desc.subTitle = month + "-" + day;
        return retValue(desc);
    }

    private static String addZero(int n) {
        // Pads to two digits: 7 becomes "07", while 12 stays "12".
        return n < 10 ? "0" + n : "" + n;
    }
    
    private static DateDesc retValue(DateDesc desc) {
    	DateDesc dd = dateMap.get(desc.title);
    	// Example: id 5 stores its title first. A later id 7 with the same title gets a null
    	// title, while id 5 coming again keeps the title and re-registers it.
    	if (dd != null && dd.id != desc.id) {
    		desc.title = null;
    		return desc;
    	}
    	
    	dateMap.put(desc.title, desc);
    	return desc;
    }
}
