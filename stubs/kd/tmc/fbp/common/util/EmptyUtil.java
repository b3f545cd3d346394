// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/** Emptiness as the plugins mean it: null, blank text, an id of 0 (a Long or Integer zero), an amount of 0, or an empty collection, map or array. */
public final class EmptyUtil {
    private EmptyUtil() {
    }

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof Long || value instanceof Integer) {
            return ((Number) value).longValue() == 0L;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return false;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isAnyoneEmpty(Object... values) {
        for (Object v : values) {
            if (isEmpty(v)) {
                return true;
            }
        }
        return false;
    }
}
