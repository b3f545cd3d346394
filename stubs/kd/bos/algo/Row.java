// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

/** A row of a DataSet: values by field name. */
public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Map<String, Object> values() {
        return values;
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = values.get(field);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Long getLong(String field) {
        Object v = values.get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public Integer getInteger(String field) {
        Object v = values.get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
    }

    public String getString(String field) {
        Object v = values.get(field);
        return v == null ? null : v.toString();
    }
}
