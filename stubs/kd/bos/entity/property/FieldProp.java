// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field of a form's metadata: its name, type (text, amount, basedata ...) and, for basedata, its entity (for itemclass, its type field). */
public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String refEntity;
    private final String caption;

    public FieldProp(String name, String type, String refEntity, String caption) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.caption = caption;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(caption == null ? name : caption);
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    /** The entity a value of the field refers to on this record: an itemclass field's is the one its type field names. */
    public String getRefEntity(DynamicObject record) {
        return "itemclass".equals(type) ? record.getString(refEntity) : refEntity;
    }

    /** Whether the field holds a record: basedata, or itemclass (of the entity its type field names). */
    public boolean isReference() {
        return "basedata".equals(type) || "itemclass".equals(type);
    }

    public Object defaultValue() {
        switch (type) {
            case "amount":
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            case "text":
            case "combo":
                return "";
            default:
                return null;
        }
    }

    /** Converts a value given by a caller to the field's type (numbers to BigDecimal, Long, Integer). */
    public Object convert(Object value) {
        if (value == null) {
            return defaultValue();
        }
        switch (type) {
            case "amount":
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
            case "text":
            case "combo":
                return value instanceof String || value instanceof LocaleString ? value : value.toString();
            case "multilang":
                return value instanceof OrmLocaleValue ? value : new OrmLocaleValue(value.toString());
            default:
                return value;
        }
    }
}
