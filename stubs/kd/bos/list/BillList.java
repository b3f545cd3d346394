// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.list.ListView;

/** The grid of a list (key billlistap): its rows, selection and focus are the list view's. */
public class BillList extends Control {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    private ListView listView() {
        return (ListView) getView();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperLinkListeners;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return listView().getSelectedRows();
    }

    /** The row the user last clicked or selected, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return listView().getFocusRow();
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    /** Reads the rows again from the list's data provider. */
    public void refreshData() {
        listView().refreshData();
    }
}
