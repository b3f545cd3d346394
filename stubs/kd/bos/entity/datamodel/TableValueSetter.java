// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Rows for a batch of new entry rows: the fields, then each row's values in the fields' order. */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public TableValueSetter addField(String field) {
        fields.add(field);
        return this;
    }

    /** A field with its values down the rows (rows are added as needed). */
    public TableValueSetter addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            if (i == rows.size()) {
                rows.add(new HashMap<>());
            }
            rows.get(i).put(field, values[i]);
        }
        return this;
    }

    public void addRow(Object... values) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            row.put(fields.get(i), values[i]);
        }
        rows.add(row);
    }

    public void set(String field, Object value, int row) {
        rows.get(row).put(field, value);
    }

    public int getCount() {
        return rows.size();
    }

    /** The values of a row by field name. */
    public Map<String, Object> getRow(int row) {
        return rows.get(row);
    }
}
