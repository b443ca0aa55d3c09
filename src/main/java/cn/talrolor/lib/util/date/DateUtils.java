/*
 * Date formatting and parsing with the China locale and the device time zone. Each call builds its
 * own SimpleDateFormat, so no formatter is shared between calls or threads.
 */
package cn.talrolor.lib.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间格式化.
 */
public class DateUtils {

    private static final String DATE = "yyyy-MM-dd";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    public static Date now() {
        return new Date();
    }

    public static String format(Date date) {
        return new SimpleDateFormat(DATE_TIME, Locale.CHINA).format(date);
    }

    public static String format(long millis) {
        return format(new Date(millis));
    }

    public static String formatDateTime(long millis) {
        return format(millis);
    }

    public static String formatDate(long millis) {
        return new SimpleDateFormat(DATE, Locale.CHINA).format(new Date(millis));
    }

    /**
     * "2021-5-25 18:00:00" 形式的时间取日期部分 "2021-05-25", 无法解析时原样返回.
     */
    public static String formatDate(String dateTime) {
        try {
            // parse(String) stops after the date and ignores the rest, so "2021-5-25 18:00:00"
            // becomes 2021-05-25; null input ends in NullPointerException and is returned as is.
            return formatDate(new SimpleDateFormat("yyyy-M-d", Locale.CHINA).parse(dateTime).getTime());
        } catch (ParseException | NullPointerException e) {
            return dateTime;
        }
    }

    public static Date addMonths(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar clamps the day: January 31 plus one month gives the last day of February.
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /**
     * 秒数转为 "mm:ss".
     */
    public static String formatMinuteSecond(long seconds) {
        // For example 125 gives "02:05"; minutes are not capped, so 6000 gives "100:00".
        return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * 毫秒时间戳转为 "yyyy-MM-dd HH:mm:ss", 无法转换时返回 "".
     */
    public static String convertTime(String millis) {
        try {
            // Null or non-numeric text throws NullPointerException or NumberFormatException, both
            // caught here.
            return format(Long.parseLong(millis.trim()));
        } catch (RuntimeException e) {
            return "";
        }
    }
}
