/*
 * Formats, parses and compares dates and times, mostly against the current moment, through shared
 * SimpleDateFormat instances held in static fields. Parsing failures are caught and come back as
 * null, an empty string, false, 0 or -1 rather than as exceptions, and relative labels and weekday
 * names are returned as Chinese text.
 */
package com.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public class DateUtils {

    /**
     * All methods share these formatters; apart from the English one they use the default locale
     * and time zone, so results follow the device settings.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM-dd");
    private static final SimpleDateFormat monthDayTimeFormat = new SimpleDateFormat("MM-dd HH:mm");
    private static final SimpleDateFormat englishDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private static final SimpleDateFormat compactFormat = new SimpleDateFormat("yyyyMMddHHmm");

    /**
     * Works in minutes of the day with whole-hour bounds; when toHour is below fromHour the range
     * wraps past midnight, e.g. 22 to 6 gives from 1320 and to 360, so 23:30 (1410) and 03:00
     * (180) match while 12:00 (720) does not.
     */
    public static boolean isNowInHourRange(int fromHour, int toHour) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int current = hour * 60 + minute;

        int from = fromHour * 60;
        int to = toHour * 60;

        if (to < from) {
            return (current > 0 && current <= to) || (current > from && current < 24 * 60);
        } else if (to > from) {
            return current >= from && current <= to;
        } else {
            // Equal bounds match only the single minute on the hour itself, e.g. 8 and 8 only at
            // 08:00.
            return current == from;
        }
    }

    /**
     * Compares calendar fields one at a time from year down to minute and reports the first
     * positive difference without borrowing, so a moment late in the previous month yields 1月前
     * even if only hours ago; Date months and Calendar.MONTH are both zero-based, so their
     * difference is direct.
     */
    public static String getTimeAgo(Date date) {
        Calendar currentCalendar = Calendar.getInstance();
        if (currentCalendar.get(Calendar.YEAR) - (date.getYear() + 1900) > 0) {
            return (currentCalendar.get(Calendar.YEAR) - (date.getYear() + 1900)) + "年前";
        } else if (currentCalendar.get(Calendar.MONTH) - date.getMonth() > 0) {
            return (currentCalendar.get(Calendar.MONTH) - date.getMonth()) + "月前";
        } else if (currentCalendar.get(Calendar.DATE) - date.getDate() > 0) {
            return (currentCalendar.get(Calendar.DATE) - date.getDate()) + "天前";
        } else if (currentCalendar.get(Calendar.HOUR_OF_DAY) - date.getHours() > 0) {
            return (currentCalendar.get(Calendar.HOUR_OF_DAY) - date.getHours()) + "小时前";
        } else if (currentCalendar.get(Calendar.MINUTE) - date.getMinutes() > 0) {
            return (currentCalendar.get(Calendar.MINUTE) - date.getMinutes()) + "分钟前";
        } else {
            return "刚刚";
        }
    }

    public static int minutesBetween(String fromDateStr, String toDateStr) {
        int minutes = 0;
        try {
            Date fromDate = dateTimeFormat.parse(fromDateStr);
            Date toDate = dateTimeFormat.parse(toDateStr);
            // Integer division truncates toward zero, so 90 seconds apart gives 1 and a later
            // fromDate gives a negative count; a parse failure leaves 0.
            minutes = (int) ((toDate.getTime() - fromDate.getTime()) / (1000 * 60));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return minutes;
    }

    /**
     * Tries the yyyy-MM-dd HH:mm:ss pattern first, then the US-English pattern of Date.toString
     * output; empty input or text matching neither yields null.
     */
    public static Date parseDate(String dateStr) {
        if (StringUtils.isNotEmpty(dateStr)) {
            try {
                return dateTimeFormat.parse(dateStr);
            } catch (ParseException e1) {
                try {
                    return englishDateFormat.parse(dateStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Each formatter below returns an empty string for null instead of throwing.
     */
    public static String formatCompact(Date source) {
        return source != null ? compactFormat.format(source) : "";
    }

    public static String formatDate(Date source) {
        return source != null ? dateFormat.format(source) : "";
    }

    public static String formatMonthDay(Date source) {
        return source != null ? monthDayFormat.format(source) : "";
    }

    public static String formatMonthDayTime(Date source) {
        return source != null ? monthDayTimeFormat.format(source) : "";
    }

    public static String formatDateTime(Date source) {
        return source != null ? dateTimeFormat.format(source) : "";
    }

    public static String formatDateShort(Date source) {
        return source != null ? dateFormat.format(source) : "";
    }

    public static String formatTime(Date source) {
        return source != null ? timeFormat.format(source) : "";
    }

    /**
     * Normalises either accepted input form to yyyy-MM-dd HH:mm:ss, or to an empty string when
     * parsing fails.
     */
    public static String formatDateTimeFromString(String date) {
        Date source = parseDate(date);
        return formatDateTime(source);
    }

    public static String getCurrentYear() {
        return String.valueOf(new Date().getYear() + 1900);
    }

    /**
     * Plain string equality, so the argument must be exactly yyyy-MM-dd with zero padding to ever
     * match.
     */
    public static boolean isTodayDate(String date) {
        Date now = new Date();
        return dateFormat.format(now).equals(date);
    }

    /**
     * Accepts only the full date-time pattern; failures are logged and give null.
     */
    public static Date parseDateTime(String src) {
        Date result = null;
        try {
            result = dateTimeFormat.parse(src);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean isParsedToday(String src) {
        Date parsed = parseDateTime(src);
        Date now = new Date();

        // Compares the two yyyy-MM-dd renderings, so the time of day is ignored.
        return parsed != null && (dateFormat.format(now)).equals(dateFormat.format(parsed));
    }

    public static String getCurrentDateTime() {
        Date now = new Date();
        return dateTimeFormat.format(now);
    }

    public static boolean isSameDayAsNow(String src) {
        if (src != null && !"".equals(src)) {
            Date now = new Date();
            Date parsed = null;
            try {
                parsed = dateTimeFormat.parse(src);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            Calendar destCalendar = Calendar.getInstance();
            Calendar nowCalendar = Calendar.getInstance();
            destCalendar.setTime(parsed);
            nowCalendar.setTime(now);

            return (destCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)) &&
                    (destCalendar.get(Calendar.MONTH) == nowCalendar.get(Calendar.MONTH)) &&
                    (destCalendar.get(Calendar.DATE) == nowCalendar.get(Calendar.DATE));
        }
        return false;
    }

    /**
     * Returns -1 for empty or unparsable input, 31 once the current year or month is ahead, and
     * otherwise the day-of-month gap clamped at zero, e.g. day 5 read on day 12 gives 7 and a
     * later day gives 0.
     */
    public static int getDayDifference(String from) {
        if (!StringUtils.isNotEmpty(from)) {
            return -1;
        }
        Date fromDate = parseDateTime(from);

        if (fromDate != null) {
            Calendar currentCalendar = Calendar.getInstance();
            if (currentCalendar.get(Calendar.YEAR) - (fromDate.getYear() + 1900) > 0 ||
                    currentCalendar.get(Calendar.MONTH) - fromDate.getMonth() > 0) {
                return 31;
            }
            int d = currentCalendar.get(Calendar.DATE) - fromDate.getDate();
            return d > 0 ? d : 0;
        }
        return -1;
    }

    public static String getWeekdayName() {
        String name = "";
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one puts Sunday at
        // case 0.
        switch (calendar.get(Calendar.DAY_OF_WEEK) - 1) {
            case 0:
                name = "星期日";
                break;
            case 1:
                name = "星期一";
                break;
            case 2:
                name = "星期二";
                break;
            case 3:
                name = "星期三";
                break;
            case 4:
                name = "星期四";
                break;
            case 5:
                name = "星期五";
                break;
            case 6:
                name = "星期六";
                break;
            default:
                break;
        }
        return name;
    }
}
