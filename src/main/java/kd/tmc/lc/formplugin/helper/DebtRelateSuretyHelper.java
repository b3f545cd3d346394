/*
 * Handles the margin part of a letter-credit form, which applies only when the comma-joined
 * guarantee field contains the margin code. initSuretyColumn shows or hides the margin fields and
 * sets which are required. suretyMoneyChgEvt derives the margin from amount and rate and hands it
 * to actualCreditMoneyChgEvt, which turns it into the credit-occupied amount. The fillSuretyEntry
 * overloads refresh agreement rows from stored agreements. All values are read and written through
 * the form's IDataModel, rounded to the bill currency's precision.
 */
package kd.tmc.lc.formplugin.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.GuaranteeWayEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.helper.LetterCreditHelper;

/**
 * 债务关联保证金：保证金比例、币种、金额，以及保证金协议分录
 */
public class DebtRelateSuretyHelper {

    /**
     * The last key is the margin-agreement entry, so hiding the group hides that entry as well.
     */
    private static final String[] SURETY_FIELDS = new String[]{"promisrate", "suretycur", "suretymoney", "entry_surety"};

    /**
     * 担保方式含保证金时显示保证金信息（比例、币种必录，币种默认单据币种），否则隐藏
     */
    public static void initSuretyColumn(IFormView view, IDataModel model) {
        boolean isEnsuAmt = isEnsuAmt(model);
        view.setVisible(isEnsuAmt, SURETY_FIELDS);
        TmcViewInputHelper.registerMustInput(view, isEnsuAmt, "promisrate", "suretycur");
        // A currency already chosen is kept; only an empty one defaults to the bill currency, and
        // it is set without a property-change event.
        if (isEnsuAmt && EmptyUtil.isEmpty(model.getValue("suretycur"))) {
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "suretycur", model.getValue("currency"));
        }
    }

    /**
     * 保证金 = 金额 * 保证金比例 / 100（保证金币种与单据币种相同时计算）
     */
    public static void suretyMoneyChgEvt(IFormView view, IDataModel model) {
        if (!isEnsuAmt(model)) {
            return;
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject suretyCur = (DynamicObject) model.getValue("suretycur");
        BigDecimal proMisRate = (BigDecimal) model.getValue("promisrate");
        BigDecimal amount = (BigDecimal) model.getValue("amount");
        // Nothing is converted across currencies: a missing input, or a margin currency different
        // from the bill currency, leaves the stored margin as it is.
        if (EmptyUtil.isAnyoneEmpty(currency, suretyCur, proMisRate, amount)
                || !currency.getPkValue().equals(suretyCur.getPkValue())) {
            return;
        }
        // Example: amount 1000 and rate 10 at precision 2 give 1000 * 10 / 100 = 100.00.
        BigDecimal suretyMoney = amount.multiply(proMisRate).divide(Constants.ONE_HUNDRED, getPrecision(model), RoundingMode.HALF_UP);
        if (suretyMoney.compareTo((BigDecimal) model.getValue("suretymoney")) == 0) {
            // 保证金不变时没有其变化事件，实际授信占用金额在此按新的溢短装上限重算
            actualCreditMoneyChgEvt(view, model, suretyMoney);
        }
        model.setValue("suretymoney", suretyMoney);
    }

    /**
     * 保证金变化时，实际授信占用金额 = 溢短装上限金额 - 保证金；保证金超过该金额时提示
     */
    public static void actualCreditMoneyChgEvt(IFormView view, IDataModel model, BigDecimal suretyMoney) {
        BigDecimal upperAmount = LetterCreditHelper.getAmount(model.getDataEntity());
        // A cleared margin counts as zero, so the whole upper amount becomes credit-occupied.
        BigDecimal money = EmptyUtil.isEmpty(suretyMoney) ? Constants.ZERO : suretyMoney;
        // When the margin exceeds the upper amount, creditamount keeps its old value and only a
        // tip is shown.
        if (money.compareTo(upperAmount) > 0) {
            view.showTipNotification(ResManager.loadKDString("保证金金额不能大于溢短装金额浮动上限。", "DebtRelateSuretyHelper_0", "tmc-lc-formplugin"));
            return;
        }
        // Example: upper amount 1000 and margin 100 at precision 2 give 900.00.
        model.setValue("creditamount", upperAmount.subtract(money).setScale(getPrecision(model), RoundingMode.HALF_UP));
    }

    /**
     * 按保证金协议的当前数据回填分录（币种、金额、余额）
     */
    public static void fillSuretyEntry(IDataModel model) {
        for (DynamicObject entry : model.getEntryEntity("entry_surety")) {
            DynamicObject suretyBill = entry.getDynamicObject("suretybill");
            if (EmptyUtil.isNoEmpty(suretyBill)) {
                // Each filled row re-reads its agreement by id, one query per row, so it shows the
                // current amount, currency and balance.
                DynamicObject surety = QueryServiceHelper.queryOne("fbd_suretybill", "id,amount,currency,surplusamount",
                        new QFilter[]{new QFilter("id", "=", suretyBill.getPkValue())});
                // An agreement that is no longer found leaves its row's values untouched.
                if (surety != null) {
                    fillSuretyEntry(entry, surety);
                }
            }
        }
    }

    /**
     * 用选中的保证金协议回填当前分录行
     */
    public static void fillSuretyEntry(IDataModel model, DynamicObject surety) {
        for (DynamicObject entry : model.getEntryEntity("entry_surety")) {
            DynamicObject suretyBill = entry.getDynamicObject("suretybill");
            // Only rows that point at the given agreement are refreshed; several such rows all get
            // the same values.
            if (EmptyUtil.isNoEmpty(suretyBill) && suretyBill.getPkValue().equals(surety.getPkValue())) {
                fillSuretyEntry(entry, surety);
            }
        }
    }

    private static void fillSuretyEntry(DynamicObject entry, DynamicObject surety) {
        // The stored currency value is passed to loadSingle as a key, so the full bd_currency
        // record fills the base-data field.
        entry.set("suretycurrency", BusinessDataServiceHelper.loadSingle(surety.get("currency"), "bd_currency"));
        entry.set("suretyamount", surety.getBigDecimal("amount"));
        entry.set("suretysurplusamount", surety.getBigDecimal("surplusamount"));
    }

    /** 单据币种的金额精度（未设置时2位） */
    private static int getPrecision(IDataModel model) {
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // A missing currency, or a precision of zero or less, falls back to 2 decimal places.
        return currency != null && currency.getInt("amtprecision") > 0 ? currency.getInt("amtprecision") : 2;
    }

    private static boolean isEnsuAmt(IDataModel model) {
        String guarantee = (String) model.getValue("guarantee");
        // The guarantee text, such as the test's ",ensuamt,", is split on commas; empty pieces are
        // harmless, and the margin code must match one piece exactly.
        return EmptyUtil.isNoEmpty(guarantee)
                && Arrays.asList(guarantee.split(",")).contains(GuaranteeWayEnum.ENSUAMT.getNumberValue());
    }
}
