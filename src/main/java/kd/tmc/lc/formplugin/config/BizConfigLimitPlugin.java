/*
 * Supplies the credit-limit base class with the letter-of-credit data to occupy: the mapping from
 * credit properties to form fields, the credit type chosen as the new type, the ratio and the
 * amount. The amount and ratio depend on the "operate" field, the record "id" and the tolerance
 * fields, the same field names that BizConfigEdit fills.
 */
package kd.tmc.lc.formplugin.config;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.AbstractCreditLimitEditPlugin;
import kd.tmc.lc.common.property.LetterCreditProp;

/**
 * 信用证业务配置占用额度插件
 */
public class BizConfigLimitPlugin extends AbstractCreditLimitEditPlugin {

    protected Map<String, String> getBizPropertys() {
        // Keys are the base class's property names and values are this form's fields, so the
        // financial institution is taken from "bank".
        Map<String, String> propertys = new HashMap<>(16);
        propertys.put("org", "org");
        propertys.put("finorg", "bank");
        propertys.put("currency", "currency");
        propertys.put("amount", "amount");
        return propertys;
    }

    protected Long getCreditTypeId(){
        DynamicObject creditType = (DynamicObject)this.getModel().getValue(LetterCreditProp.CHANGECREDITTYPE);
        // Returns null when the chosen credit type has no credit limit type linked.
        DynamicObject creditLimitType = creditType.getDynamicObject("creditlimittype");
        if (EmptyUtil.isEmpty(creditLimitType)) {
            return null;
        }
        return (Long)creditLimitType.getPkValue();
    }

    protected BigDecimal setCreditRatio(){
        // Reuses the ratio of an existing credit-use bill for this letter of credit, or 100 when
        // there is none.
        DynamicObject creditUseBill = CreditLimitServiceHelper.getCreditUseBill((Long)this.getModel().getValue("id"), "lc_lettercredit");
        if (creditUseBill != null){
            return creditUseBill.getBigDecimal("creditratio");
        }else {
            return Constants.ONE_HUNDRED;
        }
    }

    protected BigDecimal getAmount() {
        String operate = (String)this.getModel().getValue("operate");
        BigDecimal amt;
        // Activation occupies only the remaining amount. Every other operation occupies the full
        // tolerance-adjusted amount; for example, 2000 with 5% gives 2000 × 1.0500 = 2100.
        if ("activate".equals(operate)){
            amt = (BigDecimal)this.getModel().getValue(LetterCreditProp.SURPLUSAMOUNT);
        }else{
            BigDecimal amount = (BigDecimal)this.getModel().getValue("amount");
            BigDecimal amountUpper = (BigDecimal)this.getModel().getValue("amountscaleupper");
            amt = amount.multiply(BigDecimal.ONE.add(amountUpper.divide(Constants.ONE_HUNDRED, 4, RoundingMode.HALF_UP)));
        }
        return amt;
    }

    @Override
    public boolean checkCreditlimitParams() {
        // The base check runs only after the new credit type has been filled in.
        boolean isChecked = TmcViewInputHelper.checkMustInput(getView(), getModel(), false, new String[] { LetterCreditProp.CHANGECREDITTYPE});
        return isChecked && super.checkCreditlimitParams();
    }

    protected String getEntityName() {
        return "lc_lettercredit";
    }

}
