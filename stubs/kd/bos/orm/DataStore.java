// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.metadata.FormMetadata;

/**
 * The stand-in's one in-memory store, keyed by entity name. Saved records are copied in; a reference to a
 * stored record is kept as a Ref and read live, so dotted paths see the record as it is now.
 */
public final class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static long nextId = 100000L;

    private DataStore() {
    }

    /** A reference to a stored record, resolved when read. */
    public static final class Ref {
        private final String entity;
        private final Object pk;

        Ref(String entity, Object pk) {
            this.entity = entity;
            this.pk = pk;
        }

        public DynamicObject resolve() {
            return find(entity, pk);
        }
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    public static synchronized long newId() {
        return ++nextId;
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(FormMetadata.typeOf(entity));
    }

    /** Stores a copy of the record (new ids for it and its rows, a number when it has none) and returns the record. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        assignIds(obj);
        if (obj.containsProperty("billno") && isBlank(obj.get("billno"))) {
            obj.set("billno", entity.toUpperCase() + "-" + obj.getPkValue());
        }
        TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(obj.getPkValue()), obj.copy(DataStore::toRef));
        return obj;
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            obj.set("id", newId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    private static Object toRef(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            if (ref.getPkValue() != null && find(ref.getDataEntityType().getName(), ref.getPkValue()) != null) {
                return new Ref(ref.getDataEntityType().getName(), ref.getPkValue());
            }
        }
        return v;
    }

    private static boolean isBlank(Object v) {
        return v == null || v.toString().trim().isEmpty();
    }

    private static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof DynamicObject) {
            return key(((DynamicObject) pk).getPkValue());
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }

    /** The stored record itself (read live through references), or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        Map<Object, DynamicObject> table = table(entity);
        return table == null || pk == null ? null : table.get(key(pk));
    }

    /** A copy of the stored record that a caller may change and save, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = find(entity, pk);
        return stored == null ? null : stored.copy(v -> v);
    }

    /**
     * The plain operations on a record: save stores it, submit / audit / unaudit set its billstatus (B, C, A)
     * and store it, delete removes it. Any other key changes no data (false).
     */
    public static boolean operate(String operateKey, DynamicObject bill) {
        switch (operateKey) {
            case "submit":
            case "audit":
            case "unaudit":
                bill.set("billstatus", "submit".equals(operateKey) ? "B" : "audit".equals(operateKey) ? "C" : "A");
                save(bill);
                return true;
            case "save":
                save(bill);
                return true;
            case "delete":
                delete(bill.getDataEntityType().getName(), bill.getPkValue());
                return true;
            default:
                return false;
        }
    }

    /** The stored records of an entity, in the order saved. */
    public static synchronized List<DynamicObject> all(String entity) {
        Map<Object, DynamicObject> table = table(entity);
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    public static synchronized boolean delete(String entity, Object pk) {
        Map<Object, DynamicObject> table = table(entity);
        return table != null && table.remove(key(pk)) != null;
    }

    /** The records of an entity; a form's are those of the entity its metadata names (entity=, e.g. a picker's). */
    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.get(FormMetadata.typeOf(entity).getName());
    }
}
