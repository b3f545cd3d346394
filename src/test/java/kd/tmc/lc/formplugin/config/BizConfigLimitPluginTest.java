/*
 * Checks the creditlimit picker on lc_bizconfig. Its custom params carry the entity, the credit
 * limit type, the amount to take up and the credit ratio, worked out from the operation. The
 * picker is blocked with a message when a required field is empty.
 */
package kd.tmc.lc.formplugin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.tmc.lc.formplugin.Forms;

public class BizConfigLimitPluginTest {

    /**
     * Builds a letter of 1000 with a 5 percent tolerance whose credit type has the given limit
     * type, which may be null.
     */
    private static DynamicObject letter(DynamicObject limitType) {
        return Forms.record("lc_lettercredit", "creditno", "LC-L", "org", Forms.record("bos_org", "number", "O-L"),
                "bank", Forms.record("bd_finorginfo", "number", "B-L"), "currency", Forms.record("bd_currency", "number", "EUR"),
                "amount", new BigDecimal("1000"), "amountscaleupper", new BigDecimal("5"),
                "credittype", Forms.record("cfm_credittype", "creditlimittype", limitType));
    }

    /**
     * Clears earlier shown forms, so a blocked picker yields null rather than a stale form.
     */
    private static FormShowParameter pickLimit(FormView view) {
        view.getShownForms().clear();
        ((BasedataEdit) view.getControl("creditlimit")).f7(-1);
        return view.getShownForms().isEmpty() ? null : view.getShownForms().get(0);
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void creditChangeTakesUpTheAmountWithTolerance() {
        DynamicObject limitType = Forms.record("cfm_creditlimittype", "number", "LT");
        DynamicObject letter = letter(limitType);
        FormView view = Forms.open("lc_bizconfig", "id", letter.getPkValue(), "entity", "lc_lettercredit", "operate", "creditchange");
        FormShowParameter picker = pickLimit(view);
        assertEquals("lc_lettercredit", picker.getCustomParam("entity"));
        assertEquals(limitType.getPkValue(), picker.getCustomParam("credittype"));
        // Credit change takes up 1000 × 1.05 = 1050 at a ratio of 100.
        assertAmount("1050", picker.getCustomParam("bizamount"));
        assertAmount("100", picker.getCustomParam("creditratio"));

        // With the bank cleared the picker is blocked and asks for the issuing bank. It is still
        // blocked after the credit type is cleared too.
        view.getModel().setValue("bank", null);
        assertEquals(null, pickLimit(view));
        assertEquals("请填写开证行。", view.getMessages().get(0));
        view.getModel().setValue("changecredittype", null);
        assertEquals(null, pickLimit(view));
    }

    @Test
    public void activateTakesUpTheSurplusAtTheRatioAlreadyUsed() {
        DynamicObject letter = letter(null);
        // One confirmed arrival with 250 done leaves 1000 × 1.05 − 250 = 800 to take up again.
        Forms.record("lc_arrival", "lettercredit", letter, "arrivalstatus", "confirm",
                "arrivalamount", new BigDecimal("400"), "doneamount", new BigDecimal("250"));
        // The existing credit use for this letter records a ratio of 60, which activation reuses.
        Forms.record("cfm_credituse", "bizbillid", letter.getPkValue(), "bizentity", "lc_lettercredit", "creditratio", new BigDecimal("60"));
        FormView view = Forms.open("lc_bizconfig", "id", letter.getPkValue(), "entity", "lc_lettercredit", "operate", "activate");
        FormShowParameter picker = pickLimit(view);
        assertAmount("800", picker.getCustomParam("bizamount"));
        assertAmount("60", picker.getCustomParam("creditratio"));
        // The credit type param is null because the letter's credit type has no limit type.
        assertTrue(picker.getCustomParam("credittype") == null);
    }
}
