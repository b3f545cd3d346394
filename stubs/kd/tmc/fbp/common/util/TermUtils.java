// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Terms written as years, months, weeks and days, such as "1y", "3m", "1w", "7d" or "1y2m3d". */
public final class TermUtils {
    private static final Pattern PART = Pattern.compile("(\\d+)([ymwd])");

    private TermUtils() {
    }

    /** The date the term lies before the base date. */
    public static Date getLastDateByBaseDate4ymd(String term, Date baseDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(baseDate);
        Matcher m = PART.matcher(term == null ? "" : term);
        while (m.find()) {
            int n = Integer.parseInt(m.group(1));
            switch (m.group(2)) {
                case "y":
                    c.add(Calendar.YEAR, -n);
                    break;
                case "m":
                    c.add(Calendar.MONTH, -n);
                    break;
                case "w":
                    c.add(Calendar.DAY_OF_MONTH, -7 * n);
                    break;
                default:
                    c.add(Calendar.DAY_OF_MONTH, -n);
                    break;
            }
        }
        return c.getTime();
    }
}
