// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.util;

import java.util.Calendar;
import java.util.Date;

/** Date arithmetic on calendar days (the time of day is ignored). */
public final class DateUtils {
    private DateUtils() {
    }

    private static Calendar dayOf(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The day the given number of days after the date (before it when negative). */
    public static Date getNextDay(Date date, int days) {
        Calendar c = dayOf(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** The number of calendar days from start to end, both counted (the same day gives 1). */
    public static int getDiffDays(Date start, Date end) {
        Calendar from = dayOf(start);
        Calendar to = dayOf(end);
        int days = 0;
        int step = from.after(to) ? -1 : 1;
        while (from.compareTo(to) != 0) {
            from.add(Calendar.DAY_OF_MONTH, step);
            days += step;
        }
        return days + step;
    }

    /** The term from start to end in years, months and days, such as "1y2m3d" (zero parts left out; "0d" for none). */
    public static String getDiff_ymd(Date start, Date end) {
        Calendar from = dayOf(start);
        Calendar to = dayOf(end);
        int months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12 + to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
        Calendar mark = (Calendar) from.clone();
        mark.add(Calendar.MONTH, months);
        if (months > 0 && mark.after(to)) {
            months--;
            mark = (Calendar) from.clone();
            mark.add(Calendar.MONTH, months);
        }
        int days = getDiffDays(mark.getTime(), to.getTime()) - 1;
        StringBuilder term = new StringBuilder();
        if (months / 12 > 0) {
            term.append(months / 12).append('y');
        }
        if (months % 12 > 0) {
            term.append(months % 12).append('m');
        }
        if (days > 0 || term.length() == 0) {
            term.append(days).append('d');
        }
        return term.toString();
    }

    /** The day the given number of days before the date. */
    public static Date getLastDay(Date date, int days) {
        return getNextDay(date, -days);
    }

    /** Today, at the start of the day. */
    public static Date getCurrentDate() {
        return dayOf(new Date()).getTime();
    }

    /** Now, with the time of day. */
    public static Date getCurrentTime() {
        return new Date();
    }

    /** The date at the start of its day (start true) or at the last millisecond of it (start false). */
    public static Date getDataFormat(Date date, boolean start) {
        Calendar c = dayOf(date);
        if (!start) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MILLISECOND, -1);
        }
        return c.getTime();
    }

    /** The Monday of the date's week (weeks run Monday to Sunday). */
    public static Date getFirstDayOfWeek(Date date) {
        Calendar c = dayOf(date);
        c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        return c.getTime();
    }

    /** The end of the Sunday of the date's week. */
    public static Date getMaxWeekDate(Date date) {
        return getDataFormat(getNextDay(getFirstDayOfWeek(date), 6), false);
    }

    /** The Monday of the week after the date's. */
    public static Date getNextWeekMonday(Date date) {
        return getNextDay(getFirstDayOfWeek(date), 7);
    }

    /** The first day of the date's month. */
    public static Date getFirstDayOfMonth(Date date) {
        Calendar c = dayOf(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** The end of the last day of the date's month. */
    public static Date getMaxMonthDate(Date date) {
        Calendar c = dayOf(getFirstDayOfMonth(date));
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.MILLISECOND, -1);
        return c.getTime();
    }

    /** The first day of the month after the date's. */
    public static Date getFirstDateOfNextMonth(Date date) {
        Calendar c = dayOf(getFirstDayOfMonth(date));
        c.add(Calendar.MONTH, 1);
        return c.getTime();
    }

    /** The first day of this month. */
    public static Date getFirstDayOfCurMonth() {
        return getFirstDayOfMonth(new Date());
    }

    /** The end of the last day of this month. */
    public static Date getLastDayOfCurMonth() {
        return getMaxMonthDate(new Date());
    }
}
