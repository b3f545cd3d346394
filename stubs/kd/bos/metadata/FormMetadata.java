// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

/**
 * A form's metadata, read from forms/FORMID.properties on the class path:
 * kind (bill, list, form), entity (for a list: the bill form it lists; for another form: the entity whose records it shows and reads, e.g. a
 * change view's bill or a picker's letters), plugins (class names in order),
 * fields (name:type[:entity][:caption]), entry.NAME (the entry's fields) and controls (key:type); a list may
 * name operations (key:type), filters (field[:default]) and fastfilters; aliases (alias:field) give a field a second name, aliases.NAME an entry's.
 */
public final class FormMetadata {
    private static final Map<String, FormMetadata> CACHE = new HashMap<>();
    private static final Map<String, DynamicObjectType> OPEN_TYPES = new HashMap<>();

    private final String formId;
    private final String kind;
    private final String entity;
    private final List<String> plugins = new ArrayList<>();
    private final DynamicObjectType type;
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final Map<String, String> operations = new HashMap<>();
    private final List<String> filters = new ArrayList<>();
    private final List<String> fastFilters = new ArrayList<>();
    private final Map<String, String> defaults = new LinkedHashMap<>();

    private FormMetadata(String formId, Properties p) {
        this.formId = formId;
        this.kind = p.getProperty("kind", "form");
        this.entity = p.getProperty("entity", formId);
        this.type = new DynamicObjectType(entity);
        for (String plugin : split(p.getProperty("plugins"))) {
            plugins.add(plugin);
        }
        if (!"list".equals(kind)) {
            type.getProperties().add(new FieldProp("id", "long", null, null));
        }
        addFields(type, p.getProperty("fields"));
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("entry.")) {
                String name = key.substring("entry.".length());
                DynamicObjectType rowType = new DynamicObjectType(name);
                rowType.getProperties().add(new FieldProp("id", "long", null, null));
                rowType.getProperties().add(new FieldProp("seq", "integer", null, null));
                addFields(rowType, p.getProperty(key));
                for (String a : split(p.getProperty("aliases." + name))) {
                    rowType.addAlias(a.split(":")[0], a.split(":")[1]);
                }
                type.getProperties().add(new EntryProp(name, rowType));
                controls.put(name, "entry");
            }
        }
        for (String a : split(p.getProperty("aliases"))) {
            type.addAlias(a.split(":")[0], a.split(":")[1]);
        }
        for (String c : split(p.getProperty("controls"))) {
            String[] parts = c.split(":");
            controls.put(parts[0], parts.length > 1 ? parts[1] : "control");
        }
        if ("list".equals(kind)) {
            controls.putIfAbsent("billlistap", "billlist");
            controls.putIfAbsent("toolbarap", "toolbar");
        }
        for (String op : split(p.getProperty("operations"))) {
            String[] parts = op.split(":", 2);
            operations.put(parts[0], parts.length > 1 ? parts[1] : parts[0]);
        }
        filters.addAll(split(p.getProperty("filters")));
        fastFilters.addAll(split(p.getProperty("fastfilters")));
        for (String d : split(p.getProperty("defaults"))) {
            String[] parts = d.split(":", 2);
            defaults.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
    }

    private void addFields(DynamicObjectType target, String spec) {
        for (String f : split(spec)) {
            String[] parts = f.split(":");
            String fieldType = parts.length > 1 ? parts[1] : "text";
            String ref = parts.length > 2 && !parts[2].isEmpty() ? parts[2] : null;
            String caption = parts.length > 3 ? parts[3] : null;
            target.getProperties().add(new FieldProp(parts[0], fieldType, ref, caption));
            controls.put(parts[0], fieldType);
        }
    }

    private static List<String> split(String value) {
        List<String> items = new ArrayList<>();
        if (value != null) {
            for (String s : value.split(",")) {
                if (!s.trim().isEmpty()) {
                    items.add(s.trim());
                }
            }
        }
        return items;
    }

    /** The metadata of a form id, or null when the project registers no such form. */
    public static synchronized FormMetadata get(String formId) {
        if (formId == null) {
            return null;
        }
        if (!CACHE.containsKey(formId)) {
            CACHE.put(formId, read(formId));
        }
        return CACHE.get(formId);
    }

    private static FormMetadata read(String formId) {
        InputStream in = FormMetadata.class.getClassLoader().getResourceAsStream("forms/" + formId + ".properties");
        if (in == null) {
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Properties p = new Properties();
            p.load(reader);
            return new FormMetadata(formId, p);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read form " + formId, e);
        }
    }

    /** The record type of an entity: its form's fields, or an open type that accepts any property. */
    public static synchronized DynamicObjectType typeOf(String entity) {
        FormMetadata meta = get(entity);
        if (meta != null && !"list".equals(meta.kind)) {
            return meta.type;
        }
        return OPEN_TYPES.computeIfAbsent(entity, DynamicObjectType::new);
    }

    public String getFormId() {
        return formId;
    }

    public String getKind() {
        return kind;
    }

    public String getEntity() {
        return entity;
    }

    public List<String> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    public DynamicObjectType getType() {
        return type;
    }

    /**
     * The kind of plain operation an operate key runs (operations=key:type, e.g. history:modify): save, submit,
     * audit, unaudit, delete, refresh, new, modify, view, push:FORMID; the key itself when not listed.
     */
    public String operationType(String operateKey) {
        return operations.getOrDefault(operateKey, operateKey);
    }

    /** The values a new record starts with (defaults=field:value; @user, @org and @today are the current ones). */
    public Map<String, String> getDefaults() {
        return Collections.unmodifiableMap(defaults);
    }

    /** A list's common filter columns (filters=field[:default]), in order. */
    public List<String> getFilters() {
        return Collections.unmodifiableList(filters);
    }

    /** A list's fast filter columns (fastfilters=field), in order. */
    public List<String> getFastFilters() {
        return Collections.unmodifiableList(fastFilters);
    }

    /** The keys of the form's fields and controls, in order. */
    public java.util.Set<String> getControlKeys() {
        return Collections.unmodifiableSet(controls.keySet());
    }

    /** The type of a control or field key (text, amount, entry, button, tab ...), or null. */
    public String controlType(String key) {
        return controls.get(key);
    }
}
