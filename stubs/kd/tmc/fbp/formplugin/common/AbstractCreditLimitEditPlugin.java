// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.formplugin.common;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * The credit limit a business bill takes up. A user's F7 on creditlimit opens the credit-limit service's
 * picker instead of a plain list, once checkCreditlimitParams passes: the picker gets the bill's org, finance
 * org, currency and amount (getBizPropertys names their fields), the credit type, the amount and ratio to take
 * up, and how to book it (pre-occupy, re-create on submit, source bill, the credit-use fields). The picker's
 * return (a CreditLimitF7ResBean as JSON) sets creditlimit.
 */
public abstract class AbstractCreditLimitEditPlugin extends AbstractTmcBillEdit implements BeforeF7SelectListener {
    public static final String CREDIT_LIMIT = "creditlimit";
    /** The credit-limit service's picker. */
    public static final String CREDIT_LIMIT_F7 = "cfm_creditlimitf7";

    /** The limit service's property names (org, finorg, currency, amount) to the bill's fields. */
    protected abstract Map<String, String> getBizPropertys();

    /** The credit limit type the bill's credit type books against, or null. */
    protected abstract Long getCreditTypeId();

    /** The share (percent) of the bill's amount that takes up credit. */
    protected abstract BigDecimal setCreditRatio();

    /** The amount the bill takes up credit for. */
    protected BigDecimal getAmount() {
        return (BigDecimal) getModel().getValue(getBizPropertys().get("amount"));
    }

    /** Whether the bill may pick a limit: every field getBizPropertys names is filled (a tip names the first empty one). */
    public boolean checkCreditlimitParams() {
        return TmcViewInputHelper.checkMustInput(getView(), getModel(), true, getBizPropertys().values().toArray(new String[0]));
    }

    /** Whether the credit taken up is booked again when the bill is submitted. */
    public boolean isSubmitReCreate() {
        return true;
    }

    /** Whether the credit is pre-occupied when the bill is saved. */
    public boolean isPreOccupy() {
        return false;
    }

    /** The bill the credit comes from (its use is handed over), or null. */
    protected Long getSourceBillId() {
        return null;
    }

    protected String getSourceType() {
        return null;
    }

    /** The credit-use record's fields of the amount and currency taken up. */
    protected String getCreditUseAmtField() {
        return "bizcreditamount";
    }

    protected String getCreditUseCurrencyField() {
        return "currency";
    }

    /** The entity the credit is booked for. */
    protected String getEntityName() {
        return getView().getEntityId();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit creditLimit = getControl(CREDIT_LIMIT);
        if (creditLimit != null) {
            creditLimit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (!CREDIT_LIMIT.equals(e.getProperty().getName())) {
            return;
        }
        e.setCancel(true);
        if (!checkCreditlimitParams()) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(CREDIT_LIMIT_F7);
        parameter.setCustomParam("entity", getEntityName());
        parameter.setCustomParam("billid", getModel().getValue("id"));
        for (Map.Entry<String, String> p : getBizPropertys().entrySet()) {
            Object value = getModel().getValue(p.getValue());
            parameter.setCustomParam(p.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        parameter.setCustomParam("credittype", getCreditTypeId());
        parameter.setCustomParam("bizamount", getAmount());
        parameter.setCustomParam("creditratio", setCreditRatio());
        parameter.setCustomParam("ispreoccupy", isPreOccupy());
        parameter.setCustomParam("issubmitrecreate", isSubmitReCreate());
        parameter.setCustomParam("sourcebillid", getSourceBillId());
        parameter.setCustomParam("sourcetype", getSourceType());
        parameter.setCustomParam("creditusefields", getCreditUseAmtField() + "," + getCreditUseCurrencyField());
        parameter.setCloseCallBack(new CloseCallBack(this, CREDIT_LIMIT));
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (CREDIT_LIMIT.equals(e.getActionId()) && e.getReturnData() instanceof String) {
            CreditLimitF7ResBean res = SerializationUtils.fromJsonString((String) e.getReturnData(), CreditLimitF7ResBean.class);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), CREDIT_LIMIT, res.getCreditLimitId());
        }
    }
}
