// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.DataStore;

/** The data of one view: its record, with field changes fired to the view's plugins unless inside beginInit/endInit. */
public class AbstractFormDataModel implements IDataModel {
    /** Receives the changes this model fires. */
    public interface ChangeListener {
        void propertyChanged(PropertyChangedArgs args);
    }

    private final DynamicObjectType type;
    private final ChangeListener listener;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject dataEntity;
    private int initDepth;
    private boolean dataChanged;
    private boolean dataLoaded;

    public AbstractFormDataModel(DynamicObjectType type, ChangeListener listener) {
        this.type = type;
        this.listener = listener;
        this.dataEntity = new DynamicObject(type);
    }

    public void createNewData() {
        dataEntity = new DynamicObject(type);
        dataChanged = false;
        dataLoaded = true;
    }

    public void load(Object pk) {
        DynamicObject stored = DataStore.load(type.getName(), pk);
        if (stored == null) {
            throw new IllegalArgumentException("no " + type.getName() + " record " + pk);
        }
        dataEntity = stored;
        dataChanged = false;
        dataLoaded = true;
    }

    /** New data copied from a stored record: no ids, no number, status saved. */
    public void copyData(Object pk) {
        load(pk);
        dataEntity.set("id", null);
        for (Object v : dataEntity.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(row -> row.set("id", null));
            }
        }
        if (type.getProperty("billno") != null) {
            dataEntity.set("billno", null);
        }
        if (type.getProperty("billstatus") != null) {
            dataEntity.set("billstatus", "A");
        }
    }

    /** Whether the model holds its data: created new or loaded. */
    public boolean isDataLoaded() {
        return dataLoaded;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry argument is ignored in this stub, so the same record comes back either way,
     * entry rows included, where the platform's model uses it to ask for the entry rows as well.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findField(key);
    }

    private DynamicObject target(String key, int row) {
        EntryProp entry = type.findEntryOf(key);
        // a key of both the head and an entry (as id) with a row given is the entry row's
        for (IDataEntityProperty p : type.getProperties()) {
            if (entry == null && row >= 0 && p instanceof EntryProp
                    && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                entry = (EntryProp) p;
            }
        }
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry.getName());
        int index = row >= 0 ? row : getEntryCurrentRowIndex(entry.getName());
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        if (target == null) {
            return;
        }
        FieldProp field = type.findField(key);
        Object oldValue = target.get(key);
        target.set(key, valueOf(field, value, target));
        Object newValue = target.get(key);
        if (same(oldValue, newValue)) {
            return;
        }
        if (initDepth > 0) {
            return;
        }
        dataChanged = true;
        if (listener != null && field != null) {
            int rowIndex = target == dataEntity ? 0 : getEntryEntity(type.findEntryOf(key).getName()).indexOf(target);
            listener.propertyChanged(new PropertyChangedArgs(field,
                    new ChangeData[] {new ChangeData(rowIndex, target, oldValue, newValue)}));
        }
    }

    /** A value as the field holds it: an id given to a reference field is the record it names. */
    private static Object valueOf(FieldProp field, Object value, DynamicObject target) {
        if (field != null && field.isReference() && value != null && !(value instanceof DynamicObject)) {
            return isZero(value) ? null : DataStore.find(field.getRefEntity(target), value);
        } else if (field != null && "mulbasedata".equals(field.getType()) && value != null
                && !(value instanceof DynamicObjectCollection)) {
            // a multi-record field holds one row a record, the record under fbasedataid
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object v : value instanceof java.util.Collection ? (java.util.Collection<?>) value : java.util.Arrays.asList((Object[]) value)) {
                rows.addNew().set("fbasedataid", v instanceof DynamicObject ? v : DataStore.find(field.getRefEntity(), v));
            }
            return rows;
        }
        return value;
    }

    private static boolean isZero(Object value) {
        return value instanceof Number && ((Number) value).longValue() == 0L || "".equals(value) || "0".equals(value);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return dataEntity.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.addNew().set("seq", rows.size());
        int row = rows.size() - 1;
        currentRows.put(entry, row);
        return row;
    }

    /** New entry rows from a setter, one per row it holds, with its values set without change events. */
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter vs) {
        int[] created = new int[vs.getCount()];
        for (int i = 0; i < vs.getCount(); i++) {
            created[i] = createNewEntryRow(entry, vs.getRow(i));
        }
        return created;
    }

    /** A new entry row with these values (field by name), held as setValue holds them, without change events. */
    public int createNewEntryRow(String entry, Map<String, Object> values) {
        int row = createNewEntryRow(entry);
        DynamicObject rowData = getEntryRowEntity(entry, row);
        values.forEach((field, value) -> rowData.set(field,
                valueOf((FieldProp) rowData.getDataEntityType().getProperty(field), value, rowData)));
        return row;
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry);
    }

    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
