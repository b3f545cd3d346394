// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/** A term written in years, months and days, such as "1y2m3d" or "90d", and the date it reaches from a base date. */
public final class TermHelper {
    private static final Pattern TERM = Pattern.compile("(?:(\\d+)y)?(?:(\\d+)m)?(?:(\\d+)d)?");

    private TermHelper() {
    }

    /** Whether the term is written right; a wrong one is named in a tip, an empty one is not right either. */
    public static boolean isRightFormat(IDataModel model, IFormView view, String term) {
        if (term == null || term.trim().isEmpty()) {
            return false;
        }
        if (!TERM.matcher(term.trim().toLowerCase()).matches()) {
            view.showTipNotification(ResManager.loadKDString("期限格式不正确，请按年月日填写，如1y2m3d。", "TermHelper_0", "tmc-fbp-common"));
            return false;
        }
        return true;
    }

    /** The base date moved on by the term's years, months and days, or null when the term is empty or wrong. */
    public static Date getDateByBaseDate4ymd(String term, Date baseDate) {
        if (term == null || baseDate == null) {
            return null;
        }
        Matcher m = TERM.matcher(term.trim().toLowerCase());
        if (term.trim().isEmpty() || !m.matches()) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(baseDate);
        c.add(Calendar.YEAR, part(m.group(1)));
        c.add(Calendar.MONTH, part(m.group(2)));
        c.add(Calendar.DAY_OF_MONTH, part(m.group(3)));
        return c.getTime();
    }

    private static int part(String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }
}
