/*
 * Drives the letter-of-credit bill form: it registers listeners, sets field visibility and
 * mandatory rules when data is bound or a property changes, and fills back-credit rows with
 * payment totals summed from lc_present and lc_arrival records. A button on creditapplyno opens a
 * draw from open-card lc_bizapply applications. When that picker closes, the callback clears fee
 * and surety rows, draws the chosen application, copies its attachments and locks the header
 * fields. Before an audit runs, the plugin stores in the operation option whether an lc_receipt
 * with the same credit number exists, and after a successful audit it reads that flag back to
 * choose its notification. All handlers share state only through the bill model, the view, its
 * page cache and that option variable.
 */
package kd.tmc.lc.formplugin.lettercredit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillSourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FeeSourceEnum;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.BackCreditTypeEnum;
import kd.tmc.lc.common.enums.LetterBizTypeEnum;
import kd.tmc.lc.common.enums.PresentStatusEnum;
import kd.tmc.lc.common.helper.LetterCreditHelper;
import kd.tmc.lc.common.property.LetterCreditProp;
import kd.tmc.lc.formplugin.helper.DebtRelateSuretyHelper;

/**
 * 信用证
 */
public class LetterCreditEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Sends button clicks on creditapplyno to click, F7 opening on the two back-credit pickers to
     * beforeF7Select, and hyperlink clicks in entry_backcredit to hyperLinkClick; the three field
     * controls are null-checked before use.
     */
    @Override
    public void registerListener(EventObject e) {
        TextEdit creditApplyEdit = this.getControl("creditapplyno");
        if (creditApplyEdit != null) {
            creditApplyEdit.addButtonClickListener(this);
        }
        BasedataEdit motherCreditEdit = this.getControl("b_mothercredit");
        if (motherCreditEdit != null) {
            motherCreditEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit childCreditEdit = this.getControl("b_childcredit");
        if (childCreditEdit != null) {
            childCreditEdit.addBeforeF7SelectListener(this);
        }
        EntryGrid backCreditGrid = getControl("entry_backcredit");
        backCreditGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only new bills pass through here, so they always start with detailinfo hidden; for
        // loaded bills beforeBindData decides visibility from the arrival records.
        super.afterCreateNewData(e);
        // 初始化详细信息不可见
        this.getView().setVisible(false, new String[]{"detailinfo"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        String billStatus = (String) this.getModel().getValue("billstatus");
        String applyNo = (String) this.getModel().getValue("creditapplyno");
        // A saved bill whose application number is anything other than the empty string keeps org,
        // currency and beneficiary fields locked, the same lock that closedCallBack applies right
        // after drawing.
        if (BillStatusEnum.SAVE.getValue().equals(billStatus) && !"".equals(applyNo)) {
            setInfoEnable(false);
        }

        // 存在非登记状态的到单时显示详细信息
        Long pkId = (Long) this.getModel().getValue("id");
        // Looks for at least one lc_arrival linked to this bill whose status is past register; a
        // single match is enough to show detailinfo, and with none it stays hidden.
        QFilter arrFilter = new QFilter("lettercredit", "=", pkId);
        arrFilter.and("arrivalstatus", "!=", ArrivalStatusEnum.ARRIVAL_REGISTER.getValue());
        boolean hasProcessedArrival = TmcDataServiceHelper.exists("lc_arrival", arrFilter.toArray());
        this.getView().setVisible(hasProcessedArrival, new String[]{"detailinfo"});

        // 设置“单据类型=返证/抵押”勾选时，“返证/抵押类型”必录
        setBackCreditTypeMustInput();
        // 初始化受益人类型
        initBenefitType();

        // 取出转抵押对应的占用金额并显示到前端
        initCreditInfo();
        // 初始化保证金信息
        DebtRelateSuretyHelper.initSuretyColumn(getView(), getModel());
        // 串联保证金单
        DebtRelateSuretyHelper.fillSuretyEntry(getModel());
    }

    /**
     * Dispatches on the changed property name; rowIndex comes from the first change-set entry and
     * only matters to the entry fields b_mothercredit and b_childcredit.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // Read for every property, though only the back-credit cases use it.
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        switch (propName) {
            case "currency":
                DebtRelateSuretyHelper.initSuretyColumn(getView(), getModel());
                DebtRelateSuretyHelper.suretyMoneyChgEvt(getView(), getModel());
                break;
            case "credittype":
            case "bank":
            case "creditamount":
                clearCreditLimit();
                break;
            case "amountscaleupper":
            case "amount":
                // When the form was opened with the OP_HISTORY_KEY custom parameter, amount edits
                // keep the selected credit limit; otherwise the limit is cleared so it must be
                // picked again for the new amount.
                if (!getView().getFormShowParameter().getCustomParams().containsKey(LetterCreditProp.OP_HISTORY_KEY)) {
                    clearCreditLimit();
                }
                DebtRelateSuretyHelper.suretyMoneyChgEvt(getView(), getModel());
                break;
            case "creditapplyno":
                changeCreditApplyNo();
                break;
            case "benefitertype":
                // 受益人类型为组织时通知行必录
                initBenefitType();
                // 返证/抵押类型为母证时清空返证分录
                initBenefit();
                break;
            case "benefiter":
                // 返证/抵押类型为母证时清空返证分录
                initBenefit();
                break;
            case "basenoticebank":
                // Copies the name of the selected base notice bank into the noticebank text field
                // through setValWithoutDataChanged; clearing the bank leaves the text as it was.
                DynamicObject baseNoticeBank = (DynamicObject) this.getModel().getValue("basenoticebank");
                if (EmptyUtil.isNoEmpty(baseNoticeBank)) {
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "noticebank", baseNoticeBank.get("name"));
                }
                break;
            case "backcredittype":
                // The back-credit type decides which picker is filtered and by what in
                // beforeF7Select, so every existing row is dropped when the type changes.
                this.getModel().deleteEntryData("entry_backcredit");
                break;
            case "b_mothercredit":
            case "b_childcredit":
                // Both values are read from the edited row; if both are set, the mother credit
                // wins and the child is ignored.
                DynamicObject motherCredit = (DynamicObject) this.getModel().getValue("b_mothercredit", rowIndex);
                DynamicObject childCredit = (DynamicObject) this.getModel().getValue("b_childcredit", rowIndex);
                // 支付金额
                Map<Object, BigDecimal> payAmountMap = new HashMap<>(1);
                if (EmptyUtil.isNoEmpty(motherCredit)) { // 母证
                    // Mother credit: sums doneamount over its lc_present records not in register
                    // status, e.g. presents of 100 and 250 give 350 keyed by the mother's pk.
                    DynamicObjectCollection presentCollection = QueryServiceHelper.query("lc_present",
                            "doneamount",
                            new QFilter[]{new QFilter("arrivalstatus", "!=", PresentStatusEnum.PRESENT_REGISTER.getValue()),
                                    new QFilter("lettercredit", "=", motherCredit.getPkValue())});
                    BigDecimal payAmountSum = Constants.ZERO;
                    for (DynamicObject presentBill : presentCollection) {
                        payAmountSum = payAmountSum.add(presentBill.getBigDecimal("doneamount"));
                    }
                    payAmountMap.put(motherCredit.getPkValue(), payAmountSum);
                } else if (EmptyUtil.isNoEmpty(childCredit)) { // 子证
                    // Child credit: the same sum, taken over the child's lc_arrival records not in
                    // register status.
                    DynamicObjectCollection arrivalCollection = QueryServiceHelper.query("lc_arrival",
                            "doneamount",
                            new QFilter[]{new QFilter("arrivalstatus", "!=", ArrivalStatusEnum.ARRIVAL_REGISTER.getValue()),
                                    new QFilter("lettercredit", "=", childCredit.getPkValue())});
                    BigDecimal payAmountSum = Constants.ZERO;
                    for (DynamicObject arrivalBill : arrivalCollection) {
                        payAmountSum = payAmountSum.add(arrivalBill.getBigDecimal("doneamount"));
                    }
                    payAmountMap.put(childCredit.getPkValue(), payAmountSum);
                }
                // With neither credit chosen the map stays empty and the helper still receives the
                // row index.
                LetterCreditHelper.initCreditInfo(getView(), getModel(), motherCredit, childCredit, payAmountMap, rowIndex);
                break;
            case "isbackcredit":
                setBackCreditTypeMustInput();
                break;
            case "guarantee":
                DebtRelateSuretyHelper.initSuretyColumn(getView(), getModel());
                break;
            case "promisrate":
            case "suretycur":
                DebtRelateSuretyHelper.suretyMoneyChgEvt(getView(), getModel());
                break;
            case "suretymoney":
                DebtRelateSuretyHelper.actualCreditMoneyChgEvt(getView(), getModel(), (BigDecimal) args.getChangeSet()[0].getNewValue());
                break;
            default:
        }
    }

    /**
     * Keeps backcredittype consistent with the isbackcredit checkbox: checked with a blank type
     * defaults to child credit, unchecked clears it, and the field is mandatory only while
     * checked.
     */
    private void setBackCreditTypeMustInput() {
        // 单据类型=返证/抵押 返证/抵押类型必录
        boolean isBackCredit = (boolean) this.getModel().getValue("isbackcredit");
        if (isBackCredit && EmptyUtil.isEmpty((String) this.getModel().getValue("backcredittype"))) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "backcredittype", BackCreditTypeEnum.CHILD_CREDIT.getValue());
        } else if (!isBackCredit) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "backcredittype", null);
        }
        TmcViewInputHelper.registerMustInput(this.getView(), isBackCredit, new String[]{"backcredittype"});
        // 按是否返证/抵押切换返证分录中组织、受益人字段的显示
        TmcViewInputHelper.registerVisibleStatus(this.getView(), new String[]{"b_org", "b_benefiter"}, isBackCredit);
        TmcViewInputHelper.registerVisibleStatus(this.getView(), new String[]{"b_orgother", "b_benefiterother"}, !isBackCredit);
    }

    /**
     * Under the mother-credit type, child rows are filtered by the beneficiary's org in
     * beforeF7Select, so a change of beneficiary or beneficiary type discards all back-credit
     * rows.
     */
    private void initBenefit() {
        String backCreditType = (String) this.getModel().getValue("backcredittype");
        if (BackCreditTypeEnum.MOTHER_CREDIT.getValue().equals(backCreditType)) {
            this.getModel().deleteEntryData("entry_backcredit");
        }
    }

    /**
     * Batch form of the per-row calculation in propertyChanged: it gathers the mother and child
     * ids from all rows, runs one lc_present query and one lc_arrival query with "in" filters, and
     * accumulates doneamount per lettercredit. Each row is then passed to
     * LetterCreditHelper.initCreditInfo with the shared map.
     */
    private void initCreditInfo() {
        DynamicObjectCollection backCreditEntry = this.getModel().getEntryEntity("entry_backcredit");
        if (EmptyUtil.isEmpty(backCreditEntry)) {
            // Returns before any query when the entry is empty.
            return;
        }
        Set<Object> motherIds = new HashSet<>(backCreditEntry.size());
        Set<Object> childIds = new HashSet<>(backCreditEntry.size());
        for (DynamicObject backCredit : backCreditEntry) {
            DynamicObject motherCredit = backCredit.getDynamicObject("b_mothercredit");
            DynamicObject childCredit = backCredit.getDynamicObject("b_childcredit");
            // A row with both credits set counts only as a mother, matching the priority used in
            // propertyChanged.
            if (EmptyUtil.isNoEmpty(motherCredit)) {
                motherIds.add(motherCredit.getPkValue());
            } else if (EmptyUtil.isNoEmpty(childCredit)) {
                childIds.add(childCredit.getPkValue());
            }
        }
        Map<Object, BigDecimal> payAmountMap = new HashMap<>(backCreditEntry.size());
        DynamicObjectCollection presentCollection = QueryServiceHelper.query("lc_present",
                "lettercredit,doneamount",
                new QFilter[]{new QFilter("arrivalstatus", "!=", PresentStatusEnum.PRESENT_REGISTER.getValue()),
                        new QFilter("lettercredit", "in", motherIds)});
        for (DynamicObject presentBill : presentCollection) {
            // Missing keys start at zero, so two presents of 40 and 60 for credit 7 end as 7 ->
            // 100.
            BigDecimal payAmount = payAmountMap.get(presentBill.getLong("lettercredit"));
            if (payAmount == null) {
                payAmount = Constants.ZERO;
            }
            payAmountMap.put(presentBill.getLong("lettercredit"), payAmount.add(presentBill.getBigDecimal("doneamount")));
        }
        DynamicObjectCollection arrivalCollection = QueryServiceHelper.query("lc_arrival",
                "lettercredit,doneamount",
                new QFilter[]{new QFilter("arrivalstatus", "!=", ArrivalStatusEnum.ARRIVAL_REGISTER.getValue()),
                        new QFilter("lettercredit", "in", childIds)});
        for (DynamicObject arrivalBill : arrivalCollection) {
            // Arrival sums go into the same map as present sums, keyed by lettercredit.
            BigDecimal payAmount = payAmountMap.get(arrivalBill.getLong("lettercredit"));
            if (payAmount == null) {
                payAmount = Constants.ZERO;
            }
            payAmountMap.put(arrivalBill.getLong("lettercredit"), payAmount.add(arrivalBill.getBigDecimal("doneamount")));
        }
        // The loop index matches the model row index because it walks the same entry collection in
        // order.
        for (int rowIndex = 0; rowIndex < backCreditEntry.size(); rowIndex++) {
            DynamicObject backCredit = backCreditEntry.get(rowIndex);
            DynamicObject motherCredit = backCredit.getDynamicObject("b_mothercredit");
            DynamicObject childCredit = backCredit.getDynamicObject("b_childcredit");
            LetterCreditHelper.initCreditInfo(getView(), getModel(), motherCredit, childCredit, payAmountMap, rowIndex);
        }
    }

    private void initBenefitType() {
        String benefitType = (String) this.getModel().getValue("benefitertype");
        // Only the beneficiary type bos_org makes basenoticebank mandatory; any other value,
        // including null, makes it optional.
        if ("bos_org".equals(benefitType)) {
            // 受益人类型为组织“bos_org”时，通知行必录。
            TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"basenoticebank"});
        } else {
            TmcViewInputHelper.registerMustInput(this.getView(), false, new String[]{"basenoticebank"});
        }
    }

    private void clearCreditLimit() {
        DynamicObject creditLimit = (DynamicObject) this.getModel().getValue("creditlimit");
        // Writes null only when a credit limit is present, so an already empty field is left
        // alone.
        if (EmptyUtil.isNoEmpty(creditLimit)) {
            this.getModel().setValue("creditlimit", null);
        }
    }

    /**
     * Handles the button click on creditapplyno registered in registerListener; clicks from other
     * controls are ignored.
     */
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Control) {
            String key = ((Control) evt.getSource()).getKey();
            if ("creditapplyno".equals(key)) {
                drawLetterCreditApplyBill();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        switch (op.getOperateKey()) {
            case "trackreceipt":
                // The standard trackreceipt operation is cancelled, and the receipts are looked up
                // here by credit number.
                args.setCancel(true);
                trackReceiptBill(this.getModel().getValue("creditno"));
                break;
            case "audit":
                // 校验本次审核是否存在相同信用证号的收证单据(可能本次提交自动生成的收证单据)
                checkExistCreditNo(op.getOption());
                break;
            default:
        }
    }

    /**
     * 校验本次审核是否存在相同信用证号的收证单据(可能本次提交自动生成的收证单据)
     */
    private void checkExistCreditNo(OperateOption option) {
        String creditNo = (String) this.getModel().getValue("creditno");
        QFilter receiptFilter = new QFilter("creditno", "=", creditNo);
        boolean exists = TmcDataServiceHelper.exists("lc_receipt", receiptFilter.toArray());
        // Stored as the string "true" or "false"; afterDoOperation reads it back with "false" as
        // the default.
        option.setVariableValue("existSameCreditNo", String.valueOf(exists));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // Failed operations, or ones with no result, skip every post-processing step below.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "save":
            case "submit":
                // Save, submit and audit all pass the bill id to
                // LetterCreditHelper.deleteBotpRation after success.
                LetterCreditHelper.deleteBotpRation(getModel().getValue("id"));
                // 由付款单打开时刷新付款单
                String parentPageId = this.getView().getFormShowParameter().getParentPageId();
                IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
                // Only a parent that is a cas_paybill bill view is refreshed; sendFormAction
                // pushes that parent's refresh to the client.
                if (parentView instanceof BillView && "cas_paybill".equals(((BillView) parentView).getFormId())) {
                    parentView.invokeOperation("refresh");
                    this.getView().sendFormAction(parentView);
                }
                break;
            case "audit":
                LetterCreditHelper.deleteBotpRation(getModel().getValue("id"));
                String benefitType = (String) getModel().getValue("benefitertype");
                DynamicObject benefitDo = (DynamicObject) getModel().getValue("benefiter");
                // With no beneficiary, the method returns and shows no notification.
                if (EmptyUtil.isEmpty(benefitDo)) {
                    return;
                }
                boolean recSwitch = LetterCreditHelper.checkRecCompCredit(getModel(), benefitDo.getLong("id"));

                // A notification appears only for an org beneficiary when checkRecCompCredit is
                // true for that org; a stored flag of true gives the failure tip, otherwise the
                // generated tip.
                if ("bos_org".equals(benefitType) && recSwitch) {
                    // 判断本次审核是否存在相同信用证号的收证单据(可能本次提交自动生成的收证单据)
                    String exists = op.getOption().getVariableValue("existSameCreditNo", "false");
                    if (Boolean.parseBoolean(exists)) {
                        this.getView().showTipNotification(ResManager.loadKDString("已有相同信用证号的收证单据，自动生成失败。", "LetterCreditEdit_1"
                                , "tmc-lc-formplugin", new Object[0]));
                        break;
                    }
                    this.getView().showTipNotification(ResManager.loadKDString("已同时生成收证单据。", "LetterCreditEdit_3"
                            , "tmc-lc-formplugin", new Object[0]));
                }
                break;
            case "unaudit":
                // After unaudit, a bill still marked issurety that no surety bill entry references
                // is saved with issurety false.
                if ((boolean) this.getModel().getValue("issurety") && !existSurety()) {
                    saveIsSuretyInfo(false, getModel().getValue("id"));
                }
                break;
            default:
        }
    }

    private boolean existSurety() {
        // Matches fbd_suretybill entries whose debtbillid is this bill's id and whose debttype is
        // this form's entity name.
        return QueryServiceHelper.exists("fbd_suretybill",
                new QFilter[]{new QFilter(String.join("."
                        , "entry", "debtbillid"), "=", getModel().getValue("id"))
                        .and(String.join(".", "entry", "debttype"), "=", getModel().getDataEntityType().getName())});
    }

    private void saveIsSuretyInfo(boolean isSurety, Object id) {
        // Loads only the issurety field from the database and saves it directly, so the value in
        // the open form's model is not changed here.
        DynamicObject bill = TmcDataServiceHelper.loadSingle(
                getModel().getDataEntityType().getName(),
                "issurety",
                new QFilter[]{new QFilter("id", "=", id)});
        if (EmptyUtil.isNoEmpty(bill)) {
            bill.set("issurety", isSurety);
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }

    /**
     * 联查收证单据
     */
    private void trackReceiptBill(Object creditNo) {
        // A null or empty credit number gives the same no-data tip as a search that finds no
        // receipts.
        if (EmptyUtil.isEmpty(creditNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "LetterCreditEdit_4"
                    , "tmc-lc-formplugin", new Object[0]));
            return;
        }
        // 根据信用证号查询收证单据
        QFilter creditQFilter = new QFilter("creditno", "=", creditNo);
        DynamicObjectCollection receiptBill = QueryServiceHelper.query("lc_receipt",
                "id", new QFilter[]{creditQFilter});

        if (EmptyUtil.isEmpty(receiptBill)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "LetterCreditEdit_4"
                    , "tmc-lc-formplugin", new Object[0]));
            return;
        }
        showTrackView(receiptBill.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
    }

    /**
     * One id opens that lc_receipt in view mode in a new main tab; several ids open an lc_receipt
     * list limited to those ids, with org isolation off and both filter panels hidden. From
     * trackReceiptBill the list is never empty.
     */
    protected void showTrackView(List<Long> pkIds) {
        IFormView view = this.getView();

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
            showParameter.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("id", "in", pkIds)));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            view.showForm(showParameter);
        }
    }


    /**
     * 查询申请单
     */
    private void drawLetterCreditApplyBill() {
        // The action id "creditapplyno" is what closedCallBack matches to handle the picker's
        // result.
        CloseCallBack closeCallBack = new CloseCallBack(this, "creditapplyno");
        // 排除当前组织开证单据已引用的开证申请单
        Long currentOrgId = TmcOrgDataHelper.getCurrentOrgId();
        QFilter qFilter = new QFilter("org", "=", currentOrgId);

        // Collects the application numbers already used by letter-credit bills of the current org,
        // e.g. if bills reference A01 and A02, only open-card applications other than those two
        // are offered.
        DynamicObjectCollection letterCreditBills = QueryServiceHelper.query("lc_lettercredit", "creditapplyno",
                qFilter.toArray());
        // 已引用的开证申请单
        Set<String> usedApplyNos = new HashSet<>(letterCreditBills.size());
        for (DynamicObject letterCreditBill : letterCreditBills) {
            usedApplyNos.add(letterCreditBill.getString("creditapplyno"));
        }
        QFilter applyFilter = new QFilter("biztype", "=", LetterBizTypeEnum.OPEN_CARD.getValue());
        applyFilter.and("billno", "not in", usedApplyNos);
        // Opens the lc_bizapply draw picker for this form's entity with the filter built above and
        // the close callback.
        TmcBotpHelper.doBeforeDraw(this.getView(), "lc_bizapply", this.getModel().getDataEntityType().getName(), false, applyFilter, closeCallBack);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (StringUtils.equals("creditapplyno", e.getActionId())) {
            // Fee and surety rows are cleared before drawing so that rows from a previously drawn
            // application do not remain.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            if (EmptyUtil.isNoEmpty(rows)) {
                // 清除本次费用记录
                delCurrFeeDetail();
                // 清除本次引入的保证金
                delCurrSuretyDetail();

                TmcBotpHelper.doDraw(this.getView(), "lc_bizapply", this.getModel().getDataEntityType().getName(), rows);
                // Only the first selected application supplies attachments, even if several rows
                // were returned.
                Long selectId = (Long) rows.getPrimaryKeyValues()[0];
                // 抽单更新开证申请单存在的附件
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("lc_bizapply", selectId, "attachmentpanel");
                if (attachments.size() > 0) {
                    List<Map<String, Object>> attaList = TmcAttachmentHelper.copyAttachment(attachments, "lc_lettercredit");
                    Map<String, Object> attachementInfo = new HashMap<>(16);
                    attachementInfo.put("attachmentpanel", attaList);
                    IPageCache pageCache = this.getView().getPageCache();
                    // The copied attachment list is serialised as JSON into the page cache under
                    // "TampAttCache" plus the page id, and then the attachment panel is refreshed.
                    pageCache.put("TampAttCache" + this.getView().getPageId(), SerializationUtils.toJsonString(attachementInfo));
                    this.getView().updateView("attachmentpanel");
                }
            }

            // Runs whether or not rows were selected, so a bill that already has an application
            // number is locked again after the picker closes.
            String applyNo = (String) this.getModel().getValue("creditapplyno");
            if (EmptyUtil.isNoEmpty(applyNo)) {
                setInfoEnable(false);
            }

            // 重新赋值授信额度以触发联动
            Object creditLimit = this.getModel().getValue("creditlimit");
            if (EmptyUtil.isNoEmpty(creditLimit)) {
                // Setting null first turns the second assignment into a real value change, so the
                // creditlimit change handlers run even though the final value is the same as
                // before.
                this.getModel().setValue("creditlimit", null);
                this.getModel().setValue("creditlimit", creditLimit);
            }
        }

    }

    private void delCurrSuretyDetail() {
        getModel().deleteEntryData("entry_surety");
    }

    /**
     * Removes every fee detail row and every cfm_feebill whose entry source id is this bill's id
     * and whose fee source is LINKGEN; fee bills from other sources are kept.
     */
    private void delCurrFeeDetail() {
        // 清空费用明细并删除关联生成的费用单
        getModel().deleteEntryData("feedetail");
        QFilter feeLinkFilter = new QFilter("entry.srcbillid", "=", getModel().getValue("id"));
        feeLinkFilter.and(new QFilter("feesource", "=", FeeSourceEnum.LINKGEN.getValue()));
        DeleteServiceHelper.delete("cfm_feebill", new QFilter[] {feeLinkFilter});
    }

    private void setInfoEnable(boolean enable) {
        // These five fields come from the drawn application, so they are locked while an
        // application number is present.
        getView().setEnable(enable, new String[]{"org", "currency", "benefitertype", "benefiter", "benefiterother"});
    }

    private void changeCreditApplyNo() {
        String creditApplyNo = (String) this.getModel().getValue("creditapplyno");
        // Clearing the application number unlocks the fields and invokes refresh; a non-empty
        // number changes nothing here.
        if (EmptyUtil.isEmpty(creditApplyNo)) {
            setInfoEnable(true);
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Picker filters apply only while isbackcredit is checked and the type matches the field; in
     * every other case the F7 list opens with no filter added here.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String property = beforeF7SelectEvent.getProperty().getName();
        boolean isBackCredit = (boolean) this.getModel().getValue("isbackcredit");
        String backCreditType = (String) this.getModel().getValue("backcredittype");
        DynamicObjectCollection backCreditEntry = this.getModel().getEntryEntity("entry_backcredit");
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        if (StringUtils.equals(property, "b_mothercredit") && isBackCredit &&
                StringUtils.equals(backCreditType, BackCreditTypeEnum.CHILD_CREDIT.getValue())) {
            // 只能选择本组织的信用证，且排除分录中已选的母证
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            QFilter qFilter = new QFilter("org", "=", org.getPkValue());
            List<String> chosenMotherNos = EmptyUtil.isEmpty(backCreditEntry) ? new ArrayList<>(16) :
                    backCreditEntry
                            .stream()
                            .filter(row -> EmptyUtil.isNoEmpty(row.getDynamicObject("b_mothercredit")))
                            .map(row -> row.getDynamicObject("b_mothercredit").getString("billno"))
                            .collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(chosenMotherNos)) {
                qFilter.and("billno", "not in", chosenMotherNos);
            }
            qFilters.add(qFilter);
        } else if (StringUtils.equals(property, "b_childcredit") && isBackCredit &&
                StringUtils.equals(backCreditType, BackCreditTypeEnum.MOTHER_CREDIT.getValue())) {
            DynamicObject benefit = (DynamicObject) this.getModel().getValue("benefiter");
            // The child picker needs a beneficiary because its org filter uses the beneficiary's
            // pk; without one the F7 is cancelled with a tip.
            if (EmptyUtil.isEmpty(benefit)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择受益人。", "LetterCreditEdit_2"
                        , "tmc-lc-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter qFilter = new QFilter("org", "=", benefit.getPkValue());
            List<String> chosenChildNos = EmptyUtil.isEmpty(backCreditEntry) ? new ArrayList<>(16) :
                    backCreditEntry
                            .stream()
                            .filter(row -> EmptyUtil.isNoEmpty(row.getDynamicObject("b_childcredit")))
                            .map(row -> row.getDynamicObject("b_childcredit").getString("billno"))
                            .collect(Collectors.toList());
            // The "not in" clause is added only when some row already holds a child credit, so an
            // empty entry filters by org alone.
            if (EmptyUtil.isNoEmpty(chosenChildNos)) {
                qFilter.and("billno", "not in", chosenChildNos);
            }
            qFilters.add(qFilter);
        }


    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Reads the credit held in the clicked field of that row and checks permission through
        // LetterCreditHelper.hyperLink with the form's app id.
        int rowIdx = evt.getRowIndex();
        String appId = this.getView().getFormShowParameter().getAppId();
        String fieldName = evt.getFieldName();

        DynamicObject motherCreditDo = (DynamicObject) this.getModel().getValue(fieldName, rowIdx);
        boolean hasPermission = LetterCreditHelper.hyperLink(appId, fieldName, motherCreditDo);
        if (!hasPermission) {
            this.getView().showTipNotification(ResManager.loadKDString("无母证主业务组织的查看权限。", "LetterCreditList_14", "tmc-lc-formplugin", new Object[0]));
            return;
        }
        // With permission granted, opens lc_receipt in view mode in a new tab, using the pk of the
        // clicked credit.
        BillShowParameter param = new BillShowParameter();
        param.setFormId("lc_receipt");
        param.setPkId(motherCreditDo.getPkValue());
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setBillStatus(BillOperationStatus.VIEW);
        this.getView().showForm(param);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The dirty flag is captured before relateApplySurety may add a surety row, so a bill that
        // was unchanged on load is restored to unchanged.
        boolean isChanged = this.getModel().getDataChanged();
        // 关联申请单中的保证金
        relateApplySurety();
        // 关联保证金不改变单据的修改状态
        if (!isChanged) {
            this.getModel().setDataChanged(false);
        }
        // 管控单据分录与头字段
        controlBillEntry();
    }

    /**
     * 管控单据分录与头字段
     */
    private void controlBillEntry() {
        String formId = this.getView().getFormShowParameter().getFormId();
        // 只有开证单据才做控制
        if (!"lc_lettercredit".equals(formId)) {
            return;
        }
        // Bills whose source type is cas_paybill lock the org, bank, currency, amount and
        // beneficiary fields.
        if ("cas_paybill".equals(getModel().getValue("sourcebilltype"))) {
            this.getView().setEnable(false, new String[]{"org", "bank",
                    "currency", "amount",
                    "benefitertype", "benefiter", "benefiterother"});
        }
        int entryRowCount = getModel().getEntryRowCount("billentry");
        // billflex is shown only while billentry has at least one row.
        this.getView().setVisible((entryRowCount > 0), new String[]{"billflex"});
    }

    /**
     * 关联申请单中的保证金
     */
    private void relateApplySurety() {
        // Reads the number from the data entity directly; bills without an application number skip
        // the lookup.
        String applyNo = this.getModel().getDataEntity().getString("creditapplyno");
        if (EmptyUtil.isEmpty(applyNo)) {
            return;
        }
        // 查询申请单
        DynamicObject applyBill = BusinessDataServiceHelper.loadSingle("lc_bizapply",
                String.join(".", "entry_surety", "suretybill"),
                new QFilter[]{new QFilter("billno", "=", applyNo)});
        if (EmptyUtil.isEmpty(applyBill)) {
            return;
        }
        // 查询保证金
        DynamicObjectCollection sureties = applyBill.getDynamicObjectCollection("entry_surety");
        if (EmptyUtil.isEmpty(sureties)) {
            return;
        }
        int suretyRowCount = getModel().getEntryRowCount("entry_surety");
        // A default row is created only when EmptyUtil.isEmpty treats the surety row count as
        // empty; existing rows are never overwritten.
        if (EmptyUtil.isEmpty(suretyRowCount)) {
            // 用默认保证金赋值保证金
            int newEntryRow = getModel().createNewEntryRow("entry_surety");
            // 取出第一条
            DynamicObject suretyBill = sureties.get(0).getDynamicObject("suretybill");
            getModel().setValue("suretybill", suretyBill, newEntryRow);
            getModel().setValue("suretyfinorg", suretyBill.getDynamicObject("finorginfo"), newEntryRow);
            getModel().setValue("suretycurrency", suretyBill.getDynamicObject("currency"), newEntryRow);
            getModel().setValue("suretyamount", suretyBill.getBigDecimal("amount"), newEntryRow);
            getModel().setValue("suretyaccount", suretyBill.getDynamicObject("settleaccount"), newEntryRow);
            getModel().setValue("suretyintdate", suretyBill.getDate("intdate"), newEntryRow);
            getModel().setValue("suretyterm", suretyBill.getString("term"), newEntryRow);
            getModel().setValue("suretyexpiredate", suretyBill.getDate("expiredate"), newEntryRow);
            getModel().setValue("suretysource", BillSourceEnum.HAND.getValue(), newEntryRow);
        }
        // Locks the surety entry and its add and delete buttons whenever the application has
        // sureties, even when rows already existed.
        getView().setEnable(false, new String[]{"entry_surety", "bar_saddine", "bar_sdeleteline"});
    }
}
