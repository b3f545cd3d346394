/*
 * Drives the edit form of a forfaiting bill by keeping its linked fields consistent as the user
 * edits. Choosing an arrival record copies a fixed set of fields from lc_present and locks them.
 * Term, start date and end date are kept in step, and the interest withheld up front, the net
 * amount and the cost rate are recomputed from them. The receiving account either comes from the
 * org's default or from a picked audited receipt bill, which then locks the account. F7 lists for
 * letter of credit and arrival record are limited to orgs the current user is authorised for.
 * After a successful save or submit, the copied fields are locked.
 */
package kd.tmc.lc.formplugin.forfaiting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.helper.BaseDataHelper;

public class ForfaitingBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // recbillno may be absent from the layout, hence the null check; lettercredit and
        // arrivalno are used without one.
        TextEdit recBillNo = this.getControl("recbillno");
        if (recBillNo != null) {
            // Clicking the field's button reaches click(), which opens the receipt bill list.
            recBillNo.addButtonClickListener(this);
        }
        BasedataEdit letterCredit = this.getControl("lettercredit");
        // Both F7 fields go through beforeF7Select to get the org filter.
        letterCredit.addBeforeF7SelectListener(this);
        BasedataEdit arrivalNo = this.getControl("arrivalno");
        arrivalNo.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置默认账户
        setDefaultBankAccount();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject arrivalNo = (DynamicObject) this.getModel().getValue("arrivalno");
        String billStatus = (String) getModel().getValue("billstatus");
        if (BillStatusEnum.SAVE.getValue().equals(billStatus) && EmptyUtil.isNoEmpty(arrivalNo)) {
            // 当单据状态为暂存并且已经维护到期托收信息后，禁录来单信息
            setInfoEnable(false);
            this.getView().setEnable(false, "arrivalno");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs on every bind: it rebuilds the arrivalway items, sets which payee field is
        // required, locks the account when a receipt number is present without clearing it, and
        // sets the earliest end date.
        setArrivalWay();
        initBenefiterType();
        setRecAccountEnable(false);
        setEndDateMin();
        // Values written while binding, such as the default arrivalway on a new bill, are not
        // treated as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // The value is read back from the model, so it is the new value after the change.
        Object propertyValue = getModel().getValue(propertyName);
        switch (propertyName) {
            // 联动值
            case "arrivalno":
                arrivalNoChgEvt();
                break;
            // 根据正向押汇或者逆向押汇，动态赋值到期托收方式
            case "isforward":
                setArrivalWay();
                break;
            // 到单币种变化时，赋值买断币种
            case "arrivalcurrency":
                // A cleared currency clears the buyout currency too.
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "buyoutcurrency", propertyValue == null ? null : ((DynamicObject) propertyValue).getPkValue());
                break;
            // 到单金额变化时，赋值买断金额
            case "arrivalamount":
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "buyoutamount", propertyValue);
                break;
            // 期限变动时，改变到期日
            case "term":
                termChgEvt();
                break;
            case "validdate":
                // The end date is recomputed before the interest, because
                // calWithHoldInterestAmount reads enddate.
                validDateChgEvt();
                calWithHoldInterestAmount();
                // 设置到期日期最小值，为生效日期加1天
                setEndDateMin();
                break;
            case "enddate":
                endDateChgEvt();
                calWithHoldInterestAmount();
                break;
            case "org":
                // 组织改变时，默认收款账户也需要重新设置
                setDefaultBankAccount();
                break;
            case "benefitertype":
                // 选择收款人类型，动态清空展示数据,收款人及是否关联交易赋值
                initBenefiterType();
                setIsRelatedTrd();
                break;
            case "benefiter":
                // 收款人名称赋值，与收款人名称一致
                setBenefiterOther();
                break;
            case "presendbank":
                // 发送行赋值，与承兑行一致
                setAcceptanceBank();
                break;
            // Withholding is recomputed before the net amount because calRecnetAmount reads
            // withholdinterestamount.
            case "buyoutamount":// 买断金额变化时，重新计算提前扣息及押汇金额
                calWithHoldInterestAmount();
                calRecnetAmount();
                break;
            case "interestdeferreddays":// 扣息递延天数重新计算
            case "rate":// 利率 重新计算
            case "ratedays":// 计息天数 重新计算
                calWithHoldInterestAmount();
                break;
            case "totalfeeamount":// 费用总额改变时，计算押汇金额
            case "withholdinterestamount":// 提前扣息金额改变时，计算押汇金额
                calRecnetAmount();
                break;
            case "recbillno":// 收款单号(用于判断是否切换)
                // Passing true clears the account when the receipt number has just been emptied.
                setRecAccountEnable(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Only a successful save or submit locks the fields; a failed one leaves them editable.
        if (("save".equals(operateKey) || "submit".equals(operateKey)) && operationResult.isSuccess()) {
            setInfoEnable(false);
            if (EmptyUtil.isNoEmpty(this.getModel().getValue("arrivalno"))) {
                this.getView().setEnable(false, "arrivalno");
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String property = evt.getProperty().getName();
        if ("lettercredit".equals(property) || "arrivalno".equals(property)) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // 1、取到代码中已添加的过滤条件
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // The org filter is appended to the list's existing filters, so those still apply.
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // 2、添加新的过滤条件
            String appId = getView().getFormShowParameter().getAppId();
            // 当前登录用户ID
            Long currUserId = RequestContext.get().getCurrUserId();
            // 表单标识
            String formId = "lc_forfaiting";
            // 权限项标识
            String permItemId = "47150e89000000ac";
            // 通过控制策略获取授权的组织
            List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(currUserId, appId, formId, permItemId);
            // Only records whose org is among the authorised org ids can be picked.
            qFilters.add(new QFilter("org", "in", orgIdList));
        }
    }

    /**
     * 来单信息带到押汇单
     */
    private void arrivalNoChgEvt() {
        // Uses setValue rather than the no-event helpers, so each copied field goes through the
        // usual handling.
        DynamicObject arrivalF7 = (DynamicObject) this.getModel().getValue("arrivalno");
        if (EmptyUtil.isNoEmpty(arrivalF7)) {
            DynamicObject present = TmcDataServiceHelper.loadSingle(arrivalF7.getLong("id"), "lc_present");
            DataEntityPropertyCollection presentProps = present.getDataEntityType().getProperties();
            DataEntityPropertyCollection billProps = this.getModel().getDataEntityType().getProperties();
            for (IDataEntityProperty prop : presentProps) {
                // A property is copied only if it is both in copyPropertys and present on this
                // bill; isforward is in the list and in turn drives the arrivalway choices.
                if (copyPropertys().contains(prop.getName()) && billProps.containsKey(prop.getName())) {
                    this.getModel().setValue(prop.getName(), present.get(prop.getName()));
                    if ("arrivalcurrency".equals(prop.getName())) {
                        // Derived values: the buyout currency takes the currency's key, the buyout
                        // amount takes the arrival amount, and isrelatedtrd is true only when the
                        // payee type is "bos_org".
                        this.getModel().setValue("buyoutcurrency", present.getDynamicObject(prop.getName()).getPkValue());
                        // 买断金额
                    } else if ("arrivalamount".equals(prop.getName())) {
                        this.getModel().setValue("buyoutamount", present.get(prop.getName()));
                        // 是否关联交易，收款人类型是组织时，默认是关联交易
                    } else if ("benefitertype".equals(prop.getName())) {
                        this.getModel().setValue("isrelatedtrd", StringUtils.equals("bos_org", present.getString(prop.getName())));
                    }
                }
            }
            setInfoEnable(false);
        } else {
            // Clearing the arrival record refreshes the form and unlocks the copied fields.
            this.getView().invokeOperation("refresh");
            setInfoEnable(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Control) {
            String key = ((Control) evt.getSource()).getKey();
            // Only recbillno is handled; other keys do nothing.
            switch (key) {
                // 弹窗收款单:收款单号
                case "recbillno":
                    showF7Bank(key);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 期限变动时，改变到期日
     */
    private void termChgEvt() {
        String term = (String) this.getModel().getValue("term");
        // 1、格式校验
        if (!TermHelper.isRightFormat(getModel(), getView(), term)) {
            // 格式不正确时清空到期日
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "enddate", null);
        } else {
            // 2、根据生效日期化简期限-->得到到期日
            Date validDate = (Date) this.getModel().getValue("validdate");
            // If the start date is missing, the end date is left as it was.
            if (term != null && validDate != null) {
                Date endDate = TermHelper.getDateByBaseDate4ymd(term, validDate);
                // 3、不触发变联动事件，给到期日赋值即可
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "enddate", endDate);
            }
        }
    }

    private void validDateChgEvt() {
        Date validDate = (Date) this.getModel().getValue("validdate");
        // Clearing the start date clears term and end date without change events, so endDateChgEvt
        // does not then rewrite the term.
        if (validDate == null) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", null);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "enddate", null);
        } else {
            String term = (String) this.getModel().getValue("term");
            // An empty-string term keeps the current end date.
            if (!"".equals(term)) {
                // 重新计算到期日
                Date endDate = TermHelper.getDateByBaseDate4ymd(term, validDate);
                // 不触发变联动事件，给到期日赋值即可
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "enddate", endDate);
            }
        }
    }

    private void setEndDateMin() {
        Date validDate = (Date) this.getModel().getValue("validdate");
        if (validDate != null) {
            DateEdit dateEdit = this.getControl("enddate");
            // The earliest selectable end date is the day after the start date.
            dateEdit.setMinDate(DateUtils.getNextDay(validDate, 1));
        }
    }

    private void endDateChgEvt() {
        Date validDate = (Date) this.getModel().getValue("validdate");
        Date endDate = (Date) this.getModel().getValue("enddate");
        if (validDate != null && endDate != null) {
            // The term is derived from the year-month-day difference of the two dates and written
            // without an event, so termChgEvt does not recompute the end date; if either date is
            // missing, the term is cleared.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", DateUtils.getDiff_ymd(validDate, endDate));
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", null);
        }
    }

    /**
     * 联动赋值是否关联交易（是否关联交易由收款人类型而定）
     */
    private void setIsRelatedTrd() {
        // The flag is reset to false first, so every payee type except "bos_org" ends as false.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "isrelatedtrd", false);
        String benefiterType = (String) this.getModel().getValue("benefitertype");
        if ("bos_org".equals(benefiterType)) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "isrelatedtrd", true);
        }
    }

    /**
     * 初始化收款人类型
     */
    private void initBenefiterType() {
        String benefiterType = (String) this.getModel().getValue("benefitertype");
        // For "fbd_other" the free-text name is required and the payee record is not; any other
        // value, including null, requires the record instead.
        if ("fbd_other".equals(benefiterType)) {
            // 注册必录
            TmcViewInputHelper.registerMustInput(this.getView(), true, "benefiterother");
            TmcViewInputHelper.registerMustInput(this.getView(), false, "benefiter");
        } else {
            TmcViewInputHelper.registerMustInput(this.getView(), true, "benefiter");
            TmcViewInputHelper.registerMustInput(this.getView(), false, "benefiterother");
        }
    }

    /**
     * 由收款人带入收款人名称
     */
    private void setBenefiterOther() {
        DynamicObject benefiter = (DynamicObject) this.getModel().getValue("benefiter");
        // A cleared payee leaves the previous name in place.
        if (EmptyUtil.isNoEmpty(benefiter)) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "benefiterother", benefiter.getString("name"));
        }
    }

    /**
     * 由发送行第一个页签，带入发送行第二个页签承兑行字段
     */
    private void setAcceptanceBank() {
        DynamicObject presendBank = (DynamicObject) this.getModel().getValue("presendbank");
        // Only the key is copied; a cleared sending bank leaves acceptancebank unchanged.
        if (EmptyUtil.isNoEmpty(presendBank)) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "acceptancebank", presendBank.getPkValue());
        }
    }

    /**
     * 根据组织带出默认的收款账号
     */
    private void setDefaultBankAccount() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String recBillno = (String) this.getModel().getValue("recbillno");
        // The default account and subject are set only when an org is chosen and recbillno is the
        // empty string, so an account taken from a receipt bill is kept.
        if (EmptyUtil.isNoEmpty(org)) {
            if ("".equals(recBillno)) {
                DynamicObject account = BaseDataHelper.getDefaultRecAccount((Long) org.getPkValue());
                if (EmptyUtil.isNoEmpty(account)) {
                    this.getModel().setValue("recaccount", account);
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "recaccount", account.getPkValue());
                }
                // 主体默认为实际组织
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "subject", org.getPkValue());
            }
        }
    }

    /**
     * 计算提前扣息金额
     */
    private void calWithHoldInterestAmount() {
        // 买断金额
        BigDecimal buyoutAmount = (BigDecimal) this.getModel().getValue("buyoutamount");
        // 生效日
        Date validDate = (Date) this.getModel().getValue("validdate");
        // 到期日
        Date endDate = (Date) this.getModel().getValue("enddate");
        // Stays 0 when either date is missing, so only the deferral days can count then.
        int diffDays = 0;
        if (null != validDate && null != endDate) {
            // 生效日到期日 减一天
            diffDays = DateUtils.getDiffDays(validDate, endDate) - 1;
        }
        // 扣息递延天数
        int daferDays = (int) this.getModel().getValue("interestdeferreddays");

        // 利率
        BigDecimal rate = (BigDecimal) this.getModel().getValue("rate");
        // 计息天数
        String rateDays = (String) this.getModel().getValue("ratedays");
        BigDecimal withholdInterestAmount = (BigDecimal) this.getModel().getValue("withholdinterestamount");
        // Example: buyout 10000, date difference 91 giving 90 days, deferral 0, rate 3.6 and
        // ratedays "360": 10000 × 90 × 0.036000 / 360 = 90.000000.
        if (!EmptyUtil.isAnyoneEmpty(buyoutAmount, rateDays) && (diffDays > 0 || daferDays > 0)) {
            // 提前扣息金额 = 买断金额 * (天数 + 延迟天数) * 利率 / 利率的天数
            withholdInterestAmount = buyoutAmount.multiply(new BigDecimal(diffDays + daferDays))
                    .multiply(rate.divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP))
                    .divide(new BigDecimal(rateDays), 6, RoundingMode.HALF_UP);
        }
        // When the condition fails, the current withholding value is written back unchanged.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "withholdinterestamount", withholdInterestAmount);
    }

    /**
     * 计算押汇金额
     */
    private void calRecnetAmount() {
        // 只有在买断金额大于0时，才有意义
        BigDecimal buyoutAmount = (BigDecimal) this.getModel().getValue("buyoutamount");
        // A null buyout amount throws here. Zero or negative resets the net amount, cost and cost
        // rate to zero.
        if (BigDecimal.ZERO.compareTo(buyoutAmount) < 0) {
            // 计算押汇金额 = 买断金额 - 费用总额 - 提前扣息金额
            BigDecimal totalFeeAmount = (BigDecimal) this.getModel().getValue("totalfeeamount");
            BigDecimal withholdInterestAmount = (BigDecimal) this.getModel().getValue("withholdinterestamount");
            BigDecimal recnetAmount = buyoutAmount.subtract(totalFeeAmount).subtract(withholdInterestAmount);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "recnetamount", recnetAmount);
            BigDecimal comprehensiveCost = buyoutAmount.subtract(recnetAmount);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "comprehensivecost", comprehensiveCost);
            // 重新计算综合资金成本率,到期日 - 生效日 减一天
            // 生效日
            Date validDate = (Date) this.getModel().getValue("validdate");
            // 到期日
            Date endDate = (Date) this.getModel().getValue("enddate");
            // Stays zero when dates are missing or the day count is not positive.
            BigDecimal costRate = BigDecimal.ZERO;
            if (validDate != null && endDate != null) {
                int diffDays = DateUtils.getDiffDays(validDate, endDate) - 1;
                // Example: cost 100, buyout 10000, 90 days: 0.0100000000 / 90 = 0.0001111111 at
                // scale 10, times 36000 = 3.9999996.
                if (diffDays > 0) {
                    // 综合资金成本率 = 综合资金成本 / 买断金额 / 天数 * 36000
                    costRate = comprehensiveCost.divide(buyoutAmount, 10, RoundingMode.HALF_UP)
                            .divide(new BigDecimal(diffDays), 10, RoundingMode.HALF_UP)
                            .multiply(new BigDecimal(36000));
                }
            }
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "comprehensivecostrate", costRate);
        } else {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "recnetamount", BigDecimal.ZERO);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "comprehensivecost", BigDecimal.ZERO);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "comprehensivecostrate", BigDecimal.ZERO);
        }
    }

    /**
     * 根据正向押汇或者逆向押汇，动态赋值到期托收方式
     */
    private void setArrivalWay() {
        List<ComboItem> items = new ArrayList<>(2);
        // Forward bills get ACCEPT as the first item and others get PAYMENT, and PROTEST is always
        // appended.
        boolean isForward = (boolean) this.getModel().getValue("isforward");
        if (isForward) {
            items.add(new ComboItem(new LocaleString(ArrivalWayEnum.ACCEPT.getName()), ArrivalWayEnum.ACCEPT.getValue()));
            // The default arrivalway is written only for a new bill, so a stored choice on an
            // existing bill is kept.
            if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "arrivalway", ArrivalWayEnum.ACCEPT.getValue());
            }
        } else {
            items.add(new ComboItem(new LocaleString(ArrivalWayEnum.PAYMENT.getName()), ArrivalWayEnum.PAYMENT.getValue()));
            if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "arrivalway", ArrivalWayEnum.PAYMENT.getValue());
            }
        }
        items.add(new ComboItem(new LocaleString(ArrivalWayEnum.PROTEST.getName()), ArrivalWayEnum.PROTEST.getValue()));
        ComboEdit arrivalWayEdit = this.getControl("arrivalway");
        arrivalWayEdit.setComboItems(items);
    }


    /**
     * 弹出收款单
     *
     * @param key 字段标识符
     */
    private void showF7Bank(String key) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Without an org, no list opens.
        if (Objects.isNull(org)) {
            return;
        }
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("cas_recbill", Boolean.FALSE);
        // Only audited receipt bills of the bill's own org are listed.
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("org", "=", org.getPkValue());
        showParameter.getListFilterParameter().setFilter(qFilter);
        // The field key is the action id, which closedCallBack matches against "recbillno".
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (StringUtils.equals("recbillno", e.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            if (EmptyUtil.isNoEmpty(rows)) {
                // Only the first selected row is used.
                ListSelectedRow selectedRow = rows.get(0);
                Long recbillPK = (Long) selectedRow.getPrimaryKeyValue();
                DynamicObject recbill = TmcDataServiceHelper.loadSingle(recbillPK, "cas_recbill");
                IDataModel dataModel = this.getModel();
                // Setting recbillno first sends it through propertyChanged, where the now
                // non-empty number locks the account without clearing it before the account is
                // written.
                dataModel.setValue("recbillno", recbill.getString("billno"));
                dataModel.setValue("recaccount", recbill.getDynamicObject("accountbank"));
            }
        }
    }

    /**
     * 收款账号控制
     */
    private void setRecAccountEnable(boolean clearAccount) {
        String recBillno = (String) this.getModel().getValue("recbillno");
        // Any value other than the empty string, null included, locks the account.
        if (!"".equals(recBillno)) {
            this.getView().setEnable(false, "recaccount");
        } else {
            this.getView().setEnable(true, "recaccount");
            if (clearAccount) {
                this.getModel().setValue("recaccount", null);
            }
        }
    }

    /**
     * 设置信息域是否可录
     */
    private void setInfoEnable(boolean enable) {
        // These are the same fields as copyPropertys except isforward.
        this.getView().setEnable(enable, "lettercredit", "arrivaltype", "benefitertype", "benefiter", "benefiterother", "org",
            "arrivaldate", "invoiceno", "arrivalcurrency", "arrivalamount", "presendbank", "arrivalway", "endacceptdate", "endpaydate");
    }

    /**
     * 需要复制的字段
     */
    protected List copyPropertys() {
        // Protected, so a subclass can change which fields are copied from the arrival record.
        return Arrays.asList("lettercredit", "arrivaltype", "benefitertype", "benefiter", "benefiterother", "org",
            "arrivaldate", "invoiceno", "arrivalcurrency", "arrivalamount", "presendbank", "arrivalway", "endacceptdate", "endpaydate",
            "isforward");
    }
}
