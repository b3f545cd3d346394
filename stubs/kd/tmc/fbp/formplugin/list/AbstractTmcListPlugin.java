// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/** The base of the treasury bill lists: the bills a user selected in the list's grid (billlistap). */
public class AbstractTmcListPlugin extends AbstractListPlugin {

    /** The bill the list shows. */
    public String getDataEntityName() {
        return getView().getEntityId();
    }

    /** The ids of the selected bills, each once, in the order selected. */
    public List<Long> getSelectedIdList() {
        List<Long> ids = new ArrayList<>();
        BillList billList = getControl("billlistap");
        for (ListSelectedRow row : billList.getSelectedRows()) {
            Long id = Long.valueOf(row.getPrimaryKeyValue().toString());
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The id of the one selected bill; with none or several selected the user is told to pick one, and it is null. */
    public Long getSelectedId() {
        List<Long> ids = getSelectedIdList();
        if (ids.size() != 1) {
            getView().showTipNotification("请选择一条数据。");
            return null;
        }
        return ids.get(0);
    }
}
