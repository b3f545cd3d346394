/*
 * Adapts the letter of credit limit plugin to the business apply form: the limit is always
 * pre-occupied, and the source bill is the selected lettercredit, typed as lc_lettercredit.
 */
package kd.tmc.lc.formplugin.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.formplugin.lettercredit.LetterCreditLimitPlugin;

public class BizApplyLimitPlugin extends LetterCreditLimitPlugin {

    @Override
    public boolean isPreOccupy() {
        return true;
    }

    @Override
    protected Long getSourceBillId() {
        DynamicObject letterCredit = (DynamicObject)getModel().getValue("lettercredit");
        // Returns null when no letter of credit is selected, leaving no source bill id.
        if (EmptyUtil.isNoEmpty(letterCredit)) {
            return (Long) letterCredit.getPkValue();
        }
        return null;
    }

    @Override
    protected String getSourceType() {
        return "lc_lettercredit";
    }
}
