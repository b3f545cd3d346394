/*
 * Shows or hides the guarantee tab of a business apply form depending on whether any
 * gm_guaranteeuse record carries the selected letter of credit's id as its gsrcbillid. When such a
 * record exists, the tab is shown and the guarantee contracts are loaded. Audit operations are
 * also tagged with the edit form's entity name.
 */
package kd.tmc.lc.formplugin.apply;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.formplugin.common.guaranteeuse.GuaranteeUseBizEntryPlugin;
import kd.tmc.lc.common.property.LetterCreditProp;

public class BizApplyGuaUseEntryPlugin extends GuaranteeUseBizEntryPlugin {
    protected boolean showGContract() {
        // The selected letter of credit's primary key is the value matched against gsrcbillid.
        // With no letter of credit selected there is nothing to match, so the tab stays hidden.
        Long gSrcBillId = getGsrcbillid();
        if (gSrcBillId != null) {
            QFilter idFilter = new QFilter("gsrcbillid", "=", gSrcBillId);
            return QueryServiceHelper.exists("gm_guaranteeuse", new QFilter[]{idFilter});
        }
        return false;
    }

    protected Long getGsrcbillid() {
        // The cast assumes the letter of credit has a Long primary key.
        DynamicObject letterCredit = (DynamicObject)this.getModel().getValue("lettercredit");
        if (letterCredit != null) {
            return (Long) letterCredit.getPkValue();
        }
        return null;
    }

    /**
     * The method is empty and does not call super, so the inherited afterBindData logic does not
     * run for this form.
     */
    public void afterBindData(EventObject e) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String opKey = op.getOperateKey();
        if ("audit".equals(opKey)) {
            // Only audit gets this variable: the edit form's entity name is stored in the
            // operation option under op_from_edit_form, where operation-side code can read it.
            op.getOption().setVariableValue("op_from_edit_form", getView().getModel().getDataEntityType().getName());
        }
    }

    protected void fillbackLetterOfGuaranteeData() {
        // loadGContract runs only when a match exists; otherwise the guarantee tab is hidden and
        // no contracts are loaded.
        if (showGContract()) {
            getView().setVisible(true, new String[]{LetterCreditProp.TABPAGE_GUARANTEE});
            loadGContract();
        } else {
            getView().setVisible(false, new String[]{LetterCreditProp.TABPAGE_GUARANTEE});
        }
    }
}
