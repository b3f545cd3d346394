package kd.tmc.lc.formplugin.financ;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class FinancConfigEdit extends AbstractTmcBillEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, so click receives this button and no other control.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // This must run at creation because verifyInput later reads the maxamount it stores.
        initDataInfo();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            Object financAmount = getModel().getValue("financamount");
            // A null, zero or negative amount stops the confirm here; the upper limit is
            // enforced per edit in verifyInput.
            if (financAmount == null || ((BigDecimal) financAmount).compareTo(BigDecimal.ZERO) <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("融资金额必须大于0。",
                    "FinancConfigEdit_1", "tmc-lc-formplugin"));
                return;
            }
            // The bill key, entity name and chosen amount go back to the parent.
            Map<String, Object> returnData = new HashMap<>(3);
            returnData.put("id", this.getModel().getValue("id"));
            returnData.put("entityname", this.getModel().getValue("entityname"));
            returnData.put("financamount", financAmount);
            // The map is handed back before the view closes, so the parent gets the data while
            // this form is still open.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * 初始化界面数据
     */
    private void initDataInfo() {
        // The caller must pass both "id" and "entityname" as custom parameters, because the load
        // below uses them as they are.
        Long pkId = this.getView().getFormShowParameter().getCustomParam("id");
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "id", pkId);
        String entityName = this.getView().getFormShowParameter().getCustomParam("entityname");
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "entityname", entityName);
        DynamicObject bill = TmcDataServiceHelper.loadSingle(pkId, entityName, "arrivalcurrency,todoamount,lockamount");
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "currency", bill.get("arrivalcurrency"));
        BigDecimal todoAmount = bill.getBigDecimal("todoamount");
        BigDecimal lockAmount = bill.getBigDecimal("lockamount");
        // 计算出剩余可用融资金额 = 可出款押汇金额 - 已锁定押汇金额
        BigDecimal calAmount = todoAmount.subtract(lockAmount);
        // financamount starts at the full 700 and stays editable, while maxamount keeps the 700 as
        // the fixed cap that verifyInput compares against.
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "financamount", calAmount);
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "maxamount", calAmount);
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "cashamount", calAmount);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        // 校验录入的数据
        verifyInput(key, value, e);
    }

    protected void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
        // Only a non-empty financamount is checked here; a cleared value passes and is caught by
        // the btnok check instead.
        if ("financamount".equals(key) && EmptyUtil.isNoEmpty(value)) {
            // Going through String.valueOf lets any numeric value the control posts be parsed the
            // same way.
            BigDecimal finAmount = new BigDecimal(String.valueOf(value));
            BigDecimal maxAmount = (BigDecimal) getModel().getValue("maxamount");
            // With a cap of 700, an entry of 800 is cancelled and 700 itself is accepted.
            if (finAmount.compareTo(maxAmount) > 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("融资金额不允许大于：%s。", "FinancConfigEdit_0", "tmc-lc-formplugin", maxAmount));
                e.setCancel(true);
            }
            // The field is redrawn in both cases, so after a cancel it shows the model's kept
            // value again.
            this.getView().updateView("financamount");
        }
    }
}
