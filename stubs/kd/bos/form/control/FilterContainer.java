// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.mvc.form.FormView;

/**
 * The filter panel of a form (a dynamic list): as the form opens it fires filterContainerInit with the metadata's
 * columns (filters=field[:default], @org the current org; fastfilters=field); a user's search fires search.
 */
public class FilterContainer extends Control {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<SearchClickListener> searchListeners = new ArrayList<>();

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchListeners.add(listener);
    }

    /** The panel's columns as the form opens, fired to the init listeners. */
    public FilterContainerInitEvent init() {
        FilterContainerInitEvent event = ((FormView) getView()).filterColumns(this);
        for (FilterContainerInitListener l : new ArrayList<>(initListeners)) {
            l.filterContainerInit(event);
        }
        return event;
    }

    /** A user's search with these filter values. */
    public void search(Map<String, List<Map<String, List<Object>>>> filterValues) {
        SearchClickEvent event = new SearchClickEvent(this, filterValues);
        for (SearchClickListener l : new ArrayList<>(searchListeners)) {
            l.search(event);
        }
    }
}
