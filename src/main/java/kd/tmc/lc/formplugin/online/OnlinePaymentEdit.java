/*
 * Handles the form for paying an arrival online. It gives AbstractOnlineCommitBeEdit the payment
 * operate key and parameter, plus the properties to load. Both payment account pickers are
 * narrowed to accounts of the arrival's organization at its arrival bank. On confirm, the
 * must-input fields, a six-digit transaction code and a matching total amount are checked in turn,
 * and the first failure cancels the operation.
 */
package kd.tmc.lc.formplugin.online;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

public class OnlinePaymentEdit extends AbstractOnlineCommitBeEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Both account fields share this plugin as their F7 listener, so beforeF7Select tells them
        // apart by property name.
        BasedataEdit payAcct = this.getControl("payaccno");
        payAcct.addBeforeF7SelectListener(this);
        BasedataEdit payAcct2 = this.getControl("payaccno2");
        payAcct2.addBeforeF7SelectListener(this);
    }

    /**
     * These fields are required before confirm. The second account and second amount are not among
     * them, so a payment from a single account passes.
     */
    private static final String[] mustInputArr = new String[]{"paynature", "ibpisref", "ibppaytype", "trancode",
            "payaccno", "payamt"};

    @Override
    protected String getSelectProps() {
        return "id,paynature,ibpisref,ibppaytype,trancode,payaccno,payamt,payaccno2,payamt2,arrivalcurrency";
    }

    @Override
    protected String getOperateKey() {
        return "payment";
    }

    @Override
    protected String getOperateParam() {
        return ArrivalWayEnum.PAYMENT.getValue();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base class handling runs first, then the confirm checks run on the same args.
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        switch (operateKey) {
            case "confirm":
                this.validateConfirm(args);
                break;
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        String field = event.getProperty().getName();
        // Filters added to this list apply to the picker that is about to open.
        List<QFilter> qFilters = ((ListShowParameter) event.getFormShowParameter()).
                getListFilterParameter().getQFilters();
        switch (field) {
            case "payaccno":
            case "payaccno2":
                DynamicObject arrivalBill = QueryServiceHelper.queryOne("lc_arrival",
                        "org,arrivalbank", new QFilter[]{new QFilter("id", "=",
                                this.getModel().getValue("id"))});
                // If the arrival bill cannot be found, the picker opens without the extra
                // restriction.
                if (EmptyUtil.isEmpty(arrivalBill)) {
                    return;
                }
                // Only accounts whose company is the arrival's org and whose bank is the arrival's
                // bank can be chosen, and this applies to both account fields alike.
                QFilter qFilter = new QFilter("company", "=", arrivalBill.getLong("org"));
                qFilter.and(new QFilter("bank", "=", arrivalBill.getLong("arrivalbank")));
                qFilters.add(qFilter);
                break;
            default:
                break;
        }
    }


    private void validateConfirm(BeforeDoOperationEventArgs args) {
        // When a required field is empty the confirm is cancelled, and the later checks are
        // skipped.
        if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), true, mustInputArr)) {
            args.setCancel(true);
            return;
        }
        String tranCode = (String) this.getModel().getValue("trancode");
        // 校验交易编码为数字且为6位数，若是非6位数，请修改
        if (!OnlineServiceHelper.isNumeric(tranCode) || 6 != tranCode.length()) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("交易编码必须为6位数字。",
                    "OnlinePaymentEdit_3", "tmc-lc-formplugin", new Object[0]));
            return;
        }
        // The arrival amount is read again from the stored bill, not from the form, and a bill
        // that no longer exists cancels the confirm.
        DynamicObject arrivalBill = QueryServiceHelper.queryOne("lc_arrival",
                "arrivalamount", new QFilter[]{new QFilter("id", "=", this.getModel().getValue("id"))});
        if (EmptyUtil.isEmpty(arrivalBill)) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("对应的到单处理单据已不存在，请检查！",
                    "OnlinePaymentEdit_1", "tmc-lc-formplugin", new Object[0]));
            return;
        }
        // A blank amount counts as zero. With payamt 600 and payamt2 empty, the sum 600 must equal
        // the arrival amount, and compareTo ignores scale, so 600.00 matches 600.
        BigDecimal amt1 = Optional.ofNullable((BigDecimal) this.getModel().getValue("payamt")).orElse(BigDecimal.ZERO);
        BigDecimal amt2 = Optional.ofNullable((BigDecimal) this.getModel().getValue("payamt2")).
                orElse(BigDecimal.ZERO);
        //支付金额与到单金额需相等
        if (amt1.add(amt2).compareTo(arrivalBill.getBigDecimal("arrivalamount")) != 0) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("支付金额与到单金额不符。",
                    "OnlinePaymentEdit_2", "tmc-lc-formplugin", new Object[0]));
        }
    }

}
