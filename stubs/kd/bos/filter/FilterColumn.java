// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

/** A column of a list's filter panel: the field it filters and its default values (which filter the list as it opens). */
public class FilterColumn {
    private final String fieldName;
    private final List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** An empty value removes the default. */
    public void setDefaultValue(String defaultValue) {
        defaultValues.clear();
        if (defaultValue != null && !defaultValue.isEmpty()) {
            defaultValues.add(defaultValue);
        }
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }
}
