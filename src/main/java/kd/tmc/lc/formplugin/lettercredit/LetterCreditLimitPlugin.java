/*
 * Provides the letter of credit hooks for the inherited credit-limit occupation logic. It maps
 * form fields to credit fields and resolves the credit-limit type. It computes the occupation
 * ratio against the amount raised by the upper tolerance percentage. It also validates the entered
 * credit amount, writes back the amount picked in the creditlimit popup and uses lc_bizapply as
 * the source bill type.
 */
package kd.tmc.lc.formplugin.lettercredit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.AbstractCreditLimitEditPlugin;
import kd.tmc.lc.common.property.LetterCreditProp;

/**
 * 信用证开证授信占用信息
 */
public class LetterCreditLimitPlugin extends AbstractCreditLimitEditPlugin {

    /**
     * Rejects a missing or zero credit amount first, then one above the tolerance upper amount.
     * With amount 1000 and upper 5, the cap is 1050, so 1100 is rejected.
     */
    private boolean creditLimitValidator() {
        BigDecimal creditAmount = (BigDecimal) this.getModel().getValue("creditamount");
        if (EmptyUtil.isEmpty(creditAmount) || creditAmount.compareTo(BigDecimal.ZERO) == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请填写实际授信占用金额。", "LetterCreditLimitPlugin_1", "tmc-lc-formplugin", new Object[0]));
            return false;
        } else {
            BigDecimal amount = this.getAmount();

            if (EmptyUtil.isNoEmpty(creditAmount)
                    && creditAmount.compareTo(amount) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("实际占用授信金额不能大于溢短装金额浮动上限。",
                        "LetterCreditLimitPlugin_2", "tmc-lc-formplugin", new Object[0]));
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    protected Map<String, String> getBizPropertys() {
        // Keys are the names the credit logic reads, and values are this form's fields, for
        // example finorg comes from bank.
        Map<String, String> propertys = new HashMap<>();
        propertys.put("org", "org");
        propertys.put("finorg", "bank");
        propertys.put("currency", "currency");
        propertys.put("amount", "amount");
        return propertys;
    }

    @Override
    protected Long getCreditTypeId() {
        DynamicObject creditType = (DynamicObject) this.getModel().getValue("credittype");
        DynamicObject creditLimitType = creditType.getDynamicObject("creditlimittype");
        // Returns null when the selected credit type has no credit-limit type.
        if (EmptyUtil.isEmpty(creditLimitType)) {
            return null;
        }
        return (Long) creditLimitType.getPkValue();
    }

    @Override
    protected BigDecimal setCreditRatio() {
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // The cap is rounded to the currency's amount precision, or to 6 places when no currency
        // is set.
        BigDecimal amount = this.getAmount().setScale(EmptyUtil.isNoEmpty(currency)?
                        currency.getInt("amtprecision"):6, RoundingMode.HALF_UP);
        // Ratio = credit amount × 100 / cap, to 10 places. For example, 525 against 1050.00 gives
        // 50.0000000000.
        return ((BigDecimal) this.getModel().getValue("creditamount")).multiply(Constants.ONE_HUNDRED).divide(amount,10, RoundingMode.HALF_UP);
    }

    protected BigDecimal getAmount(){
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
        BigDecimal amountUpper = (BigDecimal) this.getModel().getValue("amountscaleupper");
        // Same formula as the arrival tab, but here the percentage is divided to 6 decimals.
        return amount.multiply(BigDecimal.ONE.add(amountUpper.divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP)));
    }

    @Override
    public boolean checkCreditlimitParams() {
        // The checks short-circuit: mandatory credittype, then the amount rules, then the
        // inherited checks, so only the first failure shows a notification.
        boolean isChecked = TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "credittype");
        return isChecked && this.creditLimitValidator() && super.checkCreditlimitParams();
    }

    @Override
    public boolean isSubmitReCreate(){
        return false;
    }
    
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// Only a String returned under action creditlimit is parsed as JSON into the F7 result.
		// Its real business amount goes into creditamount without firing a property-change event.
		if ("creditlimit".equals(actionId) && returnData instanceof String) {
			CreditLimitF7ResBean res = SerializationUtils.fromJsonString((String)returnData, CreditLimitF7ResBean.class);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "creditamount", res.getRealBizAmt());
		}
	}
    
    /**
     * 是否预占授信（单据为保存状态时预占，历史版本查看时不预占）
     **/
    public boolean isPreOccupy(){
    	String billStatus = (String)this.getModel().getValue("billstatus");
    	boolean isPreOccupy = false;
    	// Bills in SAVE status pre-occupy credit.
    	if(BillStatusEnum.SAVE.getValue().equals(billStatus)) {
    		isPreOccupy = true;
    	}
    	// When the view is opened for history (the OP_HISTORY_KEY custom parameter is present), it
    	// never pre-occupies, whatever the status.
    	if (this.getView().getFormShowParameter().getCustomParams().containsKey(LetterCreditProp.OP_HISTORY_KEY)) {
    		isPreOccupy = false;
		}
        return isPreOccupy;
    }
    
    @Override
    protected Long getSourceBillId() {
    	// 信用证以开证申请单作为授信来源单据
    	if("lc_lettercredit".equals(((FormView)this.getView()).getFormId())) {
    		String creditApplyNo = (String)this.getModel().getValue("creditapplyno");
    		if(EmptyUtil.isNoEmpty(creditApplyNo)) {
    			QFilter qfilter = new QFilter("billno", "=", creditApplyNo);
            	DynamicObject applyBill = TmcDataServiceHelper.loadSingle("lc_bizapply", "billno,currency,creditlimit,amount,amountscaleupper,creditgratio", qfilter.toArray());
            	return applyBill.getLong("id");
    		}
    	}
    	return super.getSourceBillId();
    }

    @Override
    protected String getSourceType(){
        return "lc_bizapply";
    }

    @Override
    protected String getCreditUseAmtField() {
        // Field names where the occupied credit amount and its currency are kept on this form.
        return "creditamt";
    }

    @Override
    protected String getCreditUseCurrencyField() {
        return "creditcurrency";
    }
}
