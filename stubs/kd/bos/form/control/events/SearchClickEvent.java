// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/**
 * A search in a filter panel: its values by kind ("customfilter" for the common filters), each a list of
 * items {"FieldName": [field], "Value": [values]}.
 */
public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
