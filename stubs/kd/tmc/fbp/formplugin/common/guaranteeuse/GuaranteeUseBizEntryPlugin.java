// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.formplugin.common.guaranteeuse;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * The guarantee-contract entry (entry_gcontract) of a business bill. The guarantee uses (gm_guaranteeuse) name
 * the business bill they serve by gsrcbillid and hold the contract (gcontract), its ratio (gratio) and amount
 * (gamount). Hooks: showGContract, getGsrcbillid; loadGContract fills the entry from them.
 */
public class GuaranteeUseBizEntryPlugin extends AbstractTmcBillEdit implements BeforeF7SelectListener {
    protected static final String ENTRY_GCONTRACT = "entry_gcontract";
    private static final String[] GCONTRACT_FIELDS = new String[]{"gcontract", "gratio", "gamount"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit gContract = this.getControl("gcontract");
        if (gContract != null) {
            gContract.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (showGContract()) {
            loadGContract();
        }
    }

    /** Whether guarantee uses name the bill. */
    protected boolean showGContract() {
        Long gSrcBillId = getGsrcbillid();
        return gSrcBillId != null
                && QueryServiceHelper.exists("gm_guaranteeuse", new QFilter[]{new QFilter("gsrcbillid", "=", gSrcBillId)});
    }

    /** The business bill the guarantee uses name: this bill. */
    protected Long getGsrcbillid() {
        Object id = this.getModel().getValue("id");
        return id instanceof Long && (Long) id != 0L ? (Long) id : null;
    }

    /** Fills the guarantee-contract entry from the guarantee uses of the bill. */
    protected void loadGContract() {
        this.getModel().deleteEntryData(ENTRY_GCONTRACT);
        DynamicObjectCollection uses = QueryServiceHelper.query("gm_guaranteeuse", String.join(",", GCONTRACT_FIELDS),
                new QFilter[]{new QFilter("gsrcbillid", "=", getGsrcbillid())});
        for (DynamicObject use : uses) {
            int row = this.getModel().createNewEntryRow(ENTRY_GCONTRACT);
            for (String field : GCONTRACT_FIELDS) {
                this.getModel().setValue(field, use.get(field), row);
            }
        }
        this.getView().updateView(ENTRY_GCONTRACT);
    }

    /** The guarantee contracts offered are those of the bill's org. */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if ("gcontract".equals(evt.getProperty().getName())) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                        .add(new QFilter("org", "=", org.getPkValue()));
            }
        }
    }
}
