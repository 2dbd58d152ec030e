/*
 * Formats timestamps as Chinese display text. humanizedTime picks a form by age: a just-now label
 * under three minutes, a period-of-day plus time form within the week, prefixed by yesterday or a
 * weekday label when the calendar day differs, and a month-day-time date beyond a week; future
 * times give null. The other methods supply the period, weekday, pattern formatting, current-time
 * strings and a minutes/hours duration label.
 */
package com.valtaza.comehere.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

	private static final long ONE_HOUR     = 1 * 60 * 60 * 1000;
	private static final long SIX_HOURS    = 6 * 60 * 60 * 1000;
	private static final long JUST_INTERVAL     = 3 * 60 * 1000;
	private static final long DAY_INTERVAL = 24 * 60 * 60 * 1000;
	private static final long TWO_DAY_INTERVAL = 48 * 60 * 60 * 1000;
	private static final long WEEK_INTERVAL = 7 * 24 * 60 * 60 * 1000;
	
	// weekday ids as computed by getDayOfWeek (Sunday is 0); period ids as computed by getPeriodOfDay
	private static final int SUNDAY       = 0;
	private static final int MONDAY       = 1; 
	private static final int TUESDAY      = 2; 
	private static final int WEDNESDAY    = 3; 
	private static final int THURSDAY     = 4; 
	private static final int FRIDAY       = 5; 
	private static final int SATURDAY     = 6; 
	
	private static final int EARLY_MORNING  = 0;
	private static final int MORNING      = EARLY_MORNING + 1;
	private static final int AFTERNOON    = MORNING + 1;
	private static final int NIGHT        = AFTERNOON + 1;
	
	/**
	 * Returns the localized humanized time.
	 * 
	 * @return null if invalid time
	 */
	public static String humanizedTime(long timestamp) {
		// Null is returned when timestamp lies in the future.
		String result = null;
		long now = System.currentTimeMillis();
		long itv = now - timestamp;
		
		if(itv < 0) {
			return result;
		} else if (itv < JUST_INTERVAL) {
			result = "刚刚";
		} else if (itv < WEEK_INTERVAL) {
			Calendar calendarNow = Calendar.getInstance();
			Calendar calendarMsg = Calendar.getInstance();
			int dayNow = calendarNow.get(Calendar.DAY_OF_WEEK);
			// The cast is safe because itv is below a week (604,800,000 ms), within int range.
			calendarMsg.add(Calendar.MILLISECOND, (int) -itv);
			int dayMsg = calendarMsg.get(Calendar.DAY_OF_WEEK);
			int dayInterval = 0;
			
			// DAY_OF_WEEK runs 1..7. Now Tuesday (3), message Sunday (1): 3 - 1 = 2. Now Monday
			// (2), message Saturday (7): wraps to 7 - 5 = 2. Same weekday but at least a day old
			// means a full week back, giving 7.
			if(dayNow > dayMsg || (dayNow == dayMsg && itv < DAY_INTERVAL)) {
				dayInterval = dayNow - dayMsg;
			} else {
				dayInterval = 7 - (dayMsg - dayNow);
			}		
			// A result of 1 is yesterday; 2 to 7 use the weekday label.
			if(dayInterval == 0) {
				result = humanizedTimeOfDay(timestamp);
			} else if(dayInterval < 2) {
				result = "昨天" + humanizedTimeOfDay(timestamp);
			} else {
				result = getDayOfWeek(timestamp) + humanizedTimeOfDay(timestamp);
			}
				
		} else { 
			result = formatTime(timestamp, "MM月dd日 HH:mm");
		}
		return result;
	}
	
	public static String getPeriodOfDay(long timestamp) {
		String result = null;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		// Six-hour blocks: hours 0-5 give 0, 6-11 give 1, 12-17 give 2, 18-23 give 3; e.g. 14
		// gives 2. The modulo never changes a 0..23 hour.
		int periodId = (hour / 6) % 4;
		
		switch(periodId) {
		case EARLY_MORNING:
			result = "凌晨";
			break;
		case MORNING:
			result = "早上";
			break;
		case AFTERNOON:
			result = "下午";
			break;
		case NIGHT:
			result = "晚上";
			break;
		}
		return result;
		
	}
	
	public static String humanizedTimeOfDay(long timestamp) {
		String result = null;
		StringBuilder sb = new StringBuilder();
		// Period label followed by " HH:mm", e.g. afternoon label plus " 14:05".
		sb.append(getPeriodOfDay(timestamp)).append(formatTime(timestamp, " HH:mm"));
		result = sb.toString();
		return result;
	}
	
	public static String getDayOfWeek(long timestamp) {
		String result = null;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		// Calendar.SUNDAY is 1, so ids run 0..6 to match the constants above.
		int dayId = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		switch (dayId) {
		case SUNDAY:
			result = "周日";
			break;
		case MONDAY:
			result = "周一";
			break;
		case TUESDAY:
			result = "周二";
			break;
		case WEDNESDAY:
			result = "周三";
			break;
		case THURSDAY:
			result = "周四";
			break;
		case FRIDAY:
			result = "周五";
			break;
		case SATURDAY:
			result = "周六";
			break;
        }
		return result;
	}
	
	public static String formatTime(long timestamp, String pattern) {
		// Uses the device locale and default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
		return sdf.format(new Date(timestamp));
	}
	
	public static String getCurrentTime(String pattern) {
		String currentTime = null;
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
		currentTime = sdf.format(date);
		return currentTime;
	}
	
	public static String getCurrentTime() {
		return getCurrentTime("yyyy-MM-dd  HH:mm:ss");
	}
	
	public static String getDisplayDuration(int duration) {
		StringBuilder display = new StringBuilder();
		// duration is in seconds, truncated to minutes: 3900 gives 65 minutes, shown as 1 hour 5
		// minutes; 3600 drops the minute part; under 60 seconds shows 0 minutes.
		int minutes = duration / 60;
		if (minutes < 60) {
			display.append(minutes).append("分钟");
		} else {
			int hours = minutes / 60;
			display.append(hours).append("小时");
			display.append(minutes % 60 == 0 ? "" :minutes % 60 + "分钟");
		}
		return display.toString();
	}
}
