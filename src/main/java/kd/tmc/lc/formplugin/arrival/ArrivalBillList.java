/*
 * Runs the arrival-bill list. Before each list operation, it loads the selected arrival bill with
 * a fixed property set and runs gate checks. When a rule fails, the check shows a tip and cancels
 * the operation. After successful operations, it chains follow-ups such as refresh, modify,
 * pushpaybill, suretyrepay or opening the pay configuration page. The checks share one loader and
 * one base-status test. Several of them read the org's "paymethod" app parameter, which decides
 * between pay confirmation and surety repay or pushing pay bills. The confirm and copy flags
 * travel through the page cache from beforeDoOperation to beforeShowBill, which uses each flag
 * once.
 */
package kd.tmc.lc.formplugin.arrival;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.lc.business.validate.resource.LcBusResourceEnum;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.ArrivalTypeEnum;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;
import kd.tmc.lc.common.helper.LcParameterHelper;
import kd.tmc.lc.common.helper.LetterCreditHelper;
import kd.tmc.lc.formplugin.resource.LcFormResourceEnum;

/**
 * @description 到单单据列表插件
 */
public class ArrivalBillList extends AbstractTmcListPlugin {

    /**
     * Fields the check methods read from the loaded bill; keep this list in step when a check
     * starts reading a new field.
     */
    private static final String ARRIVAL_CHECK_PROPS = "arrivalstatus,billstatus,arrivaltype,org,arrivalcurrency,lettercredit,ispayconfig,"
            + "arrivalway,todoamount,lockamount,arrivalamount,arrivalno,isfinancapply,eassrcid,isinit,tradechannel";

    /**
     * Callback id that links the surety-repay confirm shown in afterDoOperation to its handling in
     * confirmCallBack.
     */
    private static final String CONFIRM_REPAY_CALLBACK = "confirm_repay_callback";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        //不查询默认值时清空到单日期的默认过滤条件
        Optional<FilterColumn> bizDateFilterOp = filterColumnList.stream().filter(filterCol -> StringUtils.equals(filterCol.getFieldName(), "arrivaldate")).findFirst();
        if(bizDateFilterOp.isPresent()){
            // Only the exact value "no" clears the default date; if the parameter is absent,
            // "no".equals(null) is false and the default filter stays.
            String isQueryDefault = formShowParameter.getCustomParam("isquerydefault");
            if("no".equals(isQueryDefault)){
                bizDateFilterOp.get().setDefaultValue("");
            }
        }
    }

    /**
     * Opens the lc_payconfig form modally for one bill; the "confirm_back" action makes
     * closedCallBack refresh the list when that form closes.
     */
    private void showPayConfigPage(Long id){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("lc_payconfig");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("id", id);
        showParameter.setCloseCallBack(new CloseCallBack(this, "confirm_back"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if (StringUtils.equals("confirm_back", actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "affirmbill":
                if (!this.checkArrivalConfirm()) {
                    args.setCancel(true);
                } else {
                    // Picked up by beforeShowBill when the modify operation, chained after a
                    // successful affirmbill, opens the bill form.
                    this.getPageCache().put("confirm","true");
                }
                break;
            case "copy":
                // Same page-cache handoff as "confirm": the next opened bill form receives the
                // custom param copy=true.
                this.getPageCache().put("copy","true");
                break;
            case "pushpaybill":
                if (!this.checkCanPushPayBill()) {
                    args.setCancel(true);
                }
                break;
            case "unpayconfirm":
                if (!this.checkCanUnPayConfirm()) {
                    args.setCancel(true);
                }
                break;
            case "suretyrepay":
                // This check returns a message rather than a boolean: an empty string allows the
                // operation, and any text is shown here as the tip before cancelling.
                String checkRes = checkCanSuretyRepay();
                if (EmptyUtil.isNoEmpty(checkRes)) {
                    this.getView().showTipNotification(checkRes);
                    args.setCancel(true);
                }
                break;
            case "associatgen":
                // With no selected row the operation is cancelled silently; bills on the online
                // trade channel are rejected with a tip.
                Long selectedId = this.getSelectedId();
                if (null == selectedId) {
                    args.setCancel(true);
                    return;
                }
                DynamicObject arrivalBill = loadArrival(selectedId);
                if (TradeChannelEnum.ONLINE.getValue().equals(arrivalBill.getString("tradechannel"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("银企直联的到单单据，不允许操作关联生成。", "ArrivalBillList_4", "tmc-lc-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (messageBoxClosedEvent.getCallBackId().equals(CONFIRM_REPAY_CALLBACK)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().invokeOperation("suretyrepay");
            } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
                this.getView().invokeOperation("pushpaybill");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        if (!operationResult.isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "unconfirm":
            case "unpayconfirm":
                this.getView().invokeOperation("refresh");
                break;
            case "buyerint":
                // 推送买方付息
                this.getView().invokeOperation("pushbuyerint");
                break;
            case "associatgen":
                Long selectedId = this.getSelectedId();
                if (null == selectedId) {
                    return;
                }
                // Surety repay is offered only when the bill has not been surety-repaid yet and
                // checkCanSuretyRepay returns no message; otherwise the flow goes straight to
                // pushing the pay bill.
                boolean offerSuretyRepay = !SuretyHelper.alreadySuretyRepay(selectedId, this.getDataEntityName()) && EmptyUtil.isEmpty(checkCanSuretyRepay());
                if (offerSuretyRepay) {
                    this.getView().showConfirm(String.format(LcFormResourceEnum.ArrivalBillListPlugin_14.loadKDString()),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_REPAY_CALLBACK, this));
                } else {
                    this.getView().invokeOperation("pushpaybill");
                }
                break;
            case "tblpay":
                //到单单据列表【到单确认付款】按钮
                Long id = super.getSelectedId();
                // The page opens only when a row is selected and every pay-confirm rule passes;
                // otherwise checkCanPayConfirm has already shown the reason.
                if (EmptyUtil.isNoEmpty(id) && this.checkCanPayConfirm(id)) {
                    showPayConfigPage(id);
                }
                break;
            case "affirmbill":
                // Opens the confirmed bill for editing, which triggers beforeShowBill with the
                // cached confirm flag.
                this.getView().invokeOperation("modify");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        if (this.getPageCache().getAll().containsKey("confirm")){
            e.getParameter().setCustomParam("confirm","true");
        }
        this.getPageCache().remove("confirm");
        if (this.getPageCache().getAll().containsKey("copy")){
            e.getParameter().setCustomParam("copy","true");
        }
        this.getPageCache().remove("copy");
    }

    @Override
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        String actionId = e.getCloseCallBack().getActionId();
        if (StringUtils.equals("buyerIntEdit", actionId)) {
            BillList billList = getControl("billlistap");
            billList.refreshData();
        }
    }

    /**
     * Returns true only for an audited bill in arrival-register status that is neither initialized
     * nor on the online channel; with no selection it returns false without a tip.
     */
    private boolean checkArrivalConfirm(){
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return false;
        }
        DynamicObject arrivalBill = loadArrival(id);
        if (BillStatusEnum.isAudit(arrivalBill.getString("billstatus"))
                && ArrivalStatusEnum.isArrivalRegister(arrivalBill.getString("arrivalstatus"))) {
            if (arrivalBill.getBoolean("isinit")) {
                this.getView().showTipNotification(ResManager.loadKDString("初始化生成的到单单据，不允许做到单确认。", "ArrivalBillList_1", "tmc-lc-formplugin", new Object[0]));
                return false;
            }
            if (TradeChannelEnum.ONLINE.getValue().equals(arrivalBill.getString("tradechannel"))) {
                this.getView().showTipNotification(ResManager.loadKDString("银企直联的到单单据，不允许手动确认。", "ArrivalBillList_3", "tmc-lc-formplugin", new Object[0]));
                return false;
            }
            return true;
        }
        // Covers every other combination of bill status and arrival status with one generic tip.
        this.getView().showTipNotification(LcFormResourceEnum.ArrivalBillListPlugin_0.loadKDString());
        return false;
    }

    /**
     * Returns "" when surety repay is allowed, and also when nothing is selected, so the caller
     * does not cancel in that case. The checks run in order: base status, pay method, amounts, the
     * financing, source-id, init and pay-config flags, credit type, then currency match against
     * enabled surety bills.
     */
    private String checkCanSuretyRepay() {
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return "";
        }
        DynamicObject arrivalBill = loadArrival(id);
        if (checkBaseStatus(arrivalBill)) {
            return LcFormResourceEnum.ArrivalBillListPlugin_7.loadKDString();
        }
        Long orgId = arrivalBill.getDynamicObject("org").getLong("id");
        String payMethod = LcParameterHelper.getAppStringParameter(orgId, "paymethod");
        // Surety repay requires paymethod to equal the DISABLE value; checkCanPayConfirm demands
        // the opposite, so a bill can pass at most one of the two.
        if (!BaseEnableEnum.DISABLE.getValue().equals(payMethod)) {
            return LcFormResourceEnum.ArrivalBillListPlugin_10.loadKDString();
        }
        // 校验金额状态
        BigDecimal todoAmount = arrivalBill.getBigDecimal("todoamount");
        BigDecimal lockAmount = arrivalBill.getBigDecimal("lockamount");
        if(lockAmount.compareTo(todoAmount)>=0){
            return LcFormResourceEnum.ArrivalBillListPlugin_20.loadKDString();
        }
        if (arrivalBill.getBoolean("isfinancapply")) {
            return LcFormResourceEnum.ArrivalBillListPlugin_19.loadKDString();
        }
        if (EmptyUtil.isNoEmpty(arrivalBill.getString("eassrcid"))) {
            return LcFormResourceEnum.ArrivalBillListPlugin_17.loadKDString();
        }
        if (arrivalBill.getBoolean("isinit")) {
            return LcFormResourceEnum.ArrivalBillListPlugin_18.loadKDString();
        }
        if (arrivalBill.getBoolean("ispayconfig")) {
            return LcFormResourceEnum.ArrivalBillListPlugin_21.loadKDString();
        }
        String arrivalType = arrivalBill.getString("arrivaltype");
        if (!ArrivalTypeEnum.CREDIT.getValue().equals(arrivalType)) {
            return LcFormResourceEnum.ArrivalBillListPlugin_11.loadKDString();
        }
        DynamicObject arrivalCurrency = arrivalBill.getDynamicObject("arrivalcurrency");
        // The currency comparison runs only when the bill has an arrival currency; without one, a
        // credit-type bill that passed the earlier checks is allowed.
        if (EmptyUtil.isNoEmpty(arrivalCurrency)) {
            DynamicObject letterCredit = arrivalBill.getDynamicObject("lettercredit");
            if (EmptyUtil.isEmpty(letterCredit)) {
                return LcFormResourceEnum.ArrivalBillListPlugin_12.loadKDString();
            }
            // Selects enabled surety bills whose entry debt bill id is this bill's letter of
            // credit, loading only their currency.
            QFilter idFilter = new QFilter("entry.debtbillid", "=", letterCredit.getPkValue());
            idFilter.and("enable", "=", true);
            DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill", "currency", new QFilter[] {idFilter});
            if (EmptyUtil.isEmpty(suretyBills)) {
                return LcFormResourceEnum.ArrivalBillListPlugin_15.loadKDString();
            }
            if (!isSameCurrency(suretyBills, arrivalCurrency)) {
                return LcFormResourceEnum.ArrivalBillListPlugin_13.loadKDString();
            }
        }
        return "";
    }

    /**
     * Loads one lc_arrival bill by id with ARRIVAL_CHECK_PROPS; each check calls it on its own, so
     * one user action can load the same bill several times.
     */
    private static DynamicObject loadArrival(Long id) {
        return TmcDataServiceHelper.loadSingle(id
                , "lc_arrival"
                , ARRIVAL_CHECK_PROPS);
    }

    /**
     * Returns true as soon as any surety bill has the arrival currency's id. For example, arrival
     * currency id 1 against surety currencies 2 and 1 matches on the second.
     */
    private boolean isSameCurrency(DynamicObject[] suretyBills, DynamicObject arrivalCurrency) {
        if (EmptyUtil.isEmpty(arrivalCurrency)) {
            return false;
        }
        for (DynamicObject suretyBill : suretyBills) {
            DynamicObject currency = suretyBill.getDynamicObject("currency");
            if (arrivalCurrency.getLong("id") == currency.getLong("id")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires, in order: a paymethod other than DISABLE, a bill that is not initialized, no pay
     * bill already pushed for this id and arrival number, an unlocked amount with passing base
     * status, a channel that is not online, and no prior surety repay. Each failure shows its own
     * tip.
     */
    private boolean checkCanPayConfirm(Long id) {
        DynamicObject arrivalBill = loadArrival(id);
        Long orgId = arrivalBill.getDynamicObject("org").getLong("id");
        String payMethod = LcParameterHelper.getAppStringParameter(orgId, "paymethod");
        if (BaseEnableEnum.DISABLE.getValue().equals(payMethod)) {
            this.getView().showTipNotification(LcFormResourceEnum.ArrivalBillListPlugin_4.loadKDString());
            return false;
        }
        if (arrivalBill.getBoolean("isinit")) {
            this.getView().showTipNotification(LcFormResourceEnum.ArrivalBillListPlugin_22.loadKDString());
            return false;
        }
        boolean isPushPay = LetterCreditHelper.checkPushPaybill(id, arrivalBill.getString("arrivalno"));
        if (isPushPay) {
            this.getView().showTipNotification(LcFormResourceEnum.ArrivalBillListPlugin_23.loadKDString());
            return false;
        }
        BigDecimal todoAmount = arrivalBill.getBigDecimal("todoamount");
        BigDecimal lockAmount = arrivalBill.getBigDecimal("lockamount");
        boolean hasUnlockedAmount = todoAmount.compareTo(lockAmount) > 0;
        if (!hasUnlockedAmount || this.checkBaseStatus(arrivalBill)) {
            this.getView().showTipNotification(LcFormResourceEnum.ArrivalBillListPlugin_1.loadKDString());
            return false;
        }
        if (TradeChannelEnum.ONLINE.getValue().equals(arrivalBill.getString("tradechannel"))) {
            this.getView().showTipNotification(ResManager.loadKDString("银企直联的到单单据，不允许手动确认。", "ArrivalBillList_3", "tmc-lc-formplugin", new Object[0]));
            return false;
        }
        boolean isSurety = SuretyHelper.alreadySuretyRepay(arrivalBill.getLong("id"), arrivalBill.getDataEntityType().getName());
        if (isSurety) {
            this.getView().showTipNotification(LcBusResourceEnum.PresentBillFinancValidator_7.loadKDString());
            return false;
        }
        return true;
    }

    /**
     * Shares the unlocked-amount and base-status rule with pay confirmation, then rejects bills
     * that carry a source id, are initialized or are already pay-configured. It also rejects when
     * the org's paymethod equals the ENABLE value.
     */
    private boolean checkCanPushPayBill() {
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return false;
        }
        DynamicObject arrivalBill = loadArrival(id);
        // 检查剩余金额与已用金额
        BigDecimal todoAmount = arrivalBill.getBigDecimal("todoamount");
        BigDecimal lockAmount = arrivalBill.getBigDecimal("lockamount");
        boolean hasUnlockedAmount = todoAmount.compareTo(lockAmount) > 0;
        if (!hasUnlockedAmount || this.checkBaseStatus(arrivalBill)) {
            this.getView().showTipNotification(LcFormResourceEnum.ArrivalBillListPlugin_2.loadKDString());
            return false;
        }
        if (EmptyUtil.isNoEmpty(arrivalBill.getString("eassrcid"))) {
            this.getView().showTipNotification(LcFormResourceEnum.ArrivalBillListPlugin_9.loadKDString());
            return false;
        }
        if (arrivalBill.getBoolean("isinit")) {
            this.getView().showTipNotification(LcFormResourceEnum.ArrivalBillListPlugin_16.loadKDString());
            return false;
        }
        if (arrivalBill.getBoolean("ispayconfig")) {
            this.getView().showTipNotification(LcFormResourceEnum.ArrivalBillListPlugin_3.loadKDString());
            return false;
        }
        Long orgId = arrivalBill.getDynamicObject("org").getLong("id");
        String payMethod = LcParameterHelper.getAppStringParameter(orgId, "paymethod");
        if (BaseEnableEnum.ENABLE.getValue().equals(payMethod)) {
            this.getView().showTipNotification(LcFormResourceEnum.ArrivalBillListPlugin_5.loadKDString());
            return false;
        }
        return true;
    }

    /**
     * Only credit-type bills are checked. A non-empty bill number returned for the letter of
     * credit blocks the operation and is inserted into the tip; other arrival types always pass.
     */
    private boolean checkCanUnPayConfirm() {
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return false;
        }
        DynamicObject arrivalBill = loadArrival(id);
        String arrivalType = arrivalBill.getString("arrivaltype");
        if (ArrivalTypeEnum.CREDIT.getValue().equals(arrivalType)) {
            DynamicObject letterCredit = arrivalBill.getDynamicObject("lettercredit");
            // 检查信用证关闭状态
            String creditBillNo = LetterCreditHelper.getIsCloseCreditStatus(letterCredit);
            if (EmptyUtil.isNoEmpty(creditBillNo)) {
                this.getView().showTipNotification(LcFormResourceEnum.ArrivalBillListPlugin_6.loadKDString(creditBillNo));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the bill fails the base rule: it is not audited, or not in arrival-confirm
     * status, or its arrival way is protest. Callers treat true as a rejection.
     */
    private boolean checkBaseStatus(DynamicObject arrivalBill) {
        return !BillStatusEnum.isAudit(arrivalBill.getString("billstatus"))
                || !ArrivalStatusEnum.isArrivalConfirm(arrivalBill.getString("arrivalstatus"))
                || (ArrivalWayEnum.PROTEST.getValue().equals(arrivalBill.getString("arrivalway")));
    }


}
