// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.DataStore;

/** A record: values by property name; get("a.b") follows references and entry rows. */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object get(String name) {
        name = type.unalias(name);
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            if (head instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) head;
                return "id".equals(rest) ? ref.getPkValue() : ref.get(rest);
            }
            return null;
        }
        FieldProp field = (FieldProp) type.getProperty(name);
        if (!values.containsKey(name)) {
            if (field == null) {
                // "x_id" is the id of the record the reference x holds
                Object ref = name.endsWith("_id") ? get(name.substring(0, name.length() - 3)) : null;
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
            }
            Object def = field instanceof EntryProp
                    ? new DynamicObjectCollection(((EntryProp) field).getDynamicCollectionItemPropertyType(), this)
                    : field.defaultValue();
            if (def != null) {
                values.put(name, def);
            }
            return def;
        }
        Object value = values.get(name);
        if (value instanceof DataStore.Ref) {
            return ((DataStore.Ref) value).resolve();
        }
        if (field != null && field.isReference() && value != null && !(value instanceof DynamicObject)) {
            return DataStore.find(field.getRefEntity(this), value);
        }
        return value;
    }

    public void set(String name, Object value) {
        name = type.unalias(name);
        FieldProp field = (FieldProp) type.getProperty(name);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            for (DynamicObject row : rows) {
                row.setParent(this);
            }
        }
        values.put(name, field == null || field instanceof EntryProp ? value : field.convert(value));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    /** A deep copy of this record and its entry rows; references are handed to the mapper (kept as they are by default). */
    public DynamicObject copy(java.util.function.UnaryOperator<Object> refMapper) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    copied.add(row.copy(refMapper));
                }
                v = copied;
            } else if (v instanceof DynamicObject || v instanceof DataStore.Ref) {
                v = refMapper.apply(v);
            }
            copy.values.put(e.getKey(), v);
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
