/*
 * Backs the letter-of-credit list page. It limits which bills are listed, trims the common filter
 * panel, and reacts to list operations before and after they run. beforeDoOperation checks the
 * selection and bill state, and may cancel an operation or replace it with navigation to receipts,
 * mother credits or child credits. afterDoOperation then opens follow-up pages (business
 * application, config dialog, arrival bill) or updates bills. The page cache links separate
 * events: a history flag read in beforeShowBill, a clickapply flag that cancels the next modify,
 * and the amount-confirmation flag for submit, whose Yes answer re-invokes submit with an option
 * that skips the check.
 */
package kd.tmc.lc.formplugin.lettercredit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.LetterBizTypeEnum;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;
import kd.tmc.lc.common.helper.LcParameterHelper;
import kd.tmc.lc.common.helper.LetterCreditHelper;
import kd.tmc.lc.common.property.LetterCreditProp;
import kd.tmc.lc.formplugin.base.AbstractBaseList;

public class LetterCreditList extends AbstractBaseList implements HyperLinkClickListener {
    /**
     * Callback id of the Yes/No confirm raised in verifyCreditAndSuretyAmt; confirmCallBack acts
     * only on this id, so other confirms on the page are left to the base class.
     */
    private static final String CONFIRM_LETTER_AMOUNT = "confirm_letter_amount";

    /**
     * Option variable, and page cache key, meaning the user already accepted the amount warning.
     * When a submit carries it, verifyCreditAndSuretyAmt returns at once, which keeps the confirm
     * from reopening on every resubmit.
     */
    private static final String AFTER_CREDIT_SURETY_AMT_CONFIRM = "after_credit_surety_amt_confirm";
    /**
     * Page cache key and option variable. If the cache holds a value under it when the amount
     * confirm is answered Yes, the resubmit option gets it too and the cache entry is removed.
     */
    public static final String AFTER_CONFIRM = "afterConfirm";
    public static final String OP_SUBMIT = "submit";
    /**
     * 查询信用证信息字段
     */
    private static final String LETTER_CREDIT_PROP = String.join(",",
            "billno",
            "creditstatus",
            "billstatus",
            "creditno",

            "currency",
            "org",
            "amount",
            "amountscaleupper",
            "repealdate",
            "notarramount",
            "creditlimit",
            "bebankstatus",
            "tradechannel",
            "suretymoney",
            "currency.name"
    );

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Attaching this class as hyperlink listener of billlistap is what routes clicks on link
        // fields such as creditapplyno into hyperLinkClick.
        BillList billList = getControl("billlistap");
        billList.addHyperClickListener(this);
    }


    /**
     * 过滤范围为：  初始化的已审核单据， 非初始化的所有单据
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // An initial bill is listed only once audited, while a non-initial bill shows in any
        // status; e.g. an initial bill still in save status is hidden. The combined condition is
        // appended to the filters the base class already set, not put in their place.
        QFilter qFilter = new QFilter("isinit","=", true);
        QFilter initFilter = qFilter.and("billstatus","=", BillStatusEnum.AUDIT.getValue());
        QFilter unionFilter = initFilter.or(new QFilter("isinit","=", false));
        e.getQFilters().add(unionFilter);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // Finds the applydate common filter column. When the page was opened with the custom
        // parameter isquerydefault set to no, its default value is cleared, so the list does not
        // open pre-filtered by application date.
        Optional<FilterColumn> bizDateFilterOp = filterColumnList.stream().filter((filterCol) -> {
            return StringUtils.equals(filterCol.getFieldName(), "applydate");
        }).findFirst();
        if (bizDateFilterOp.isPresent()) {
            String isQueryDefault = listShowParameter.getCustomParam("isquerydefault");
            if ("no".equals(isQueryDefault)) {
                bizDateFilterOp.get().setDefaultValue("");
            }
        }

        this.removeSpareFilter(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // Only successful operations get follow-up handling; a null result or a failed one leaves
        // the list as it is. The operate key selects the follow-up.
        if(operationResult != null && operationResult.isSuccess()) {
            AbstractOperate op = (AbstractOperate) args.getSource();
            String key = op.getOperateKey();
            // Shared by the single-bill cases, which all take the first successful id, so each
            // acts on one bill even if the operation succeeded for more.
            Long id;
            switch (key) {
                // The receipt-bill message is based only on the first successful id, even when
                // several bills were audited at once; the BOTP links of every one are removed.
                case "audit":
                    //审核成功后提示收证单生成结果
                    List<Object> idList  = operationResult.getSuccessPkIds();
                    // Loads beneficiary type, beneficiary and channel for the audited ids. When
                    // none come back, no BOTP links are removed and no notice is shown.
                    DynamicObjectCollection letterBill = QueryServiceHelper.query("lc_lettercredit",
                            "benefitertype,benefiter,tradechannel",
                            new QFilter[]{new QFilter("id","in",idList)});
                    if(EmptyUtil.isEmpty(letterBill)){
                        break;
                    }
                    idList.forEach(LetterCreditHelper::deleteBotpRation);
                    DynamicObject letterCredit = letterBill.get(0);
                    String benefitType = letterCredit.getString("benefitertype");
                    Long benefiterId = letterCredit.getLong("benefiter");
                    // Only the first loaded row decides the notice. It appears only when the
                    // beneficiary is an organization and checkRecCompCredit allows a receipt. The
                    // existSameCreditNo option, written by checkExistCreditNo before audit, picks
                    // the failure or success text and is read as false when it was never set.
                    boolean recSwitch = LetterCreditHelper.checkRecCompCredit(letterCredit, benefiterId);
                    if ("bos_org".equals(benefitType) && recSwitch) {
                        String exists = op.getOption().getVariableValue("existSameCreditNo", "false");
                        if (Boolean.parseBoolean(exists)) {
                            this.getView().showTipNotification(ResManager.loadKDString("已有相同信用证号的收证单据，自动生成失败。", "LetterCreditList_19", "tmc-lc-formplugin",
                                    new Object[0]));
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("已同时生成收证单据。", "LetterCreditList_0", "tmc-lc-formplugin",
                                    new Object[0]));
                        }

                    }
                    break;
                case "save":
                case OP_SUBMIT:
                    //暂存、提交成功后删除botp的单据关联关系
                    operationResult.getSuccessPkIds().forEach(LetterCreditHelper::deleteBotpRation);
                    break;
                case "pusharrival":
                    //下推成功后打开最新的到单单据
                    this.showArrivalForm(operationResult.getSuccessPkIds().get(0));
                    break;
                case "unaudit":
                    if (args.getOperationResult().isSuccess()){
                        // Runs after a successful unaudit on the current list selection, not on
                        // the success ids.
                        this.updateIsSuretyInfoFalse();
                    }
                    break;
                case "commitbe":
                case "recommitbe":
                    ((BillList)this.getControl("billlistap")).refreshData();
                    break;
                case "tblrepeal":
                    //撤证
                    id = (Long) operationResult.getSuccessPkIds().get(0);
                    // A boolean parameter of the credit's organization decides the path: true
                    // opens a new business application, false the modal config dialog.
                    // getLetterOrgId returns null when the credit row is not found.
                    boolean isApplyRepeal = LcParameterHelper.getAppBoolParameter(getLetterOrgId(id), LetterCreditProp.IS_APPLY_REPEAL);
                    this.showBizConfigPage(id,"repeal",isApplyRepeal);
                    break;
                case "tblcancelrepeal":
                    //取消撤证
                    id = (Long) operationResult.getSuccessPkIds().get(0);
                    // Cancelling a repeal sets the credit back to registered, re-occupies credit
                    // limit when one is linked, clears the repeal date, saves the bill and
                    // refreshes the list.
                    DynamicObject repealedCredit = this.loadLetterCredit(id);
                    repealedCredit.set("creditstatus", LetterCreditStatusEnum.DONE_REGISTER.getValue());
                    if (EmptyUtil.isNoEmpty(repealedCredit.getDynamicObject("creditlimit")) ) {
                        BigDecimal notArrAmount = repealedCredit.getBigDecimal("notarramount");
                        //重新占用未到单金额对应的授信额度
                        if (BigDecimal.ZERO.compareTo(notArrAmount) != 0) {
                            CreditLimitServiceHelper.cancelReturnCreditLimit(repealedCredit, repealedCredit, false, notArrAmount, (Long)repealedCredit.getPkValue());
                        }
                    }
                    repealedCredit.set("repealdate",null);
                    SaveServiceHelper.update(new DynamicObject[]{repealedCredit});
                    this.getView().showSuccessNotification(ResManager.loadKDString("取消撤证成功。", "LetterCreditList_18", "tmc-lc-formplugin",
                            new Object[0]));
                    BillList billList = this.getControl("billlistap");
                    billList.refreshData();
                    break;
                case "tblactivate":
                    //激活信用证
                    id = (Long) operationResult.getSuccessPkIds().get(0);
                    // Activation and credit change always go through the config dialog, never
                    // through an application.
                    this.showBizConfigPage(id,"activate",false);
                    break;

                case "tblclosecard":
                    // 关证
                    id = (Long) operationResult.getSuccessPkIds().get(0);
                    boolean isApplyClose = LcParameterHelper.getAppBoolParameter(getLetterOrgId(id), LetterCreditProp.IS_APPLY_CLOSE);
                    this.showBizConfigPage(id,"close", isApplyClose);
                    break;
                case "changecredit":
                    // 改证
                    id = (Long) operationResult.getSuccessPkIds().get(0);
                    // This case has no break and falls into default, which only breaks.
                    this.showBizConfigPage(id,"creditchange",false);
                default:break;
            }
        }
    }

    /**
     * Takes the selected ids, drops those already referenced as debt bills in fbd_suretybill, and
     * sets issurety to false on the rest. E.g. selection [1, 2, 3] with bill 2 referenced by a
     * surety bill updates only bills 1 and 3.
     */
    private void updateIsSuretyInfoFalse() {
        List<Long> selectedIdList = this.getSelectedIdList();
        selectedIdList.removeAll(this.getAlreadySuretyDebtId());
        this.saveIsSuretyInfo(false ,selectedIdList);
    }

    private void saveIsSuretyInfo(boolean isSurety,List<Long>idList) {
        // Loads only the issurety field for the ids and sets it on each loaded bill. Nothing is
        // saved when no bill loads.
        DynamicObject[] bills = TmcDataServiceHelper.load(this.getDataEntityName(),"issurety",
                new QFilter[]{new QFilter("id","in",idList)});
        Arrays.stream(bills).forEach(d -> d.set("issurety",isSurety));
        if (EmptyUtil.isNoEmpty(bills)){
            SaveServiceHelper.save(bills);
        }
    }

    private List<Long> getAlreadySuretyDebtId() {
        List<Long> selectedIdList = this.getSelectedIdList();
        // Matches surety bill entries whose debt bill id is in the selection and whose debt type
        // equals this list's entity name, and returns those debt ids. One bill referenced by
        // several entries appears several times, which removeAll handles.
        DynamicObjectCollection suretyBills = QueryServiceHelper.query("fbd_suretybill",
                String.join(".","entry","debtbillid"),
                new QFilter[]{new QFilter(String.join(".","entry","debtbillid"),"in",selectedIdList)
                        .and(String.join(".","entry","debttype"),"=",this.getDataEntityName())});
        return suretyBills.stream().map(d -> d.getLong(String.join(".","entry","debtbillid"))).collect(Collectors.toList());
    }

    private void showArrivalForm(Object pkId){
        // Finds bills generated from this credit through BOTP tracking and opens the lc_arrival
        // bill with the highest id, treated here as the latest, in edit mode on a new tab. When no
        // arrival bill is linked it returns without a message.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("lc_lettercredit", new Long[]{(Long) pkId});
        HashSet<Long> arrivalSet = targetBills.get("lc_arrival");
        if (arrivalSet == null || arrivalSet.isEmpty()) {
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(arrivalSet.stream().sorted(Comparator.reverseOrder()).findFirst().get());
        showParameter.setFormId("lc_arrival");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    private void showBizConfigPage(Long id,String operate,boolean apply) {
        // With apply true, a new lc_bizapply bill opens with biztype set to operate plus _card
        // (e.g. repeal_card or close_card) and the credit id. With apply false, lc_bizconfig opens
        // modally with id, operate and entity; its close callback confirm_back makes
        // closedCallBack refresh the list.
        if (apply) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(null);
            showParameter.setFormId("lc_bizapply");
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setCustomParam("biztype",operate+"_card");
            showParameter.setCustomParam("lettercredit",id);
            this.getView().showForm(showParameter);
        }else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("lc_bizconfig");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getCustomParams().put("id",id);
            showParameter.getCustomParams().put("operate",operate);
            showParameter.getCustomParams().put("entity","lc_lettercredit");
            showParameter.setCloseCallBack(new CloseCallBack(this, "confirm_back"));
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if (StringUtils.equals("confirm_back", actionId)) {
            // Only the config dialog registers this callback; an application opened on a new tab
            // causes no refresh.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        // Setting cancel stops the operation. The track keys are always cancelled and navigate
        // instead, so they never run as platform operations.
        switch (op.getOperateKey()) {
            case "history":
                if (!checkCanHistory()) {
                    args.setCancel(true);
                    return;
                }
                // beforeShowBill reads this flag when the bill form is about to open and turns the
                // open into a change application.
                this.getPageCache().put(LetterCreditProp.OP_HISTORY_KEY, "true");
                break;
            case "modify":
                // clickapply is set when hyperLinkClick opens an application bill. The next modify
                // is cancelled once and the flag cleared, so a later modify runs normally.
                if(this.getPageCache().getAll().containsKey("clickapply")){
                    args.setCancel(true);
                    this.getPageCache().remove("clickapply");
                }
                break;
            case "suretyconfigm":
                if(!this.checkCanSuretyConfirm()){
                    args.setCancel(true);
                }
                break;
            case "tblclosecard":
                //关证必须选择单据
                Long id = super.getSelectedId();
                if(EmptyUtil.isEmpty(id)){
                    args.setCancel(true);
                }
                break;
            case "trackreceipt":
                args.setCancel(true);
                //跳转收证单
                this.trackReceiptBill();
                break;
            case "trackmother":
                args.setCancel(true);
                //跳转母证
                this.trackMotherCredit();
                break;
            case "trackchild":
                args.setCancel(true);
                //跳转子证
                this.trackChildCredit();
                break;
            case "audit":
                // Cancels audit when nothing is selected or a selected bill does not load.
                // Otherwise the option records whether a receipt with the same credit number
                // exists, and afterDoOperation reads it after the audit.
                if (!this.checkExistCreditNo(op.getOption())) {
                    args.setCancel(true);
                }
                break;
            case OP_SUBMIT:
                // May cancel this submit to ask for confirmation; confirmCallBack starts submit
                // again after a Yes.
                verifyCreditAndSuretyAmt(args, op);
                break;
            case "tblactivate":
            case "tblrepeal":
            case "tblcancelrepeal":
            case "changecredit":
                //单选
                if (null == getSelectedId()) {
                    args.setCancel(true);
                }
                break;
            default:
                break;

        }

    }

    /**
     * 校验：授信占用金额+保证金额>开证金额，需交互提示。 限额管理的信用证才校验
     *
     * @param args
     * @param op
     */
    private void verifyCreditAndSuretyAmt(BeforeDoOperationEventArgs args, AbstractOperate op) {
        // A resubmit from confirmCallBack carries this variable, so the check is skipped.
        if (op.getOption().getVariables().containsKey(AFTER_CREDIT_SURETY_AMT_CONFIRM)) {
            return;
        }
        List<Long> selectedIdList = this.getSelectedIdList();
        // Only a single selection is checked; submits of several bills, or of none, pass without
        // the check.
        if (selectedIdList.size() != 1) {
            return;
        }
        Long bizId = selectedIdList.get(0);
        DynamicObject letterCredit = this.loadLetterCredit(bizId);
        // 不用限额管理的不校验
        if (EmptyUtil.isNoEmpty(letterCredit.getBigDecimal("amount")) && EmptyUtil.isNoEmpty(letterCredit.get("creditlimit"))
                && EmptyUtil.isNoEmpty(letterCredit.getBigDecimal("suretymoney"))) {
            // The check runs only when amount, creditlimit and suretymoney are all non-empty. The
            // credit use bill supplies bizcreditamount, the amount of credit limit occupied.
            DynamicObject creditUseBill = CreditLimitServiceHelper.getCreditUseBill(selectedIdList.get(0), this.getDataEntityName());
            // 授信占用金额
            BigDecimal creditAmount = creditUseBill.getBigDecimal("bizcreditamount");
            // E.g. surety 40000 plus occupied credit 70000 is 110000, which exceeds an amount of
            // 100000 from LetterCreditHelper.getAmount, so the confirm opens and this submit is
            // cancelled. A total equal to the amount passes.
            BigDecimal letterAmount = LetterCreditHelper.getAmount(letterCredit);
            if (letterCredit.getBigDecimal("suretymoney").add(creditAmount).compareTo(letterAmount) > 0) {
                this.getView().showConfirm(ResManager.loadKDString("授信占用金额 + 保证金金额已超出开证金额，是否继续？", "LetterCreditList_17", "tmc-lc-formplugin",
                        new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_LETTER_AMOUNT, this));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only Yes on the amount confirm continues; No leaves the submit cancelled.
        if (CONFIRM_LETTER_AMOUNT.equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            OperateOption option = OperateOption.create();
            // The variable makes verifyCreditAndSuretyAmt return at once on the resubmit; the same
            // key also goes into the page cache.
            option.setVariableValue(AFTER_CREDIT_SURETY_AMT_CONFIRM, "1");
            this.getPageCache().put(AFTER_CREDIT_SURETY_AMT_CONFIRM, "1");
            //判断是否在提交流程中点击提交
            if (EmptyUtil.isNoEmpty(this.getPageCache().get(AFTER_CONFIRM))){
                option.setVariableValue(AFTER_CONFIRM, "1");
                this.getPageCache().remove(AFTER_CONFIRM);
            }
            // Starts submit again with this option, so it passes through beforeDoOperation a
            // second time.
            this.getView().invokeOperation(OP_SUBMIT, option);
        }
    }


    /**
     * 审核操作前校验是否存在相同信用证号收证单据。
     *
     * @param option
     * @return
     */
    private boolean checkExistCreditNo(OperateOption option) {
        // Returns false, which cancels the audit, when nothing is selected or a selected id loads
        // as empty.
        List<Long> selectedIdList = super.getSelectedIdList();
        if (EmptyUtil.isEmpty(selectedIdList)) {
            return false;
        }
        DynamicObject[] letterCreditArr = loadLetterCredit(selectedIdList);
        List<String> creditNoList = new ArrayList<>(letterCreditArr.length);
        for (DynamicObject letterCredit : letterCreditArr) {
            if (EmptyUtil.isEmpty(letterCredit)) {
                return false;
            }
            creditNoList.add(letterCredit.getString("creditno"));
        }
        // Queries lc_receipt for any of the selected credit numbers and sets existSameCreditNo to
        // true when a receipt is found. A match on one credit sets it for the whole batch. With no
        // match the variable stays unset.
        DynamicObject[] receiptBillArr = TmcDataServiceHelper.load("lc_receipt",
                "id", new QFilter[]{new QFilter("creditno", "in", creditNoList)});
        for (DynamicObject receiptBill : receiptBillArr) {
            option.setVariableValue("existSameCreditNo", String.valueOf(!EmptyUtil.isEmpty(receiptBill)));
        }
        return true;
    }


    /**
     * 根据信用证号，跳转到收证单据
     */
    private void trackReceiptBill() {
        // Opens the receipts that share this credit's number: one receipt opens as a bill, several
        // as a filtered list. An empty credit number or no matching receipt shows the
        // no-related-data tip.
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return;
        }
        DynamicObject letterCreditBill = TmcDataServiceHelper.loadSingle(id, "lc_lettercredit", "creditno");
        if(EmptyUtil.isEmpty(letterCreditBill.getString("creditno"))){
            this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "LetterCreditList_13", "tmc-lc-formplugin",
                    new Object[0]));
            return;
        }
        QFilter creditQFilter = new QFilter("creditno","=",letterCreditBill.getString("creditno"));
        DynamicObjectCollection receiptBill = QueryServiceHelper.query("lc_receipt",
                "id", new QFilter[]{creditQFilter});
        if (EmptyUtil.isEmpty(receiptBill)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "LetterCreditList_13", "tmc-lc-formplugin",
                    new Object[0]));
            return;
        }
        this.showTrackView(receiptBill.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
    }


    /**
     * 跳转母证
     */
    private void trackMotherCredit() {
        Long id  = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return;
        }
        QFilter qFilter = new QFilter("id", "=", id);
        qFilter.and("billstatus","!=", BillStatusEnum.SAVE.getValue());
        // Returns one row per back-credit entry of the selected credit, with the mother credit id
        // and its org.
        DynamicObjectCollection letterCreditCollection = QueryServiceHelper.query("lc_lettercredit",
                "entry_backcredit.b_mothercredit,entry_backcredit.b_mothercredit.number,entry_backcredit.b_mothercredit.org",
                qFilter.toArray());
        if (EmptyUtil.isEmpty(letterCreditCollection) ) {
            this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "LetterCreditList_13", "tmc-lc-formplugin",
                    new Object[0]));
            return;
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        long userId = RequestContext.get().getCurrUserId();
        List<Long> backIdList = new ArrayList<>();
        // Entries without a mother credit are skipped. If the user lacks view permission on any
        // mother credit's org, the whole jump stops with a tip, not just that entry.
        for (DynamicObject letterCredit : letterCreditCollection) {
            Long backId = letterCredit.getLong("entry_backcredit.b_mothercredit");
            if (EmptyUtil.isEmpty(backId)) {
                continue;
            }
            long orgId = letterCredit.getLong("entry_backcredit.b_mothercredit.org");
            boolean hasPermission = TmcOrgDataHelper.hasPermission(appId, userId, orgId, "lc_receipt", "47150e89000000ac");
            if (!hasPermission) {
                this.getView().showTipNotification(ResManager.loadKDString("无母证主业务组织的查看权限。", "LetterCreditList_14", "tmc-lc-formplugin", new Object[0]));
                return;
            }
            backIdList.add(backId);
        }
        // Every entry was empty, so there is nothing to open.
        if (EmptyUtil.isEmpty(backIdList)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "LetterCreditList_13", "tmc-lc-formplugin",
                    new Object[0]));
            return;
        }
        this.showTrackView(backIdList);
    }


    /**
     * 跳转子证
     */
    private void trackChildCredit() {
        // Same flow as trackMotherCredit, but over the child credit fields, with permission
        // checked against lc_lettercredit, and the result opened through showTrackViewChild.
        Long id  = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return;
        }
        QFilter qFilter = new QFilter("id", "=", id);
        qFilter.and("billstatus","!=", BillStatusEnum.SAVE.getValue());
        DynamicObjectCollection letterCreditCollection = QueryServiceHelper.query("lc_lettercredit",
                "entry_backcredit.b_childcredit,entry_backcredit.b_childcredit.number,entry_backcredit.b_childcredit.org",
                qFilter.toArray());
        if (EmptyUtil.isEmpty(letterCreditCollection) ) {
            this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "LetterCreditList_13", "tmc-lc-formplugin",
                    new Object[0]));
            return;
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        long userId = RequestContext.get().getCurrUserId();
        List<Long> backIdList = new ArrayList<>();
        for (DynamicObject letterCredit : letterCreditCollection) {
            Long backId = letterCredit.getLong("entry_backcredit.b_childcredit");
            if (EmptyUtil.isEmpty(backId)) {
                continue;
            }
            long orgId = letterCredit.getLong("entry_backcredit.b_childcredit.org");
            boolean hasPermission = TmcOrgDataHelper.hasPermission(appId, userId, orgId, "lc_lettercredit", "47150e89000000ac");
            if (!hasPermission) {
                this.getView().showTipNotification(ResManager.loadKDString("无子证主业务组织的查看权限。", "LetterCreditList_15", "tmc-lc-formplugin", new Object[0]));
                return;
            }
            backIdList.add(backId);
        }
        if (EmptyUtil.isEmpty(backIdList)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "LetterCreditList_13", "tmc-lc-formplugin",
                    new Object[0]));
            return;
        }
        this.showTrackViewChild(backIdList);
    }



    /**
     * 跳转列表实现
     * @param pkIds
     */
    protected void showTrackView(List<Long> pkIds) {
        IFormView view = this.getView();
        // One id opens that lc_receipt bill read-only on a new tab. Any other count, including
        // zero, opens an lc_receipt list limited to the ids, with org isolation and both filter
        // panels turned off.
        if (pkIds.size() == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(pkIds.get(0));
            showParameter.setFormId("lc_receipt");
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(showParameter);
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setIsolationOrg(false);
            showParameter.setBillFormId("lc_receipt");
            showParameter.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("id","in",pkIds)));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            view.showForm(showParameter);
        }
    }

    /**
     * 子证跳转用
     * @param pkIds
     */
    protected void showTrackViewChild(List<Long> pkIds) {
        IFormView view = this.getView();
        // Same as showTrackView, but the form is lc_lettercredit, so child credits open as
        // credits.
        if (pkIds.size() == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(pkIds.get(0));
            showParameter.setFormId("lc_lettercredit");
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(showParameter);
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setIsolationOrg(false);
            showParameter.setBillFormId("lc_lettercredit");
            showParameter.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("id","in",pkIds)));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            view.showForm(showParameter);
        }
    }

    /**
     * 只有“已审核”且“已登记”或“改证中”状态的信用证才可存入保证金
     *
     * @return
     */
    private boolean checkCanSuretyConfirm() {
        // Depends on getNewSelectedId, which needs exactly one distinct id. Surety is allowed only
        // for an audited credit that is registered or changing; any other state shows a tip and
        // returns false.
        Long id = this.getNewSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return false;
        }
        DynamicObject letterCredit = loadLetterCredit(id);
        String billStatus = letterCredit.getString("billstatus");
        String creditStatus = letterCredit.getString("creditstatus");
        if (BillStatusEnum.AUDIT.getValue().equals(billStatus)
                && (LetterCreditStatusEnum.DONE_REGISTER.getValue().equals(creditStatus) || LetterCreditStatusEnum.CHANGE_ING.getValue().equals(creditStatus))) {
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("只有单据状态为已审核&信用证状态为已登记或改证中，才可存入保证金。", "LetterCreditList_11", "tmc-lc-formplugin", new Object[0]));
            return false;
        }
    }

    protected Long getNewSelectedId() {
        BillList billList = this.getControl("billlistap");
        // 列表当前选中行
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Rows are deduplicated by primary key, so several rows of one bill, such as entry rows,
        // still count as one selection. Two different ids give null, as does an empty selection.
        if (selectedRows.size() <= 0) {
            return null;
        }
        Set<Long> idSet = new HashSet<>(selectedRows.size());
        for (int i = 0; i < selectedRows.size(); i++) {
            idSet.add((Long) selectedRows.get(i).getPrimaryKeyValue());
        }
        //必须单选
        if (idSet.size() > 1) {
            return null;
        } else {
            //单选时返回选中行主键
            return (Long) selectedRows.get(0).getPrimaryKeyValue();
        }
    }


    /**
     * 只有“已审核”且“已登记”状态的信用证才可发起改证
     *
     * @return
     */
    protected boolean checkCanHistory() {

        // Needs an audited, registered credit. If the bank submission status is anything but TS
        // and the channel is online, the change is refused with its own tip. A credit on another
        // channel passes whatever its bank status.
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return false;
        }
        DynamicObject letterCredit = this.loadLetterCredit(id);
        String billStatus = letterCredit.getString("billstatus");
        String creditStatus = letterCredit.getString("creditstatus");
        if (BillStatusEnum.AUDIT.getValue().equals(billStatus) && LetterCreditStatusEnum.DONE_REGISTER.getValue().equals(creditStatus)) {
            if (!BeBillStatusEnum.TS.getValue().equals(letterCredit.getString("bebankstatus"))) {
                // 银企互联信用证
                if (TradeChannelEnum.ONLINE.getValue().equals(letterCredit.getString("tradechannel"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("交易渠道为银企互联时，只有“直联提交状态”为成功的才能改证。", "LetterCreditOnlineList_2", "tmc-lc-formplugin",
                            new Object[0]));
                    return false;
                }
            }
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("只有单据状态为已审核&信用证状态为已登记，才可发起改证。", "LetterCreditList_1", "tmc-lc-formplugin", new Object[0]));
            return false;
        }
    }

    /**
     * Loads only the LETTER_CREDIT_PROP fields for one id.
     */
    private DynamicObject loadLetterCredit(Long id) {
        return TmcDataServiceHelper.loadSingle(id, "lc_lettercredit", LETTER_CREDIT_PROP);
    }

    private DynamicObject[] loadLetterCredit(List<Long> ids) {
        return TmcDataServiceHelper.load("lc_lettercredit", LETTER_CREDIT_PROP, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * Runs before the list opens a bill form. When the history flag is set and an id is selected,
     * the form becomes a new lc_bizapply bill with biztype EDIT_CARD and the credit id, in place
     * of the credit itself.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        /**
         *  页面缓存中存在改证标识时，改为打开改证申请单
         */
        if (this.getPageCache().getAll().containsKey(LetterCreditProp.OP_HISTORY_KEY)) {
            // 从改证跳转过去修改信用证
            e.getParameter().setCustomParam(LetterCreditProp.OP_HISTORY_KEY,"true");
            // With no selected id, the early return skips the removal below, so the flag stays for
            // the next open.
            Long id = super.getSelectedId();
            if (EmptyUtil.isEmpty(id)) {
                return;
            }
            e.getParameter().setPkId(null);
            e.getParameter().setFormId("lc_bizapply");
            e.getParameter().setStatus(OperationStatus.ADDNEW);
            e.getParameter().setCustomParam("lettercredit", id);
            e.getParameter().setCustomParam("biztype", LetterBizTypeEnum.EDIT_CARD.getValue());
        }
        // Removed on every other open, so only the first open after a history operation is
        // redirected.
        this.getPageCache().remove(LetterCreditProp.OP_HISTORY_KEY);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent clickEvent) {
        String fieldName = clickEvent.getFieldName();
        if (StringUtils.equals(fieldName, "creditapplyno")){
            BillList billListAp = this.getControl("billlistap");
            Object pkID = billListAp.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            // Loads the current row's credit in full to read creditapplyno.
            DynamicObject letterCredit = TmcDataServiceHelper.loadSingle(pkID,"lc_lettercredit");
            String creditApplyNo = letterCredit.getString("creditapplyno");
            QFilter qFilter = new QFilter("billno","=",creditApplyNo);
            DynamicObject bizApply = TmcDataServiceHelper.loadSingle("lc_bizapply","id",qFilter.toArray());
            // The application bill is loaded by bill number equal to creditapplyno. Without one,
            // nothing opens.
            if (EmptyUtil.isEmpty(bizApply)) {
                return;
            }
            BillShowParameter parameter = new BillShowParameter();
            parameter.setPkId(bizApply.getPkValue());
            parameter.setFormId("lc_bizapply");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setBillStatus(BillOperationStatus.EDIT);
            this.getView().showForm(parameter);
            // beforeDoOperation reads this flag, cancels the next modify and clears it.
            this.getPageCache().put("clickapply","true");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // A click on buyerint is cancelled for the default handling and opens the buyer-interest
        // list instead.
        if (StringUtils.equals(args.getFieldName(), "buyerint")) {
            args.setCancel(true);
            this.showBuyerIntList();
        }
    }

    private Long getLetterOrgId(Long id) {
        // Returns the credit's org id, or null when no row matches the id.
        DynamicObjectCollection letterBill = QueryServiceHelper.query("lc_lettercredit","org",new QFilter[]{new QFilter("id","=",id)});
        return EmptyUtil.isNoEmpty(letterBill) ? letterBill.get(0).getLong("org"):null;
    }

    /**
     * A buyerint value of 0 shows a tip, but the lookup still runs. Arrival bills of this credit
     * flagged buyerint 1 supply buyerintid values, and an lc_buyerint list filtered to those ids
     * opens on a new tab with fromHyperLink set to yes. With no such arrivals nothing opens.
     */
    private void showBuyerIntList() {
        BillList billListAp = this.getControl("billlistap");
        Object pkID = billListAp.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        DynamicObject letterCredit = QueryServiceHelper.queryOne("lc_lettercredit", "buyerint", new QFilter[]{new QFilter("id", "=", pkID)});
        String buyerInt = letterCredit.getString("buyerint");
        if (StringUtils.equals(buyerInt, "0")) {
            this.getView().showTipNotification(ResManager.loadKDString("信用证下不存在买方付息单据，请检查。", "LetterCreditList_12", "tmc-lc-formplugin",
                    new Object[0]));
        }

        QFilter filter = new QFilter("lettercredit", "=", pkID).and("buyerint", "=", "1");
        DynamicObjectCollection arrivals = QueryServiceHelper.query("lc_arrival", "buyerintid", new QFilter[]{filter});
        if (EmptyUtil.isEmpty(arrivals)) {
            return;
        }
        List<Object> buyerIntIds = arrivals.stream().map(v -> v.get("buyerintid")).collect(Collectors.toList());
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setIsolationOrg(false);
        showParameter.setBillFormId("lc_buyerint");
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", buyerIntIds));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("fromHyperLink", "yes");
        this.getView().showForm(showParameter);
    }

    private void removeSpareFilter(FilterContainerInitArgs args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Common filter columns named bank.name, bizdate or bebankstatus are dropped from the
        // panel; every other column stays.
        List<String> removeFeilds = new ArrayList<>(4);
        removeFeilds.add("bank.name");
        removeFeilds.add("bizdate");
        removeFeilds.add("bebankstatus");
        commonFilterColumns.removeIf(v -> removeFeilds.contains(v.getFieldName()));
    }

    /**
     * Supplies the arrival and letter credit entity names to AbstractBaseList through its
     * overridden hooks.
     */
    @Override
    protected String getArrEntityName() {
        return "lc_arrival";
    }

    @Override
    protected String getLetEntityName() {
        return "lc_lettercredit";
    }
}
