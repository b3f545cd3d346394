// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

/**
 * A condition on a record, evaluated in memory: =, !=, <>, >, >=, <, <=, in, not in, like, is null,
 * is not null, chained with and / or from left to right. A dotted path follows references and entry rows: the
 * filters hold when one row of each entry they name meets all their conditions on it.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern EXPR = Pattern.compile("\\s*(\\S+?)\\s*(!=|<>|>=|<=|=|>|<|not in|in|like|is not null|is null)\\s*(.*)",
            Pattern.CASE_INSENSITIVE);

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** A condition written as text, "field op ?" with its parameter, or a constant one such as "1!=1". */
    public static QFilter of(String expression, Object... params) {
        Matcher m = EXPR.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter " + expression);
        }
        String operand = m.group(3).trim();
        Object value = "?".equals(operand) ? params[0] : operand.replaceAll("^'|'$", "");
        return new QFilter(m.group(1), m.group(2), value);
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null");
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The filter as text, to keep in a page cache; fromSerializedString gives it back. */
    public String toSerializedString() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static QFilter fromSerializedString(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether every filter holds for the record (null filters are skipped). */
    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        return testAll(filters, obj, new HashMap<>());
    }

    /**
     * Whether every filter holds for the record with these rows of its entries (entry name to row, null for an
     * entry with no rows); each other entry the filters name is tried row by row.
     */
    public static boolean testAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> rows) {
        // Each filter is checked here against records held in memory, trying entry rows one at a
        // time. On the platform, a QFilter becomes a condition of a database query instead.
        QFilter[] all = filters == null ? new QFilter[0] : filters;
        for (QFilter f : all) {
            for (String path : f == null ? new ArrayList<String>() : f.paths()) {
                String head = path.split("\\.")[0];
                if (path.contains(".") && !rows.containsKey(head) && obj.get(head) instanceof DynamicObjectCollection) {
                    List<DynamicObject> entryRows = new ArrayList<>(obj.getDynamicObjectCollection(head));
                    if (entryRows.isEmpty()) {
                        entryRows.add(null);
                    }
                    for (DynamicObject row : entryRows) {
                        Map<String, DynamicObject> bound = new HashMap<>(rows);
                        bound.put(head, row);
                        if (testAll(filters, obj, bound)) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        }
        for (QFilter f : all) {
            if (f != null && !f.test(obj, rows)) {
                return false;
            }
        }
        return true;
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        paths.add(property);
        for (Object[] nest : nests) {
            paths.addAll(((QFilter) nest[1]).paths());
        }
        return paths;
    }

    public boolean test(DynamicObject obj) {
        return testAll(new QFilter[] {this}, obj);
    }

    private boolean test(DynamicObject obj, Map<String, DynamicObject> rows) {
        boolean result = testOwn(obj, rows);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(obj, rows);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testOwn(DynamicObject obj, Map<String, DynamicObject> rows) {
        if (property.matches("-?\\d+")) {
            return compare(new BigDecimal(property), value);
        }
        List<Object> values = new ArrayList<>();
        int dot = property.indexOf('.');
        if (dot > 0 && rows.containsKey(property.substring(0, dot))) {
            collect(rows.get(property.substring(0, dot)), property.substring(dot + 1), values);
        } else {
            collect(obj, property, values);
        }
        if (values.isEmpty()) {
            values.add(null);
        }
        for (Object v : values) {
            if (compare(v, value)) {
                return true;
            }
        }
        return false;
    }

    /** Every value the path reaches: one per entry row where the path goes through an entry. */
    public static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add("id".equals(path) ? obj.getPkValue() : obj.get(path));
            return;
        }
        String head = path.substring(0, dot);
        Object next = obj.get(head);
        if (next == null && obj.getDataEntityType().isOpen() && obj.values().containsKey(path)) {
            out.add(obj.get(path));
            return;
        }
        collect(next, path.substring(dot + 1), out);
    }

    private boolean compare(Object actual, Object expected) {
        Object a = plain(actual);
        switch (cp) {
            case "is null":
                return a == null || "".equals(a);
            case "is not null":
                return a != null && !"".equals(a);
            case "in":
                return inList(a, expected);
            case "not in":
                return !inList(a, expected);
            case "like":
                return a != null && a.toString().matches(
                        ("\\Q" + plain(expected) + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            default:
                break;
        }
        int c = compareValues(a, plain(expected));
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c != Integer.MIN_VALUE && c > 0;
            case ">=":
                return c != Integer.MIN_VALUE && c >= 0;
            case "<":
                return c != Integer.MIN_VALUE && c < 0;
            case "<=":
                return c != Integer.MIN_VALUE && c <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare " + cp);
        }
    }

    private static boolean inList(Object a, Object expected) {
        Collection<?> items;
        if (expected instanceof Collection) {
            items = (Collection<?>) expected;
        } else if (expected instanceof Object[]) {
            items = Arrays.asList((Object[]) expected);
        } else if (expected instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) expected) {
                list.add(l);
            }
            items = list;
        } else {
            items = Arrays.asList(expected);
        }
        for (Object item : items) {
            if (compareValues(a, plain(item)) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    /** Compares two values as numbers, dates, booleans or text; Integer.MIN_VALUE when either is null and they differ. */
    public static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            boolean aEmpty = a == null || "".equals(a) || Integer.valueOf(0).equals(a) || Long.valueOf(0L).equals(a);
            boolean bEmpty = b == null || "".equals(b) || Integer.valueOf(0).equals(b) || Long.valueOf(0L).equals(b);
            return aEmpty && bEmpty ? 0 : Integer.MIN_VALUE;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        if ("true".equals(v)) {
            return BigDecimal.ONE;
        }
        if ("false".equals(v)) {
            return BigDecimal.ZERO;
        }
        return null;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
