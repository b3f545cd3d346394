// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** A base-data field: a user's F7 fires beforeF7Select, then lists the records its filters let through. */
public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** A user's F7 on the field (row -1 for a head field): the records offered, or null when a plugin cancelled. */
    public List<DynamicObject> f7(int row) {
        FieldProp property = (FieldProp) getView().getModel().getProperty(getKey());
        String entity = property.getRefEntity(getView().getModel().getDataEntity());
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        parameter.setFormId("bos_listf7");
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, row, parameter);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        return QueryServiceHelper.matching(entity, filters.toArray(new QFilter[0]), null);
    }
}
