/*
 * Formats milliseconds as a date in the default time zone, and as a minutes:seconds duration.
 */
package com.mellevik.dushusheng.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化工具
 */
public class TimeUtils {

    /**
     * 毫秒时间戳 -> yyyy-MM-dd
     */
    public static String getStandardDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * 毫秒时长 -> mm:ss (分钟可超过59)
     */
    public static String millis2MSString(long millis) {
        // Fractions of a second are dropped: 3725900 ms becomes 3725 s, giving "62:05".
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
