// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

/** The filter panel of a list as it opens: its common, fast and scheme filter columns, which plugins may change. */
public class FilterContainerInitEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final transient List<FilterColumn> fastFilterColumns = new ArrayList<>();
    private final transient List<FilterColumn> schemeFilterColumns = new ArrayList<>();

    public FilterContainerInitEvent(Object source) {
        super(source);
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
