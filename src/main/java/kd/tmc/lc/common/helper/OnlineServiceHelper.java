/*
 * Static helpers for bill and list forms, with no shared state: a digit-only check offered both as
 * a predicate and as a field post-back guard, and a converter from a list's common-filter map to
 * serialized QFilter strings. getDynamicListFilters walks each "customfilter" item and keeps only
 * fields whose first dotted segment is in mainParts. It drops blank values and sends fields ending
 * in "date" through getDateQfilter. getDateQfilter parses its values with toDate and builds a
 * half-open day range.
 */
package kd.tmc.lc.common.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银企直联通用方法
 */
public final class OnlineServiceHelper {

    /** 建设银行的银行类别id */
    public static final Long CCB_BANKTYPE = 1L;

    /**
     * Private constructor keeps the class static-only.
     */
    private OnlineServiceHelper() {
    }

    /**
     * 是否全为数字
     */
    public static boolean isNumeric(String str) {
        // At least one digit is required, so null and the empty string both give false; signs,
        // decimal points and spaces also fail, e.g. "-5" or "1.0".
        return str != null && str.matches("\\d+");
    }

    /**
     * 录入值须为数字，否则不回传并提示
     */
    public static void validateIsNumeric(BeforeFieldPostBackEvent e, IFormView view) {
        Object value = e.getValue();
        // Values that EmptyUtil counts as empty skip the check, so clearing the field still posts
        // back; only non-empty text containing a non-digit, such as "12a", is stopped.
        if (EmptyUtil.isNoEmpty(value) && !value.toString().matches("\\d+")) {
            // Cancelling keeps the entered text from reaching the model, and the tip tells the
            // user why.
            e.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请输入数字。", "OnlineServiceHelper_0", "tmc-lc-common"));
        }
    }

    /**
     * 常用过滤中字段属于 mainParts 的条件，转为序列化的 QFilter；日期字段按起止日期过滤
     */
    public static List<String> getDynamicListFilters(Map<String, List<Map<String, List<Object>>>> filterMap,
            List<String> mainParts) {
        List<String> filterJsonList = new ArrayList<>();
        // A null map, or a missing or empty "customfilter" list, yields an empty list, never null.
        List<Map<String, List<Object>>> customFilters = filterMap == null ? null : filterMap.get("customfilter");
        if (EmptyUtil.isEmpty(customFilters)) {
            return filterJsonList;
        }
        for (Map<String, List<Object>> item : customFilters) {
            List<Object> fieldNames = item.get("FieldName");
            List<Object> values = item.get("Value");
            if (EmptyUtil.isEmpty(fieldNames) || EmptyUtil.isEmpty(values)) {
                continue;
            }
            // Only the first field name of an item is used, and it is matched against mainParts by
            // its prefix, e.g. "bank.name" is kept only if mainParts contains "bank".
            String fieldName = fieldNames.get(0).toString();
            if (!mainParts.contains(fieldName.split("\\.")[0])) {
                continue;
            }
            // Blank entries are removed so that an item holding only empty values adds no
            // condition at all.
            List<Object> notEmptyValues = new ArrayList<>();
            for (Object value : values) {
                if (EmptyUtil.isNoEmpty(value)) {
                    notEmptyValues.add(value);
                }
            }
            if (notEmptyValues.isEmpty()) {
                continue;
            }
            // 组织列（org.name）的值是组织id，与 initFilterItem 的默认条件一致
            QFilter qFilter = fieldName.endsWith("date") ? getDateQfilter(fieldName, notEmptyValues)
                    : new QFilter("org.name".equals(fieldName) ? "org.id" : fieldName, "in", notEmptyValues);
            // A null date filter means a value could not be parsed; that item is skipped and the
            // remaining items still produce filters.
            if (qFilter != null) {
                filterJsonList.add(qFilter.toSerializedString());
            }
        }
        return filterJsonList;
    }

    /**
     * 日期过滤：一个值为当天，两个值为起止日期（含截止日当天）；值不是日期时返回 null
     */
    public static QFilter getDateQfilter(String fieldName, List<Object> values) {
        if (EmptyUtil.isEmpty(values)) {
            return null;
        }
        // With one value, start and end are the same day; with more, only the first and last are
        // used and the values in between are ignored.
        Date start = toDate(values.get(0));
        Date end = toDate(values.get(values.size() - 1));
        if (start == null || end == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(end);
        // The end moves to the next day and is compared with "<", so for end day D any time on D
        // matches while D+1 at midnight does not.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        QFilter qFilter = new QFilter(fieldName, ">=", start);
        qFilter.and(new QFilter(fieldName, "<", calendar.getTime()));
        return qFilter;
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        try {
            // A new formatter per call avoids sharing one, as SimpleDateFormat is not thread-safe;
            // text that does not begin with a yyyy-MM-dd date gives a ParseException and thus
            // null.
            return new SimpleDateFormat("yyyy-MM-dd").parse(value.toString());
        } catch (ParseException e) {
            return null;
        }
    }
}
