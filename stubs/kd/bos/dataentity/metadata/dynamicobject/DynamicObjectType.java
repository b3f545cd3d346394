// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

/** The type of a record: its entity name and declared properties. A type with no declared properties accepts any. */
public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final java.util.Map<String, String> aliases = new java.util.HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Another name of a property: a path read or written under the alias goes to the property. */
    public void addAlias(String alias, String property) {
        aliases.put(alias, property);
    }

    public String unalias(String name) {
        return aliases.getOrDefault(name, name);
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public boolean isOpen() {
        return properties.isEmpty();
    }

    /** Finds the entry whose rows declare the field, or null when it is a head field. */
    public EntryProp findEntryOf(String field) {
        if (properties.get(field) != null) {
            return null;
        }
        for (IDataEntityProperty p : properties) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(field) != null) {
                return (EntryProp) p;
            }
        }
        return null;
    }

    public FieldProp findField(String field) {
        IDataEntityProperty p = properties.get(field);
        if (p == null) {
            EntryProp entry = findEntryOf(field);
            p = entry == null ? null : entry.getDynamicCollectionItemPropertyType().getProperty(field);
        }
        return (FieldProp) p;
    }
}
