/*
 * Reads the device clock and formats it three ways: month, day and weekday as separate parts, a
 * timestamp string down to milliseconds, and a spoken-style Chinese time that follows the device's
 * 12/24-hour setting.
 */
package com.syrerel.common.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	public static boolean get24HourMode(Context context) {
	    return DateFormat.is24HourFormat(context);
	}

	/**
	 * 获取当前月，日以及星期
	 * 
	 * @return 当前月，日以及星期
	 */
	public static Object[] getDate(Context context) {
		Object[] date = new Object[3];
		Time t = new Time();
		t.setToNow();
		// Time.month counts from 0, so 1 is added; March gives 3.
		date[0] = t.month + 1;
		date[1] = t.monthDay;
		// Time.weekDay counts Sunday as 0, hence 日 first.
		switch (t.weekDay) {
		case 0:
			date[2] = "日";
			break;
		case 1:
			date[2] = "一";
			break;
		case 2:
			date[2] = "二";
			break;
		case 3:
			date[2] = "三";
			break;
		case 4:
			date[2] = "四";
			break;
		case 5:
			date[2] = "五";
			break;
		case 6:
			date[2] = "六";
		}
		return date;
	}

	/**
	 * 根据调用的系统时间获取所需的日期时间信息
	 */
	public static String getCurrentTimeStamp() {
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.CHINA);
		Date now = new Date();
		String strDate = sdfDate.format(now);
		return strDate;
	}

	public static String tellTime(Context context) {
		StringBuilder currentTime = new StringBuilder();
		Time t = new Time();
		t.setToNow();
		int h = t.hour;
		int m = t.minute;
		currentTime.append("现在时刻,");
		// In 12-hour mode 13:05 becomes 下午1点5分; noon stays 12 and midnight stays 0, since only
		// hours above 12 are reduced, and minutes are not zero-padded.
		if (!get24HourMode(context)) {
			currentTime.append(h >= 12 ? "下午" : "上午");
			if (h > 12) {
				h -= 12;
			}
		}
		currentTime.append(h);
		currentTime.append("点");
		currentTime.append(m);
		currentTime.append("分");
		return currentTime.toString();
	}
}
