// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Rows grouped by fields; count() and sum(field) add aggregate columns, finish() gives one row a group. */
public class GroupbyDataSet {
    private final Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
    private final String[] fields;
    private final List<String> aggregates = new ArrayList<>();

    GroupbyDataSet(List<Row> rows, String[] fields) {
        this.fields = fields;
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            for (String f : fields) {
                key.add(row.get(f));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
    }

    public GroupbyDataSet count() {
        aggregates.add("count");
        return this;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add("sum:" + field);
        return this;
    }

    public DataSet finish() {
        List<Row> result = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Row>> group : groups.entrySet()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < fields.length; i++) {
                values.put(fields[i], group.getKey().get(i));
            }
            for (String aggregate : aggregates) {
                if ("count".equals(aggregate)) {
                    values.put("count", group.getValue().size());
                } else {
                    String field = aggregate.substring("sum:".length());
                    BigDecimal sum = BigDecimal.ZERO;
                    for (Row row : group.getValue()) {
                        BigDecimal v = row.getBigDecimal(field);
                        sum = v == null ? sum : sum.add(v);
                    }
                    values.put(field, sum);
                }
            }
            result.add(new Row(values));
        }
        return new DataSet(result);
    }
}
