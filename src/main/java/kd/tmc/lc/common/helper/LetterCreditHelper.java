/*
 * Static helpers shared by letter-of-credit forms and operations. They read letters and linked
 * bills through TmcDataServiceHelper, fill the return and pledge entry rows of an open form, check
 * whether related bills exist and whether the user may view them, and compute the usable amount.
 * There are no fields: each method depends only on its arguments, the request context and the data
 * service. Methods that take an IDataModel or IFormView write into that form, so they must run
 * while the form is open.
 */
package kd.tmc.lc.common.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;

/**
 * 信用证通用方法
 */
public final class LetterCreditHelper {

    private LetterCreditHelper() {
    }

    /**
     * 新建单据时带出该单据的默认单据类型
     */
    public static void setDefaultBillType(IDataModel model) {
        // Forms whose entity has no billtype property are left unchanged.
        if (model.getProperty("billtype") == null) {
            return;
        }
        // The bill type is matched on the model's entity name and the isdefault flag; if none is
        // found the field keeps its value.
        QFilter filter = new QFilter("billformid", "=", model.getDataEntityType().getName());
        filter.and("isdefault", "=", Boolean.TRUE);
        DynamicObject billType = TmcDataServiceHelper.loadSingle("bos_billtype", "id", filter.toArray());
        if (billType != null) {
            model.setValue("billtype", billType);
        }
    }

    /**
     * 信用证已闭卷时返回其单据编号，否则返回空串
     */
    public static String getIsCloseCreditStatus(DynamicObject letterCredit) {
        // An empty reference means the letter cannot be closed, so the empty string is returned
        // and no data is read.
        if (EmptyUtil.isEmpty(letterCredit)) {
            return "";
        }
        // Reloads the stored record, so the status comes from the store, not from the value held
        // in the passed object.
        DynamicObject credit = TmcDataServiceHelper.loadSingle(letterCredit.getPkValue(),
                letterCredit.getDataEntityType().getName(), "billno,creditstatus");
        if (credit != null && LetterCreditStatusEnum.DONE_CLOSE.getValue().equals(credit.getString("creditstatus"))) {
            return credit.getString("billno");
        }
        return "";
    }

    /**
     * 信用证可用金额 = 金额 * (1 + 金额上浮比例 / 100)
     */
    public static BigDecimal getAmount(DynamicObject letterCredit) {
        // With Constants.ONE_HUNDRED as 100, an amount of 1000 and a raise of 10 give 1000 +
        // 1000*10/100 = 1100.
        BigDecimal amount = letterCredit.getBigDecimal("amount");
        BigDecimal upper = letterCredit.getBigDecimal("amountscaleupper");
        // A missing amount gives zero even when a raise is set; a missing raise returns the amount
        // unchanged.
        if (amount == null) {
            return BigDecimal.ZERO;
        }
        if (upper == null) {
            return amount;
        }
        return amount.add(amount.multiply(upper).divide(Constants.ONE_HUNDRED));
    }

    /**
     * 到单是否已关联生成付款处理单
     */
    public static boolean checkPushPaybill(Long arrivalId, String arrivalNo) {
        // Looks for payment bills whose source bill type is lc_arrival and whose source bill id
        // equals arrivalId; it only checks that one exists.
        QFilter filter = new QFilter("sourcebilltype", "=", "lc_arrival");
        filter.and("sourcebillid", "=", arrivalId);
        return TmcDataServiceHelper.exists("cas_paybill", filter.toArray());
    }

    /**
     * 信用证是否已有到单
     */
    public static boolean isHaveArrival(DynamicObject letterCredit) {
        // True as soon as any arrival bill references this letter's primary key, whatever its
        // status.
        QFilter filter = new QFilter("lettercredit", "=", letterCredit.getPkValue());
        return TmcDataServiceHelper.exists("lc_arrival", filter.toArray());
    }

    /**
     * 信用证当前信息（与申请单、历史版本比较用；分录行的来源分录id即其id）：不含手续费时去掉费用明细
     */
    public static DynamicObject getLetterInfo(Long letterId, boolean includeFeeDetail) {
        // Loads the whole lc_lettercredit record, entries included, so it can be compared field by
        // field.
        DynamicObject letterInfo = TmcDataServiceHelper.loadSingle(letterId, "lc_lettercredit");
        if (letterInfo == null) {
            return null;
        }
        if (!includeFeeDetail) {
            // Clears the fee rows only on the returned object, so a caller comparing it sees no
            // fee differences.
            letterInfo.getDynamicObjectCollection("feedetail").clear();
        }
        return letterInfo;
    }

    /**
     * 返证/抵押分录行：按选中的母证（收证）或子证（开证）带出信用证号、组织、受益人、币种、金额，以及其已支付金额
     */
    public static void initCreditInfo(IFormView view, IDataModel model, DynamicObject motherCredit, DynamicObject childCredit,
            Map<Object, BigDecimal> payAmountMap, int rowIndex) {
        // The mother credit takes precedence when both are set; with neither, every field of the
        // row is written as null.
        DynamicObject credit = EmptyUtil.isNoEmpty(motherCredit) ? motherCredit : childCredit;
        // Reloads the full credit so that org, beneficiary, currency and amount come from the
        // stored record.
        DynamicObject creditInfo = credit == null ? null
                : TmcDataServiceHelper.loadSingle(credit.getPkValue(), credit.getDataEntityType().getName());
        DynamicObject org = creditInfo == null ? null : creditInfo.getDynamicObject("org");
        DynamicObject benefiter = creditInfo == null ? null : creditInfo.getDynamicObject("benefiter");
        // payAmountMap is keyed by the credit's primary key; a missing entry is written as zero
        // below, not null.
        BigDecimal payAmount = credit == null ? null : payAmountMap.get(credit.getPkValue());
        // All the writes target the row at rowIndex of the return/pledge entry; b_orgother keeps
        // the org's name as text beside the org reference.
        TmcViewInputHelper.setValWithoutDataChanged(model, "b_creditno", creditInfo == null ? null : creditInfo.getString("creditno"), rowIndex);
        TmcViewInputHelper.setValWithoutDataChanged(model, "b_org", org, rowIndex);
        TmcViewInputHelper.setValWithoutDataChanged(model, "b_orgother", org == null ? null : org.getString("name"), rowIndex);
        TmcViewInputHelper.setValWithoutDataChanged(model, "b_benefiter", benefiter, rowIndex);
        TmcViewInputHelper.setValWithoutDataChanged(model, "b_benefiterother",
                creditInfo == null ? null : creditInfo.getString("benefiterother"), rowIndex);
        TmcViewInputHelper.setValWithoutDataChanged(model, "b_currency", creditInfo == null ? null : creditInfo.get("currency"), rowIndex);
        TmcViewInputHelper.setValWithoutDataChanged(model, "b_amount", creditInfo == null ? null : creditInfo.get("amount"), rowIndex);
        TmcViewInputHelper.setValWithoutDataChanged(model, "b_payamount", payAmount == null ? BigDecimal.ZERO : payAmount, rowIndex);
        // Refreshes the entry grid so the values written above appear on screen.
        view.updateView("entry_backcredit");
    }

    /**
     * 联查母证/子证：当前用户有该信用证主业务组织的权限时可查看
     */
    public static boolean hyperLink(String appId, String fieldName, DynamicObject credit) {
        // An empty credit, or one whose stored org is empty, is never linkable.
        if (EmptyUtil.isEmpty(credit)) {
            return false;
        }
        DynamicObject creditInfo = TmcDataServiceHelper.loadSingle(credit.getPkValue(), credit.getDataEntityType().getName(), "org");
        if (creditInfo == null || EmptyUtil.isEmpty(creditInfo.getDynamicObject("org"))) {
            return false;
        }
        // Collects the org ids on which the current user has view permission for this entity in
        // appId; the link is allowed only when the credit's org is among them.
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
                credit.getDataEntityType().getName(), "view");
        return orgIds.contains(creditInfo.getLong("org"));
    }

    /**
     * 删除单据作为下游单的转换关联记录
     */
    public static void deleteBotpRation(Object billId) {
        // Removes every conversion tracker row whose target bill id is billId, so the bill no
        // longer appears as a downstream bill.
        DeleteServiceHelper.delete("botp_billtracker", new QFilter[]{new QFilter("tbillid", "=", billId)});
    }

    /**
     * 受益人为内部组织且其启用了“开证审核自动生成收证单据”参数时，返回true
     */
    public static boolean checkRecCompCredit(IDataModel model, long benefiterId) {
        // Only an internal-org beneficiary can trigger automatic receipt, so any other beneficiary
        // type stops here before a parameter is read.
        if (!"bos_org".equals(model.getValue("benefitertype"))) {
            return false;
        }
        // Reads the isautoreceipt parameter of the beneficiary's org, not of the issuing org.
        return LcParameterHelper.getAppBoolParameter(benefiterId, "isautoreceipt");
    }

    /**
     * 同上，按信用证单据判断受益人类型
     */
    public static boolean checkRecCompCredit(DynamicObject letterCredit, long benefiterId) {
        // The same rule, with the beneficiary type read from a stored letter instead of an open
        // form.
        if (!"bos_org".equals(letterCredit.getString("benefitertype"))) {
            return false;
        }
        return LcParameterHelper.getAppBoolParameter(benefiterId, "isautoreceipt");
    }
}
