/*
 * Edit-form plugin for the receipt registration bill of a letter of credit. It switches mandatory
 * and visible fields according to the beneficiary type, the back-to-back flag and the business
 * contact. It also fills each back-to-back entry row with summary data through
 * LetterCreditHelper.initCreditInfo, using paid amounts summed from presentation bills (for a
 * mother credit) or arrival bills (for a child credit). When the form is opened with the history
 * custom parameter, beforeBindData keeps the real bill status in the page cache and shows the bill
 * as saved, and beforeDoOperation puts the real status back before each operation runs. The F7
 * filter and the hyperlink handler both work on the child-credit rows of the same entry.
 */
package kd.tmc.lc.formplugin.receipt;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.BackCreditTypeEnum;
import kd.tmc.lc.common.enums.PresentStatusEnum;
import kd.tmc.lc.common.helper.LetterCreditHelper;
import kd.tmc.lc.common.property.LetterCreditProp;
import kd.tmc.lc.common.property.ReceiptBillProp;

/**
 * 收单登记界面插件
 */
public class ReceiptBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Page-cache key that holds the real bill status while history mode shows the bill as saved.
     */
    private static final String TEMP_BILLSTATUS_KEY = "Temp_BillStatus";

    @Override
    public void registerListener(EventObject e) {
        // The F7 listener is added only if the form has the "b_childcredit" field, while the grid
        // listener below is added without such a check.
        BasedataEdit childCreditEdit = this.getControl("b_childcredit");
        if (childCreditEdit != null) {
            childCreditEdit.addBeforeF7SelectListener(this);
        }
        //背对背信用证分录
        EntryGrid backCreditGrid = this.getControl("entry_backcredit");
        backCreditGrid.addHyperClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);

        String propName = args.getProperty().getName();
        // The row index is taken from the first change in the set, and only the mother/child
        // branch below uses it.
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        switch (propName) {
            case "benefitertype":
                //收益人类型
                initBenefitType();
                setBenefiter();
                break;
            case "basenoticebank":
                //回单通知行
                DynamicObject baseNoticeBank = (DynamicObject) this.getModel().getValue("basenoticebank");
                if (EmptyUtil.isNoEmpty(baseNoticeBank)) {
                    TmcViewInputHelper.setValWithoutDataChanged(getModel(), "noticebank", baseNoticeBank.get("name"));
                }
                break;
            case "b_mothercredit":
            case "b_childcredit":
                //处理子证母证汇总信息切换
                DynamicObject motherCredit = (DynamicObject) this.getModel().getValue("b_mothercredit", rowIndex);
                DynamicObject childCredit = (DynamicObject) this.getModel().getValue("b_childcredit", rowIndex);
                // The map holds at most one entry, keyed by the chosen credit's primary key. It
                // stays empty when neither credit is set.
                Map<Object, BigDecimal> payAmountMap = new HashMap<>(1);
                // A mother credit takes precedence. Its paid amount is the sum of doneamount over
                // its presentation bills that are past the register status, so bills of 200 and
                // 300 give {motherId: 500}.
                if (EmptyUtil.isNoEmpty(motherCredit)) {
                    DynamicObjectCollection presentCollection = QueryServiceHelper.query("lc_present", "doneamount",
                            new QFilter[]{new QFilter("arrivalstatus", "!=", PresentStatusEnum.PRESENT_REGISTER.getValue()),
                                    new QFilter("lettercredit", "=", motherCredit.getPkValue())});
                    BigDecimal payAmountSum = Constants.ZERO;
                    for (DynamicObject presentBill : presentCollection) {
                        payAmountSum = payAmountSum.add(presentBill.getBigDecimal("doneamount"));
                    }
                    payAmountMap.put(motherCredit.getPkValue(), payAmountSum);
                } else if (EmptyUtil.isNoEmpty(childCredit)) {
                    DynamicObjectCollection arrivalCollection = QueryServiceHelper.query("lc_arrival", "doneamount",
                            new QFilter[]{new QFilter("arrivalstatus", "!=", ArrivalStatusEnum.ARRIVAL_REGISTER.getValue()),
                                    new QFilter("lettercredit", "=", childCredit.getPkValue())});
                    BigDecimal payAmountSum = Constants.ZERO;
                    for (DynamicObject arrivalBill : arrivalCollection) {
                        payAmountSum = payAmountSum.add(arrivalBill.getBigDecimal("doneamount"));
                    }
                    payAmountMap.put(childCredit.getPkValue(), payAmountSum);
                }
                LetterCreditHelper.initCreditInfo(this.getView(), this.getModel(), motherCredit, childCredit, payAmountMap, rowIndex);
                break;
            case "isbackcredit":
                setBackCreditTypeMustInput();
                break;
            default:
                break;

        }
    }

    /**
     * After import, a back-to-back record without an imported type gets the MOTHER_CREDIT type.
     */
    public void afterImportData(ImportDataEventArgs e) {
        // Unlike setBackCreditTypeMustInput, this sets the default through the plain setValue
        // rather than setValWithoutDataChanged.
        boolean isBackCredit = (boolean) this.getModel().getValue("isbackcredit");
        if (isBackCredit && EmptyUtil.isEmpty((String) this.getModel().getValue("backcredittype"))) {
            this.getModel().setValue("backcredittype", BackCreditTypeEnum.MOTHER_CREDIT.getValue());
        }
    }

    private void initBenefitType() {
        String benefitType = (String) this.getModel().getValue("benefitertype");
        // The "basenoticebank" field is mandatory only while the beneficiary type equals
        // "bos_org".
        TmcViewInputHelper.registerMustInput(getView(), "bos_org".equals(benefitType), "basenoticebank");

    }

    /**
     * Does the same work as the mother/child branch of propertyChanged, but for all rows at once,
     * with one query per credit kind instead of one per row.
     */
    private void initCreditInfo() {
        DynamicObjectCollection backCreditEntry = this.getModel().getEntryEntity("entry_backcredit");
        if (EmptyUtil.isEmpty(backCreditEntry)) {
            return;
        }
        Set<Object> motherIds = new HashSet<>(backCreditEntry.size());
        Set<Object> childIds = new HashSet<>(backCreditEntry.size());
        for (DynamicObject backCredit : backCreditEntry) {
            DynamicObject motherCredit = backCredit.getDynamicObject("b_mothercredit");
            DynamicObject childCredit = backCredit.getDynamicObject("b_childcredit");
            // A row with both credits set counts only under its mother credit, which matches the
            // precedence used in propertyChanged.
            if (EmptyUtil.isNoEmpty(motherCredit)) {
                motherIds.add(motherCredit.getPkValue());
            } else if (EmptyUtil.isNoEmpty(childCredit)) {
                childIds.add(childCredit.getPkValue());
            }
        }
        // Paid amounts from both queries go into one map keyed by the lettercredit id read as a
        // Long. For example, presentation bills of 100 and 50 on credit 11 give 11 → 150.
        Map<Object, BigDecimal> payAmountMap = new HashMap<>(backCreditEntry.size());
        DynamicObjectCollection presentCollection = QueryServiceHelper.query("lc_present", "lettercredit,doneamount",
                new QFilter[]{new QFilter("arrivalstatus", "!=", PresentStatusEnum.PRESENT_REGISTER.getValue()),
                        new QFilter("lettercredit", "in", motherIds)});
        for (DynamicObject presentBill : presentCollection) {
            // If an id has no entry yet, its sum starts at zero, so any number of bills per credit
            // adds up into one sum.
            BigDecimal payAmount = payAmountMap.get(presentBill.getLong("lettercredit"));
            if (payAmount == null) {
                payAmount = Constants.ZERO;
            }
            payAmountMap.put(presentBill.getLong("lettercredit"), payAmount.add(presentBill.getBigDecimal("doneamount")));
        }
        DynamicObjectCollection arrivalCollection = QueryServiceHelper.query("lc_arrival", "lettercredit,doneamount",
                new QFilter[]{new QFilter("arrivalstatus", "!=", ArrivalStatusEnum.ARRIVAL_REGISTER.getValue()),
                        new QFilter("lettercredit", "in", childIds)});
        for (DynamicObject arrivalBill : arrivalCollection) {
            BigDecimal payAmount = payAmountMap.get(arrivalBill.getLong("lettercredit"));
            if (payAmount == null) {
                payAmount = Constants.ZERO;
            }
            payAmountMap.put(arrivalBill.getLong("lettercredit"), payAmount.add(arrivalBill.getBigDecimal("doneamount")));
        }

        // Each row is passed the full map, and the helper looks up that row's own credit in it.
        for (int rowIndex = 0; rowIndex < backCreditEntry.size(); rowIndex++) {
            DynamicObject backCredit = backCreditEntry.get(rowIndex);
            DynamicObject motherCredit = backCredit.getDynamicObject("b_mothercredit");
            DynamicObject childCredit = backCredit.getDynamicObject("b_childcredit");
            LetterCreditHelper.initCreditInfo(this.getView(), this.getModel(),
                    motherCredit, childCredit, payAmountMap, rowIndex);
        }

    }

    private void setBenefiter() {
        String benefitType = (String) this.getModel().getValue("benefitertype");
        // For the "bos_org" beneficiary type, the beneficiary is set to the organisation of the
        // current request context. Other types leave it as it is.
        if ("bos_org".equals(benefitType)) {
            Long orgId = RequestContext.get().getOrgId();
            this.getModel().setValue("benefiter", orgId);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Long pkId = (Long) this.getModel().getValue("id");
        //是否有交单信息,判断详细信息可见
        QFilter preFilter = new QFilter("lettercredit", "=", pkId);
        preFilter.and("arrivalstatus", "!=", PresentStatusEnum.PRESENT_REGISTER.getValue());
        boolean hasPresentBill = TmcDataServiceHelper.exists("lc_present", preFilter.toArray());
        if (!hasPresentBill) {
            this.getView().setVisible(false, "detailinfo");
            this.getView().setVisible(false, "tabpresent");
        }

        // History mode: the real status is saved in the page cache before the model's status is
        // overwritten with SAVE. The cached value is what beforeDoOperation restores.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey(ReceiptBillProp.OP_HISTORY_KEY)) {
            this.getPageCache().put(TEMP_BILLSTATUS_KEY, this.getModel().getValue("billstatus").toString());
            this.getModel().setValue("billstatus", BillStatusEnum.SAVE.getValue());
            this.getView().setVisible(false, "bar_del", "bar_submit");
            this.getView().setEnable(false, "billno", "org", "creditno");
            this.getView().setVisible(true, "applyreason");
            TmcViewInputHelper.registerMustInput(this.getView(), true, "applyreason");
        }
        // These calls run on every bind, so the mandatory and visible states match the loaded data
        // before the form is shown.
        setBackCreditTypeMustInput();
        initBenefitType();
        initCreditInfo();
        initBizContactMustInput();
    }

    private void setBackCreditTypeMustInput() {
        boolean isBackCredit = (boolean) this.getModel().getValue("isbackcredit");
        // There are three cases. If the flag is on and the type is empty, MOTHER_CREDIT is filled
        // in. If the flag is off, the type is cleared. If the flag is on and a type is set, the
        // type is kept.
        if (isBackCredit && EmptyUtil.isEmpty((String) this.getModel().getValue("backcredittype"))) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "backcredittype", BackCreditTypeEnum.MOTHER_CREDIT.getValue());
        } else if (!isBackCredit) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "backcredittype", null);
        }
        TmcViewInputHelper.registerMustInput(getView(), isBackCredit, new String[]{"backcredittype"});
        // The "b_orgother" and "b_benefiterother" fields are visible only when the bill is not
        // back-to-back.
        TmcViewInputHelper.registerVisibleStatus(this.getView(), new String[]{"b_orgother", "b_benefiterother"}, !isBackCredit);
    }

    private void initBizContactMustInput() {
        DynamicObject bizContactor = (DynamicObject) this.getModel().getValue("bizcontactor");
        // The contact field is mandatory only when it already holds a value at bind time.
        TmcViewInputHelper.registerMustInput(getView(), EmptyUtil.isNoEmpty(bizContactor), new String[]{"bizcontactor"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // This runs for every operation in history mode. It marks the operation with the history
        // variable and puts the cached real status back in place of the SAVE shown on screen.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey(ReceiptBillProp.OP_HISTORY_KEY)) {
            op.getOption().setVariableValue(LetterCreditProp.OP_HISTORY_KEY, "true");
            String savedBillStatus = this.getPageCache().get(TEMP_BILLSTATUS_KEY);
            this.getModel().setValue("billstatus", savedBillStatus);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // The history check here uses LetterCreditProp.OP_HISTORY_KEY, while beforeBindData and
        // beforeDoOperation use ReceiptBillProp.OP_HISTORY_KEY. After a successful save, refresh
        // and audit are hidden; after a successful submit, audit is shown again.
        if ("save".equals(op.getOperateKey()) && this.getView().getFormShowParameter().getCustomParams().containsKey(LetterCreditProp.OP_HISTORY_KEY) && args.getOperationResult().isSuccess()) {
            this.getView().setVisible(false, "barrefresh", "bar_audit");
        } else if ("submit".equals(op.getOperateKey()) && this.getView().getFormShowParameter().getCustomParams().containsKey(LetterCreditProp.OP_HISTORY_KEY) && args.getOperationResult().isSuccess()) {
            this.getView().setVisible(true, "bar_audit");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        boolean isBackCredit = (boolean) this.getModel().getValue("isbackcredit");
        String backCreditType = (String) this.getModel().getValue("backcredittype");
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // The filter applies only when picking a child credit on a back-to-back bill of the
        // MOTHER_CREDIT type. Other F7 lookups pass through unchanged.
        if (StringUtils.equals(propertyName, "b_childcredit") && isBackCredit
                && StringUtils.equals(backCreditType, BackCreditTypeEnum.MOTHER_CREDIT.getValue())) {
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            QFilter qFilter = new QFilter("org", "=", org.getPkValue());
            //过滤已经被选过的
            DynamicObjectCollection backCreditEntry = this.getModel().getEntryEntity("entry_backcredit");
            // Bill numbers of child credits already chosen in any row are excluded. Rows A and B
            // give "billno not in [A, B]", and an empty entry gives an empty list.
            List<String> chosenChildNos = EmptyUtil.isEmpty(backCreditEntry) ? new ArrayList<>(16) : backCreditEntry.stream().filter(backCredit ->
                    EmptyUtil.isNoEmpty(backCredit.getDynamicObject("b_childcredit"))
            ).map(backCredit -> backCredit.getDynamicObject("b_childcredit").getString("billno")).collect(Collectors.toList());
            qFilter.and("billno", "not in", chosenChildNos);
            qFilters.add(qFilter);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIdx = evt.getRowIndex();
        String appId = this.getView().getFormShowParameter().getAppId();
        String fieldName = evt.getFieldName();
        // The value read is whichever field's link was clicked in that row, and that same object
        // is passed to the permission check and then opened.
        DynamicObject childCreditDo = (DynamicObject) this.getModel().getValue(fieldName, rowIdx);
        boolean hasPermission = LetterCreditHelper.hyperLink(appId, fieldName, childCreditDo);
        // Without permission, a tip is shown and no form is opened.
        if (!hasPermission) {
            this.getView().showTipNotification(ResManager.loadKDString("无子证主业务组织的查看权限。", "LetterCreditList_15", "tmc-lc-formplugin", new Object[0]));
            return;
        }
        BillShowParameter param = new BillShowParameter();
        param.setFormId("lc_lettercredit");
        param.setPkId(childCreditDo.getPkValue());
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The credit opens read-only in a new main tab.
        param.setBillStatus(BillOperationStatus.VIEW);
        this.getView().showForm(param);

    }
}
