// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Drawing a bill from a source bill: the source bill's list is offered as a picker, and the chosen bill fills
 * the target form through the host's conversion (BFTrackerServiceHelper.convert).
 */
public final class TmcBotpHelper {
    private TmcBotpHelper() {
    }

    public static void doBeforeDraw(IFormView view, String sourceEntity, String targetEntity, boolean isMultiSelect,
            QFilter filter, CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(sourceEntity);
        parameter.setFormId(sourceEntity);
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        if (filter != null) {
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    public static void doDraw(IFormView view, String sourceEntity, String targetEntity, ListSelectedRowCollection rows) {
        DynamicObject source = DataStore.load(sourceEntity, rows.get(0).getPrimaryKeyValue());
        if (source == null) {
            return;
        }
        BFTrackerServiceHelper.convert(source, view.getModel());
        view.updateView();
    }
}
