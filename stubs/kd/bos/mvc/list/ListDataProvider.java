// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Gives a list its rows: the stored bills that meet the list's filters, one row each with the list's columns
 * (the list metadata's fields) and id. A column the bill does not hold (a virtual column) stays empty.
 */
public class ListDataProvider {
    private DynamicObjectType listType;
    private List<QFilter> qFilters = new ArrayList<>();

    public void setListType(DynamicObjectType listType) {
        this.listType = listType;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** The rows from start; limit below 0 means all. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(listType, null);
        List<DynamicObject> bills = QueryServiceHelper.matching(listType.getName(), qFilters.toArray(new QFilter[0]), null);
        int end = limit < 0 ? bills.size() : Math.min(bills.size(), start + limit);
        for (int i = start; i < end; i++) {
            DynamicObject bill = bills.get(i);
            DynamicObject row = new DynamicObject(listType);
            row.set("id", bill.getPkValue());
            for (IDataEntityProperty column : listType.getProperties()) {
                row.set(column.getName(), bill.get(column.getName()));
            }
            rows.add(row);
        }
        return rows;
    }
}
