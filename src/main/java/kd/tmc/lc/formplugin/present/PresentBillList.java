/*
 * Handles list operations on present bills (lc_present): it checks them before they run and reacts
 * after they succeed. beforeDoOperation reloads the selected bill, shows a tip and cancels the
 * operation when a business check fails. It also leaves flags for later steps. The "confirm" and
 * "copy" page-cache entries are turned into custom parameters by beforeShowBill when a bill form
 * opens. The "existSameCreditNo" option variable written during audit is read back in
 * afterDoOperation to pick a notification. Manual receipt confirmation opens a modal page whose
 * "confirm_back" close callback makes closedCallBack refresh the list.
 */
package kd.tmc.lc.formplugin.present;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.enums.PresentStatusEnum;
import kd.tmc.lc.common.helper.LcParameterHelper;
import kd.tmc.lc.formplugin.resource.LcFormResourceEnum;

/**
 * 交单列表插件
 */
public class PresentBillList extends AbstractTmcListPlugin {

    /**
     * 过滤面板初始化事件
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The base plugin sets up its filters first, so the override below replaces whatever
        // default it gave the arrival date column.
        super.filterContainerInit(args);

        // Only the presence of the isquerydefault key matters here; its value is never read.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilter.getFieldName();
            // 指定 isquerydefault 时清空交单日期的默认过滤值
            if (customParams.containsKey("isquerydefault") && "arrivaldate".equals(fieldName)) {
                commonFilter.setDefaultValue("");
                // The loop stops once the arrivaldate column is found, so no other column's
                // default is touched.
                break;
            }
        }
    }

    /**
     * Routes by operate key; setCancel(true) keeps the platform from executing the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "affirmbill":
                //交单确认
                if (!checkPresentConfirm()) {
                    args.setCancel(true);
                    return;
                }
                // The flag stays in the page cache until beforeShowBill copies it into the opened
                // form's parameters and removes it.
                this.getPageCache().put("confirm", "true");
                break;
            case "copy":
                this.getPageCache().put("copy", "true");
                break;
            case "pushrecbill":
                //关联生成收款单
                if (!checkCanPushRecBill()) {
                    args.setCancel(true);
                    return;
                }
                break;
            case "trackarrival":
                //跟踪到单单据
                args.setCancel(true);
                trackArrivalBill();
                break;
            case "audit":
                // Audit is cancelled only when the check returns false, meaning nothing is
                // selected or a bill cannot be loaded. Otherwise audit proceeds, and the operation
                // option carries the duplicate flag to afterDoOperation.
                if (!checkExistArrivalNo(op.getOption())) {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the arrivalno of every selected bill and checks whether an lc_arrival bill with the
     * same number exists. The results are ORed together. Example: with three bills selected where
     * only the second has a matching arrival bill, existsAny ends up true. Returning false on an
     * empty selection or on a bill that fails to load makes the caller cancel the audit.
     */
    private boolean checkExistArrivalNo(OperateOption option) {
        List<Long> selectedIdList = super.getSelectedIdList();
        if (EmptyUtil.isEmpty(selectedIdList)) {
            return false;
        }

        boolean existsAny = false;
        for (Long id : selectedIdList) {
            // 根据交单号 是否有重复的到单单据
            DynamicObject presentBill = TmcDataServiceHelper.loadSingle(id, "lc_present", "arrivalno");
            if(EmptyUtil.isEmpty(presentBill)){
                return false;
            }
            QFilter arrivalFilter = new QFilter("arrivalno", "=", presentBill.getString("arrivalno"));
            // One selected bill with an existing arrival bill is enough for afterDoOperation to
            // report the failure.
            existsAny |= TmcDataServiceHelper.exists("lc_arrival", arrivalFilter.toArray());
        }
        // Option variables hold strings, so the flag is stored as "true" or "false".
        // afterDoOperation parses it back and defaults to "false".
        option.setVariableValue("existSameCreditNo", String.valueOf(existsAny));
        return true;
    }

    /**
     * Works on the single selected bill and finds every arrival bill linked to the same letter of
     * credit. Nothing happens when no row is selected or the bill has no letter of credit.
     */
    private void trackArrivalBill() {
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return;
        }
        DynamicObject presentBill = TmcDataServiceHelper.loadSingle(id, "lc_present", "lettercredit");
        if (EmptyUtil.isEmpty(presentBill) || EmptyUtil.isEmpty(presentBill.getDynamicObject("lettercredit"))) {
            return;
        }
        // Arrival bills are matched through the letter of credit's number, not its id.
        QFilter creditQFilter = new QFilter("lettercredit.number", "=", presentBill.getDynamicObject("lettercredit").getString("number"));
        DynamicObjectCollection arrivalBills = QueryServiceHelper.query("lc_arrival", "id", new QFilter[]{creditQFilter});
        if (EmptyUtil.isEmpty(arrivalBills)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "PresentBillList_12", "tmc-lc-formplugin"));
            return;
        }

        // Only ids are queried, because showTrackView needs nothing else to open the bills.
        this.showTrackView(arrivalBills.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
    }

    /**
     * 显示跟踪信息
     *
     * @param pkIds
     */
    protected void showTrackView(List<Long> pkIds) {
        IFormView view = getView();
        // One arrival bill opens directly in view status in a new main tab. Several open as an
        // lc_arrival list limited to those ids.
        if (pkIds.size() == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(pkIds.get(0));
            showParameter.setFormId("lc_arrival");
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(showParameter);
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setIsolationOrg(false);
            showParameter.setBillFormId("lc_arrival");
            // The id filter is the only restriction on the list, so the list shows exactly the
            // tracked bills.
            showParameter.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("id", "in", pkIds)));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The filter panels are hidden because the rows are fixed by the id filter.
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            view.showForm(showParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Nothing after this point runs unless the operation returned a successful result.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }

        switch (operateKey) {
            case "unconfirm":
            case "unrecconfirm":
            case "unfinanc":
                //刷新列表数据
                BillList billList = this.getControl("billlistap");
                billList.refreshData();
                break;
            case "affirmbill":
                // After a successful confirmation the selected bill is opened for editing. The
                // cached "confirm" flag lets the opened form know it came from a confirmation.
                this.getView().invokeOperation("modify");
                break;
            case "tblrec":
                // Opens the manual receipt confirmation page for the selected bill. Closing it
                // triggers the confirm_back refresh.
                showPayConfigPage(super.getSelectedId());
                break;
            case "pushforfaiting":
                //福费廷申请
                Long selectedId = getSelectedId();
                if (EmptyUtil.isNoEmpty(selectedId)) {
                    // A second operation, pushtoforfaiting, runs only when a row is selected.
                    getView().invokeOperation("pushtoforfaiting");
                }
                break;
            case "audit":
                // Only the bills that actually passed audit are queried.
                List<Object> idList = operationResult.getSuccessPkIds();
                DynamicObjectCollection presentBillCol = QueryServiceHelper.query("lc_present", "benefiter,lettercredit.number", new QFilter[]{new QFilter("id", "in", idList)});
                if (EmptyUtil.isEmpty(presentBillCol)) {
                    return;
                }

                // The parameter lookup, the credit number and the notification all come from the
                // first audited bill, even when several bills were audited together.
                Long orgId = presentBillCol.get(0).getLong("benefiter");

                // The LC app parameter reccomppresent is read for the benefiter organisation. A
                // notification follows only when it is true and the bill has a credit number.
                boolean recCompPresent = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.LC.getId(), orgId, "reccomppresent");
                String creditNo = presentBillCol.get(0).getString("lettercredit.number");
                if(recCompPresent && EmptyUtil.isNoEmpty(creditNo)){
                    QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
                    qFilter.and(new QFilter("number", "=", creditNo));
                    // Only an audited letter of credit with that number is considered. The tip is
                    // shown only when its benefiter type is bos_org.
                    DynamicObject letterCreditDo = TmcDataServiceHelper.loadSingle("lc_lettercredit_f7", qFilter.toArray());

                    if (EmptyUtil.isNoEmpty(letterCreditDo) && "bos_org".equals(letterCreditDo.getString("benefitertype"))) {
                        // Reads the flag that checkExistArrivalNo stored on this operation's
                        // option before the audit ran.
                        String exists = ((AbstractOperate)args.getSource()).getOption().getVariableValue("existSameCreditNo", "false");
                        if (Boolean.parseBoolean(exists)) {
                            this.getView().showTipNotification(ResManager.loadKDString("已有相同编号的到单单据，自动生成失败。", "PresentBillList_3", "tmc-lc-formplugin"));
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("已同时生成到单单据。", "PresentBillList_2", "tmc-lc-formplugin"));
                        }
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Copies the pending page-cache flags into the bill form's custom parameters. Both keys are
     * removed whether or not they were present, so a later open from the list does not inherit a
     * stale flag.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        if (this.getPageCache().getAll().containsKey("confirm")) {
            e.getParameter().setCustomParam("confirm", "true");
        }
        this.getPageCache().remove("confirm");

        if (this.getPageCache().getAll().containsKey("copy")) {
            e.getParameter().setCustomParam("copy", "true");
        }
        this.getPageCache().remove("copy");

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // "confirm_back" is the callback id set in showPayConfigPage, so the list refreshes after
        // the receipt confirmation page closes.
        if (StringUtils.equals("confirm_back", actionId)) {
           this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 校验“交单确认”时的业务校验
     */
    private boolean checkPresentConfirm() {
        // A present bill can be confirmed only when it is audited, its arrival status is
        // PRESENT_REGISTER, and it was not created by initialisation. Each failure shows its own
        // tip and returns false so the operation is cancelled.
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return false;
        }
        DynamicObject presentBill = TmcDataServiceHelper.loadSingle(id, "lc_present", "arrivalstatus,billstatus,arrivalno,isinit");

        // Both conditions must hold. An audited bill in any other arrival status is rejected with
        // the same message.
        if (!BillStatusEnum.AUDIT.getValue().equals(presentBill.getString("billstatus"))
                || !PresentStatusEnum.PRESENT_REGISTER.getValue().equals(presentBill.getString("arrivalstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("只有单据状态为已审核&交单状态为交单已登记，才可发起交单确认。", "PresentBillList_0", "tmc-lc-formplugin"));
            return false;
        }
        if(presentBill.getBoolean("isinit")){
            this.getView().showTipNotification(ResManager.loadKDString("初始化生成的交单单据，不允许做交单确认。", "PresentBillList_1", "tmc-lc-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * “关联生成收款单”时的业务校验
     */
    private boolean checkCanPushRecBill() {
        // The checks run in a fixed order, so the first failing rule decides which tip is shown.
        // The rules are: audited and confirmed, not protested, not initial, amount left over, no
        // manual receipt confirmation, org parameter not set to confirm on present, and not
        // forfaited.
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return false;
        }
        DynamicObject presentBill = TmcDataServiceHelper.loadSingle(id, "lc_present", "arrivalstatus,billstatus,arrivalamount,todoamount,doneamount,lockamount,ispayconfig,arrivalway,org,isforfaiting,isinit");
        BigDecimal todoAmount = presentBill.getBigDecimal("todoamount");
        BigDecimal lockAmount = presentBill.getBigDecimal("lockamount");
        String arrivalWay = presentBill.getString("arrivalway");
        // 已审核&交单已确认
        if (!BillStatusEnum.AUDIT.getValue().equals(presentBill.getString("billstatus"))
                || !PresentStatusEnum.isConfirm(presentBill.getString("arrivalstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("已审核/已确认的交单，才能关联生成收款单。", "PresentBillList_4", "tmc-lc-formplugin"));
            return false;
        }
        if (ArrivalWayEnum.PROTEST.getValue().equals(arrivalWay)) {
            this.getView().showTipNotification(ResManager.loadKDString("对方处理方式非拒付的交单，才能关联生成收款单。", "PresentBillList_9", "tmc-lc-formplugin"));
            return false;
        }
        if(presentBill.getBoolean("isinit")){
            this.getView().showTipNotification(LcFormResourceEnum.PresentBillList_13.loadKDString());
            return false;
        }
        if (todoAmount.compareTo(lockAmount) <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("交单无未收款金额，不能关联生成收款单。", "PresentBillList_10", "tmc-lc-formplugin"));
            return false;
        }
        if (presentBill.getBoolean("ispayconfig")) {
            this.getView().showTipNotification(ResManager.loadKDString("手动收款确认过，不能关联生成收款单。", "PresentBillList_11", "tmc-lc-formplugin"));
            return false;
        }
        //交单收款选项
        String recMethod = LcParameterHelper.getAppStringParameter(presentBill.getDynamicObject("org").getLong("id"), "recmethod");
        // The recmethod parameter is read for the bill's org. When it equals the enable value,
        // receipts are handled by confirming the present bill itself, so pushing a receipt bill is
        // refused.
        if (BaseEnableEnum.ENABLE.getValue().equals(recMethod)) {
            this.getView().showTipNotification(ResManager.loadKDString("参数选择为“交单做收款确认”，不允许关联生成收款单。", "PresentBillList_6", "tmc-lc-formplugin"));
            return false;
        }
        //判断是否已经融资，如果融资不允许再生成收款单
        boolean isForfaiting = presentBill.getBoolean("isforfaiting");
        // A bill already linked to forfaiting has been financed and cannot also produce a receipt
        // bill.
        if (isForfaiting) {
            this.getView().showTipNotification(ResManager.loadKDString("已经关联了福费廷的交单，不允许关联生成收款单。", "PresentBillList_8", "tmc-lc-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 手动收款确认
     */
    private void showPayConfigPage(Long id) {
        // Opens lc_recconfig as a modal page and passes the bill id as the custom parameter "id".
        // The callback id "confirm_back" ties its closing to the refresh in closedCallBack.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("lc_recconfig");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("id", id);
        showParameter.setCloseCallBack(new CloseCallBack(this, "confirm_back"));
        this.getView().showForm(showParameter);
    }
}
