/*
 * Drives the shared edit form for arrival and presentation bills (entities lc_arrival and
 * lc_present), keeping visibility, enablement and required-input rules in step with the arrival
 * type, forward flag, beneficiary type and linked letter of credit. Binding hooks set the first
 * layout, and propertyChanged routes each edit to the helper that recomputes dependent fields. A
 * "confirm" custom parameter opens a confirmation mode that shows the bill as saved, keeping the
 * real status in the page cache until the next operation restores it. Submit is gated by a
 * closed-credit check and a cumulative amount check whose overrun asks for a reason and
 * re-submits.
 */
package kd.tmc.lc.formplugin.base;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalTypeEnum;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.helper.BaseDataHelper;
import kd.tmc.lc.common.helper.LetterCreditHelper;

/**
 * @description 到单、提单通用表单插件
 */
public class ArrivalPresentBaseEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Page-cache key holding the real bill status while confirmation mode shows the bill as saved;
     * written in beforeBindData and read back in beforeDoOperation.
     */
    private static final String TEMP_BILLSTATUS_KEY = "Temp_BillStatus";

    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin as the F7 listener of the letter-credit field is what makes
        // beforeF7Select run, so the credit picker is limited to the selected org.
        BasedataEdit letterCredit = getControl("lettercredit");
        letterCredit.addBeforeF7SelectListener(this);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // New bills get the default bill type, and the contact phone is filled if a business
        // contact is already set by default.
        LetterCreditHelper.setDefaultBillType(this.getModel());
        initBizContactInfo();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        String billStatus = (String) this.getModel().getValue("billstatus");
        DynamicObject letterCredit = (DynamicObject) getModel().getValue("lettercredit");

        // A saved bill that already has a letter credit locks the credit-related info fields and
        // the credit itself, so the link cannot be changed after saving.
        if (BillStatusEnum.SAVE.getValue().equals(billStatus) && EmptyUtil.isNoEmpty(letterCredit)) {
            setInfoEnable(false);
            this.getView().setEnable(false, "lettercredit");
        }

        // 收转提-确认状态的界面设置
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("confirm")) {
            //临时修改单据状态为已保存,只为处理界面信息显示控制,界面不显示此状态
            getPageCache().put(TEMP_BILLSTATUS_KEY, this.getModel().getValue("billstatus").toString());
            // The status is overwritten only after the real value has been cached;
            // beforeDoOperation puts it back before any operation runs, so the temporary SAVE
            // value is never what gets processed.
            this.getModel().setValue("billstatus", BillStatusEnum.SAVE.getValue());

            this.getView().setVisible(true, "bar_confirm");

            this.getView().setVisible(false, "bar_save", "bar_del", "bar_submit", "bar_print");

            setInfoEnable(false);
            // Confirmation mode leaves only the processing fields editable; tradechannel is locked
            // only when this bill type defines that property.
            this.getView().setEnable(false, "billno", "recorddate", "arrivalno", "lettercredit", "invoiceno");

            IDataEntityProperty tradeChannelProp = getModel().getProperty("tradechannel");
            if (EmptyUtil.isNoEmpty(tradeChannelProp)) {
                this.getView().setEnable(false, "tradechannel");
            }
        }
    }

    /**
     * Locks arrivaltype unless the form was opened from a list of lc_arrival or lc_present bills;
     * a parent that is missing or is not a ListView also falls to the else branch and locks it.
     */
    private void initControlsStatus() {
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        IFormView parentView = getView().getViewNoPlugin(parentPageId);
        if (EmptyUtil.isNoEmpty(parentView) && EmptyUtil.isNoEmpty(parentView.getPageCache().get("isconfirming"))) {
            getView().setEnable(false, "arrivaltype");
            // The isconfirming flag is a one-time signal from the parent page, so it is cleared
            // once used and does not lock the next form opened from that list.
            parentView.getPageCache().put("isconfirming", null);
        }
        if (parentView instanceof ListView) {
            String parentFormId = ((ListView) parentView).getBillFormId();
            if (!"lc_arrival".equals(parentFormId) && !"lc_present".equals(parentFormId)) {
                getView().setEnable(false, "arrivaltype");
            }
        } else {
            getView().setEnable(false, "arrivaltype");
        }
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化受益人类型
        initBenefiterType();
        // 到单确认方式控制
        setArrivalWay();
        // 控制垫款到期天数是否必录
        setForwardDaysMustInput();

        // In copy mode the pending amount restarts at the full arrival amount and the processing
        // entries are dropped, since nothing has been handled on the new bill yet.
        if (getView().getFormShowParameter().getCustomParams().containsKey("copy")) {
            //复制单据时，默认待处理金额
            getModel().setValue("todoamount", getModel().getValue("arrivalamount"));
            //复制单据时，清空处理信息分录
            getModel().deleteEntryData("entrys");
        }

        // Runs after the copy reset and before arrivalTypeChanged, so the type-based layout is the
        // last to set field visibility and enablement.
        initControlsStatus();

        arrivalTypeChanged();
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // Each case recomputes only the fields that depend on the edited one; a beneficiary-type
        // change first resets the required flags and then clears both beneficiary fields.
        switch (propName) {
            case "bizcontactor":
                initBizContactInfo();
                break;
            case "benefiter":
                setBenefiterOther();
                break;
            case "benefitertype":
                initBenefiterType();
                delBenefiterF7();
                break;
            case "isforward":
                setArrivalWay();
                setForwardDaysMustInput();
                break;
            case "arrivalamount":
                calTodoAmount();
                break;
            case "arrivaltype":
                arrivalTypeChanged();
                break;
            case "endacceptdate":
                setDefaultEndpaydate();
                break;
            default: break;
        }
    }

    /**
     * DA and DP arrivals carry no letter credit: the credit fields are emptied, hidden and made
     * optional, and org, forward days and beneficiary fields are reopened. Other types show the
     * credit fields and make four of them required.
     */
    private void arrivalTypeChanged() {
        String arrivalType = (String) getModel().getValue("arrivaltype");
        if (ArrivalTypeEnum.DA.getValue().equals(arrivalType) || ArrivalTypeEnum.DP.getValue().equals(arrivalType)) {
            // 清空信息
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "lettercredit", null);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "currency", null);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "amount", null);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "credittype", null);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "isdiscrepancy", null);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "discrepancy", null);
            // 隐藏字段，关闭校验
            getView().setVisible(false, "lettercredit", "currency", "amount", "credittype", "isdiscrepancy", "discrepancy");
            TmcViewInputHelper.registerMustInput(getView(), false, "lettercredit", "currency", "amount", "credittype");
            getView().setEnable(true, "org", "forwarddays", "benefitertype", "benefiter", "benefiterother");
        } else {
            // 显示字段，开启校验
            getView().setVisible(true, "lettercredit", "currency", "amount", "credittype", "isdiscrepancy", "discrepancy");
            TmcViewInputHelper.registerMustInput(getView(), "lettercredit", "currency", "amount", "credittype");
        }
        boolean isEnable = true;
        boolean isVisible = true;
        // The forward flag follows the type: DA forces it true and greys it, DP forces it false
        // and hides it, and any other type greys it only when a letter credit is linked.
        if (ArrivalTypeEnum.DA.getValue().equals(arrivalType)) {
            // 必为远期，是否远期置灰
            getModel().setValue("isforward", Boolean.TRUE);
            isEnable = false;
        } else if (ArrivalTypeEnum.DP.getValue().equals(arrivalType)) {
            // 非远期，隐藏是否远期
            getModel().setValue("isforward", Boolean.FALSE);
            getView().setVisible(false, "isforward");
            isVisible = false;
        } else {
            if (EmptyUtil.isNoEmpty(getModel().getValue("lettercredit"))) {
                // 信用证不为空，是否远期置灰
                isEnable = false;
            }
        }
        getView().setEnable(isEnable, "isforward");
        getView().setVisible(isVisible, "isforward");
        // 按是否远期校正到单确认方式
        if ((Boolean) getModel().getValue("isforward") && ArrivalWayEnum.PAYMENT.getValue().equals(getModel().getValue("arrivalway"))) {
            getModel().setValue("arrivalway", ArrivalWayEnum.ACCEPT.getValue());
        }
        if (!(Boolean) getModel().getValue("isforward") && ArrivalWayEnum.ACCEPT.getValue().equals(getModel().getValue("arrivalway"))) {
            getModel().setValue("arrivalway", ArrivalWayEnum.PAYMENT.getValue());
        }
    }

    private void setForwardDaysMustInput() {
        // Forward days are required only for forward bills; clearing isforward drops the
        // requirement again.
        boolean isForward = (Boolean) getModel().getValue("isforward");
        TmcViewInputHelper.registerMustInput(getView(), isForward, "forwarddays");
    }

    private void initBenefiterType() {
        String benefitType = (String) getModel().getValue("benefitertype");

        // Exactly one of the two beneficiary fields is required: the free-text benefiterother for
        // type fbd_other, the benefiter reference for any other type, including an empty type.
        TmcViewInputHelper.registerMustInput(getView(), "fbd_other".equals(benefitType), "benefiterother");
        TmcViewInputHelper.registerMustInput(getView(), !"fbd_other".equals(benefitType), "benefiter");
    }
    
    // 切换受益人类型，清空受益人信息
    private void delBenefiterF7() {
        // Both fields are cleared because a value chosen under the old type no longer fits the new
        // one.
        this.getModel().setValue("benefiter", "");
        this.getModel().setValue("benefiterother", "");
    }
    
    // 设置受益人其他内容
    private void setBenefiterOther() {
        DynamicObject benefiter = (DynamicObject) getModel().getValue("benefiter");
        // Mirrors the chosen beneficiary's name into the free-text field, or clears that field
        // when the beneficiary is removed.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "benefiterother",
                EmptyUtil.isNoEmpty(benefiter) ? benefiter.getString("name") : null);
    }

    private void initBizContactInfo() {
        DynamicObject bizContactor = (DynamicObject) getModel().getValue("bizcontactor");
        // With no contact selected the phone field is left as it was, not cleared.
        if (EmptyUtil.isNoEmpty(bizContactor)) {
            DynamicObject userInfo = BaseDataHelper.getUserInfo((Long) bizContactor.getPkValue());
            String phone = userInfo.getString("phone");
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "bizcontactinfo", phone);
        }
    }

    /**
     * Rebuilds the arrival-way options as two items: ACCEPT plus PROTEST for forward bills,
     * PAYMENT plus PROTEST otherwise.
     */
    private void setArrivalWay() {
        List<ComboItem> items = new ArrayList<>(2);
        boolean isForward = (Boolean) getModel().getValue("isforward");
        if (isForward) {
            items.add(new ComboItem(new LocaleString(ArrivalWayEnum.ACCEPT.getName()), ArrivalWayEnum.ACCEPT.getValue()));
            // On a new bill the matching default is always applied; on an existing bill the value
            // changes only when it holds the option no longer offered, so a saved PROTEST is kept.
            if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue() ||
                    ArrivalWayEnum.PAYMENT.getValue().equals(this.getModel().getValue("arrivalway"))) { // 若选择了付款，改到承兑
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "arrivalway", ArrivalWayEnum.ACCEPT.getValue());
            }
        } else {
            items.add(new ComboItem(new LocaleString(ArrivalWayEnum.PAYMENT.getName()), ArrivalWayEnum.PAYMENT.getValue()));
            if(OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue() ||
                    ArrivalWayEnum.ACCEPT.getValue().equals(this.getModel().getValue("arrivalway"))){ // 若选择了承兑，改到付款
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "arrivalway", ArrivalWayEnum.PAYMENT.getValue());
            }
        }
        items.add(new ComboItem(new LocaleString(ArrivalWayEnum.PROTEST.getName()), ArrivalWayEnum.PROTEST.getValue()));
        ComboEdit arrivalWayEdit = getControl("arrivalway");
        arrivalWayEdit.setComboItems(items);
    }

    private void calTodoAmount() {
        BigDecimal arrivalAmount = (BigDecimal) this.getModel().getValue("arrivalamount");
        BigDecimal doneAmount = (BigDecimal) this.getModel().getValue("doneamount");
        this.getModel().setValue("todoamount", arrivalAmount.subtract(doneAmount));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // Restoring the cached status before the switch means every operation in confirmation mode
        // sees the real status, and the "confirm" option variable goes with the operation.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("confirm")) {
            op.getOption().setVariableValue("confirm", "true");

            // 还原用户打开界面的单据状态
            String savedBillStatus = getPageCache().get(TEMP_BILLSTATUS_KEY);
            this.getModel().setValue("billstatus", savedBillStatus);
        }

        String key = op.getOperateKey();
        switch (key) {
            case "save" :
                // 检查信用证状态
                checkCreditStatus(args);
                checkMustInput(args);
                break;
            case "submit":
                if (checkCreditStatus(args)) {
                    // 检查累计到单金额是否大于信用证金额
                    checkTotalArrAmount(args);
                }
                break;
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        OperationResult result = args.getOperationResult();
        // Nothing is refreshed after a failed or missing result, so the user keeps the unsaved
        // edits.
        if (result == null || !result.isSuccess()) {
            return;
        }
        if ("save".equals(op.getOperateKey()) &&
                getView().getFormShowParameter().getCustomParams().containsKey("confirm") && result.isSuccess()) {
            // After a successful confirmation save the print button returns and the form refreshes
            // to load the real stored state; a successful unconfirm also refreshes.
            this.getView().setVisible(true, "bar_print");

            this.getView().invokeOperation("refresh");
        } else if ("unconfirm".equals(op.getOperateKey()) && result.isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String property = evt.getProperty().getName();
        switch (property) {
            case "lettercredit":
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                ListFilterParameter filterParam = showParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParam.getQFilters();

                DynamicObject org = (DynamicObject) getModel().getValue("org");
                // Without an org the picker is cancelled and org is flagged as required, because
                // the credit list is filtered by org id.
                if (EmptyUtil.isEmpty(org)) {
                    evt.setCancel(true);
                    TmcViewInputHelper.checkMustInput(getView(), getModel(), true, "org");
                    break;
                }

                Long orgId = org.getLong("id");
                qFilters.add(new QFilter("org", "=", orgId));
                break;
        }
    }

    private void setInfoEnable(boolean enable) {
        // Locks or unlocks, as one group, the org, credit and beneficiary fields plus
        // arrivalcurrency.
        getView().setEnable(enable, "org", "currency", "amount", "credittype", "isforward", "forwarddays", "benefitertype", "benefiter", "benefiterother", "arrivalcurrency");
    }

    private boolean checkCreditStatus(BeforeDoOperationEventArgs args) {
        DynamicObject letterCredit = (DynamicObject) getModel().getValue("lettercredit");
        if (EmptyUtil.isNoEmpty(letterCredit)) {
            // The helper returns a bill number when the linked credit is closed; a non-empty
            // result blocks the operation with a notice worded for the current entity.
            String creditBillNo = LetterCreditHelper.getIsCloseCreditStatus(letterCredit);
            if (!"".equals(creditBillNo)) {
                String entityName = getModel().getDataEntityType().getName();
                if ("lc_arrival".equals(entityName))
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("上游开证处理:%s信用状态为“已闭卷”，不允许做此操作。", "ArrivalPresentBaseEdit_1", "tmc-lc-formplugin", new Object[0]), creditBillNo));
                if ("lc_present".equals(entityName))
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("上游收证处理:%s信用状态为“已闭卷”，不允许做此操作。", "ArrivalPresentBaseEdit_2", "tmc-lc-formplugin", new Object[0]), creditBillNo));
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }

    private void checkTotalArrAmount(BeforeDoOperationEventArgs args) {
        // The passSubmit flag is set only by the reason dialog's callbacks; when present the
        // amount check is skipped once and the flag removed, so a later submit is checked again.
        if (!getPageCache().getAll().containsKey("passSubmit")) {
            DynamicObject credit = (DynamicObject) this.getModel().getValue("lettercredit");
            if (EmptyUtil.isNoEmpty(credit)) {
                String entityName = this.getModel().getDataEntityType().getName();
                QFilter qFilter = new QFilter("lettercredit", "=", credit.getPkValue());
                Object id = this.getModel().getValue("id");
                if (EmptyUtil.isNoEmpty(id)) {
                    // The current bill is excluded by id so its stored amount is not counted
                    // twice; its amount on screen is added instead.
                    qFilter.and("id", "!=", id);
                }
                DynamicObjectCollection arrivalBills = QueryServiceHelper.query(entityName, "arrivalamount,doneamount", qFilter.toArray());

                BigDecimal arrivalAmount = (BigDecimal) this.getModel().getValue("arrivalamount");
                // Sums this bill's amount with every other bill on the same credit, e.g. 500 here
                // plus 300 and 400 stored gives 1200, which exceeds a credit amount of 1000 and
                // opens the reason form.
                arrivalAmount = arrivalBills.stream()
                        .map(s -> s.getBigDecimal("arrivalamount"))
                        .reduce(arrivalAmount, BigDecimal::add);

                String queryEntity = "lc_lettercredit";
                // Arrival bills link to lc_lettercredit and presentation bills to lc_receipt, so
                // the credit is loaded from the entity matching this form.
                if ("lc_present".equals(entityName)) {
                    queryEntity = "lc_receipt";
                }
                DynamicObject letterCredit = TmcDataServiceHelper.loadSingle(credit.getPkValue(), queryEntity);

                BigDecimal amt = LetterCreditHelper.getAmount(letterCredit);

                if (arrivalAmount.compareTo(amt) > 0) {
                    showArrivalReson();
                    args.setCancel(true);
                }
            }
        } else {
            getPageCache().remove("passSubmit");
        }
    }

    /**
     * 弹窗询问是否继续提单，输入到单、提单超支原因
     */
    private void showArrivalReson() {
        // Opens lc_arrivalreson modally with the current form id; closing it calls back with id
        // sumbitConfig, handled in closedCallBack.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("lc_arrivalreson");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.getCustomParams().put("formid", getView().getFormShowParameter().getFormId());
        param.setCloseCallBack(new CloseCallBack(this, "sumbitConfig"));
        getView().showForm(param);
    }

    // 收转提-确认时校验必录项
    private void checkMustInput(BeforeDoOperationEventArgs args) {
        // Applies only in confirmation mode, where the layout rules above were not applied; it
        // collects every missing field into one notice rather than stopping at the first.
        if (getView().getFormShowParameter().getCustomParams().containsKey("confirm")) {
            StringBuilder errorTip = new StringBuilder();
            if ((Boolean) getModel().getValue("isforward")) {
                validate(errorTip, "forwarddays");
            }
            if ("fbd_other".equals(getModel().getValue("benefitertype"))) {
                validate(errorTip, "benefiterother");
            }
            if (!"fbd_other".equals(getModel().getValue("benefitertype"))) {
                validate(errorTip, "benefiter");
            }
            validate(errorTip, "arrivalway");

            if (errorTip.length() > 0) {
                this.getView().showTipNotification(errorTip.toString(), 1500);
                args.setCancel(true);
            }
        }
    }

    private void validate(StringBuilder errorTip, String prop) {
        if (EmptyUtil.isEmpty(getModel().getValue(prop))) {
            // Appends one localized line per empty field, naming it by its display name, with a
            // newline so several lines stack in one notice.
            errorTip.append(ResManager.loadResFormat(ResManager.loadKDString("请按要求填写“%s”。", "ArrivalPresentBaseEdit_0", "tmc-lc-formplugin", new Object[0]), "ArrivalPresentBaseEdit_0", "tmc-lc-formplugin", new Object[]{this.getModel().getProperty(prop).getDisplayName()})).append('\n');
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // A Yes answer in a message box with the same callback id sets passSubmit and submits
        // again, so the amount check is skipped for that one submit.
        if (StringUtils.equals("sumbitConfig", evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            getPageCache().put("passSubmit", "true");
            this.getView().invokeOperation("submit");
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // 弹框未返回数据时不做处理，避免关闭弹框后仍提交
        if (event.getReturnData() == null) {
            return;
        }
        if ("sumbitConfig".equals(actionId)) {
            // The overrun reason arrives as a localized value; its current-locale, Simplified
            // Chinese, Traditional Chinese and English texts are passed as operation variables on
            // the re-submit.
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            OrmLocaleValue exceedReason = (OrmLocaleValue) returnData.get("exceedReason");
            OperateOption option = OperateOption.create();
            option.setVariableValue("exceedresonlc", exceedReason.getLocaleValue());
            option.setVariableValue("exceedreson", exceedReason.getLocaleValue_zh_CN());
            option.setVariableValue("exceedresontw", exceedReason.getLocaleValue_zh_TW());
            option.setVariableValue("exceedresonen", exceedReason.getLocaleValue_en());

            // passSubmit is set before invoking submit so checkTotalArrAmount skips the overrun
            // check it has just resolved.
            getPageCache().put("passSubmit", "true");
            this.getView().invokeOperation("submit", option);
        }
    }
    
    private void setDefaultEndpaydate() {
        boolean isForward = (Boolean) getModel().getValue("isforward");
        Date endAcceptDate = (Date) getModel().getValue("endacceptdate");
        Date endPayDate = (Date) getModel().getValue("endpaydate");
        // Fills the pay deadline only for forward bills with an acceptance deadline and an empty
        // pay deadline, so a value already entered is never replaced; forwarddays is passed as the
        // day count to DateUtils.getNextDay.
        if (isForward && EmptyUtil.isNoEmpty(endAcceptDate) && EmptyUtil.isEmpty(endPayDate)) {
            getModel().setValue("endpaydate", DateUtils.getNextDay(endAcceptDate, (int) getModel().getValue("forwarddays")));
        }
    }

}
