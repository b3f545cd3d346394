// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Queries the in-memory store. Each select item is a path ("org.name"), an arithmetic expression over paths
 * ("amount*(1+scale/100)") and an optional alias ("... as x" or "... x"). A row is flat: a reference gives its
 * id, and a path through an entry gives one row per entry row that meets the filters.
 */
public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        for (Map<String, Object> values : rows(entity, selectFields, filters, orderBy, -1)) {
            DynamicObject row = new DynamicObject(result.getDynamicObjectType());
            values.forEach(row::set);
            result.add(row);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !matching(entity, filters, null).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : matching(entity, filters, orderBy)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(obj.getPkValue());
        }
        return pks;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    /**
     * algoKey is ignored in this stub, and the rows are built from the in-memory store. The
     * platform's version uses the key to label the data set it returns.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> values : rows(entity, selectFields, filters, orderBy, top)) {
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    /** The stored records that meet every filter, sorted by "field [asc|desc], ..." when given. */
    public static List<DynamicObject> matching(String entity, QFilter[] filters, String orderBy) {
        // Every stored record of the entity is scanned and tested in Java, with no database behind
        // it, so a query costs time in proportion to the number of records saved.
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : DataStore.all(entity)) {
            if (QFilter.testAll(filters, obj)) {
                found.add(obj);
            }
        }
        Comparator<DynamicObject> order = null;
        for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            Comparator<DynamicObject> byField = (a, b) -> QFilter.compareValues(plain(a.get(parts[0])), plain(b.get(parts[0])));
            byField = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField;
            order = order == null ? byField : order.thenComparing(byField);
        }
        if (order != null) {
            found.sort(order);
        }
        return found;
    }

    private static List<Map<String, Object>> rows(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> items = new ArrayList<>();
        for (String item : splitTop(selectFields == null ? "id" : selectFields)) {
            items.add(aliased(item.trim()));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : matching(entity, filters, orderBy)) {
            String entry = entryOf(obj, items);
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(obj.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                if (entryRow != null && !QFilter.testAll(filters, obj, Collections.singletonMap(entry, entryRow))) {
                    continue;
                }
                if (top >= 0 && rows.size() >= top) {
                    return rows;
                }
                Map<String, Object> values = new LinkedHashMap<>();
                for (String[] item : items) {
                    values.put(item[1], new Expression(item[0], obj, entry, entryRow).parse());
                }
                rows.add(values);
            }
        }
        return rows;
    }

    private static String entryOf(DynamicObject obj, List<String[]> items) {
        for (String[] item : items) {
            int dot = item[0].indexOf('.');
            if (dot > 0 && obj.get(item[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                return item[0].substring(0, dot);
            }
        }
        return null;
    }

    private static List<String> splitTop(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        parts.removeIf(p -> p.trim().isEmpty());
        return parts;
    }

    /** [expression, alias]: "x as y" and "x y" name y; a plain path is named by itself. */
    private static String[] aliased(String item) {
        String[] as = item.split("(?i)\\s+as\\s+");
        if (as.length == 2) {
            return new String[] {as[0].trim(), as[1].trim()};
        }
        int space = item.lastIndexOf(' ');
        if (space > 0 && item.substring(space + 1).matches("\\w+") && !item.substring(0, space).trim().matches(".*[-+*/(]$")) {
            return new String[] {item.substring(0, space).trim(), item.substring(space + 1)};
        }
        return new String[] {item, item};
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** Evaluates a select item: a path, a number, or + - * / over them with brackets. */
    private static final class Expression {
        private final String text;
        private final DynamicObject obj;
        private final String entry;
        private final DynamicObject entryRow;
        private int pos;

        Expression(String text, DynamicObject obj, String entry, DynamicObject entryRow) {
            this.text = text;
            this.obj = obj;
            this.entry = entry;
            this.entryRow = entryRow;
        }

        Object parse() {
            Object v = sum();
            return v;
        }

        private Object sum() {
            Object v = product();
            while (peek() == '+' || peek() == '-') {
                char op = text.charAt(pos++);
                BigDecimal r = number(product());
                v = op == '+' ? number(v).add(r) : number(v).subtract(r);
            }
            return v;
        }

        private Object product() {
            Object v = factor();
            while (peek() == '*' || peek() == '/') {
                char op = text.charAt(pos++);
                BigDecimal r = number(factor());
                v = op == '*' ? number(v).multiply(r)
                        : r.signum() == 0 ? BigDecimal.ZERO : number(v).divide(r, 10, RoundingMode.HALF_UP).stripTrailingZeros();
            }
            return v;
        }

        private Object factor() {
            if (peek() == '(') {
                pos++;
                Object v = sum();
                peek();
                pos++;
                return v;
            }
            if (peek() == '\'') {
                int end = text.indexOf('\'', pos + 1);
                String literal = text.substring(pos + 1, end);
                pos = end + 1;
                return literal;
            }
            if (keyword("case")) {
                return caseWhen();
            }
            int start = pos;
            while (pos < text.length() && "+-*/() =<>!'".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String token = text.substring(start, pos);
            if (token.matches("\\d+(\\.\\d+)?")) {
                return new BigDecimal(token);
            }
            return value(token);
        }

        /** case when a op b then x [when ...] [else y] end, with op one of = != <> > >= < <=. */
        private Object caseWhen() {
            Object result = null;
            boolean matched = false;
            while (keyword("when")) {
                Object left = sum();
                peek();
                int start = pos;
                while (pos < text.length() && "=<>!".indexOf(text.charAt(pos)) >= 0) {
                    pos++;
                }
                String op = text.substring(start, pos);
                Object right = sum();
                keyword("then");
                Object value = sum();
                int c = QFilter.compareValues(left, right);
                boolean holds = "=".equals(op) ? c == 0 : "!=".equals(op) || "<>".equals(op) ? c != 0
                        : c != Integer.MIN_VALUE && (">".equals(op) ? c > 0 : ">=".equals(op) ? c >= 0 : "<".equals(op) ? c < 0 : c <= 0);
                if (!matched && holds) {
                    result = value;
                    matched = true;
                }
            }
            if (keyword("else")) {
                Object value = sum();
                result = matched ? result : value;
            }
            keyword("end");
            return result;
        }

        private boolean keyword(String word) {
            peek();
            int end = pos + word.length();
            if (text.regionMatches(true, pos, word, 0, word.length())
                    && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
                pos = end;
                return true;
            }
            return false;
        }

        private Object value(String path) {
            if (entry != null && path.startsWith(entry + ".")) {
                String rest = path.substring(entry.length() + 1);
                return entryRow == null ? null : plain("id".equals(rest) ? entryRow.getPkValue() : entryRow.get(rest));
            }
            if ("id".equals(path)) {
                return obj.getPkValue();
            }
            if (path.endsWith(".id")) {
                return plain(obj.get(path.substring(0, path.length() - 3)));
            }
            return plain(obj.get(path));
        }

        private char peek() {
            while (pos < text.length() && text.charAt(pos) == ' ') {
                pos++;
            }
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        private static BigDecimal number(Object v) {
            return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
        }
    }
}
