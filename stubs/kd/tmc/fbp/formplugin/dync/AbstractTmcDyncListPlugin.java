// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.formplugin.dync;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * The base of the treasury dynamic lists: a form whose rows are an entry (entryentity) filled by the plugin,
 * with a filter panel (filtercontainerap). The filters of the last search are kept in the page cache under
 * "qfilters" (a JSON array of serialized QFilters).
 */
public abstract class AbstractTmcDyncListPlugin extends AbstractFormPlugin
        implements FilterContainerInitListener, SearchClickListener {

    @Override
    public void registerListener(EventObject e) {
        FilterContainer filterContainer = getControl("filtercontainerap");
        if (filterContainer != null) {
            filterContainer.addFilterContainerInitListener(this);
            filterContainer.addSearchClickListener(this);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
    }

    @Override
    public void search(SearchClickEvent event) {
        filterSearchClickEvent(event);
    }

    public void filterSearchClickEvent(SearchClickEvent event) {
    }

    /** The entity whose bills the list shows. */
    protected abstract String getEntityName();

    /** The filters kept in the page cache, or none. */
    protected List<QFilter> getQFilterFromPagCache() {
        List<QFilter> qFilters = new ArrayList<>();
        String cached = getPageCache().get("qfilters");
        if (cached != null) {
            for (String filter : JSON.parseArray(cached, String.class)) {
                qFilters.add(QFilter.fromSerializedString(filter));
            }
        }
        return qFilters;
    }

    /** The ids of the rows selected in the entry's grid. */
    protected List<Long> getSelectedIdList() {
        List<Long> ids = new ArrayList<>();
        EntryGrid grid = getControl("entryentity");
        for (int row : grid.getSelectRows()) {
            ids.add((Long) getModel().getValue("id", row));
        }
        return ids;
    }
}
