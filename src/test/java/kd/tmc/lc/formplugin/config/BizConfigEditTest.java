/*
 * Checks the lc_bizconfig confirmation form, opened with the id, entity and operate params. The
 * operation chooses the title, tip, captions and field visibility, and the credit fields shown.
 * The accumulated arrive, pay and surplus amounts are summed from the linked arrivals or
 * presentations. Confirm writes the entity into the OperateOption it is given.
 */
package kd.tmc.lc.formplugin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.tmc.lc.formplugin.Forms;

public class BizConfigEditTest {

    /**
     * Creates a letter with two arrivals: a confirmed one of 400 with 300 done, and a registered
     * one of 500 with nothing done.
     */
    private static DynamicObject letter(String amount, String upper) {
        DynamicObject letter = Forms.record("lc_lettercredit", "creditno", "LC-1", "amount", new BigDecimal(amount),
                "amountscaleupper", new BigDecimal(upper), "credittype", Forms.record("cfm_credittype", "name", "T1"),
                "creditlimit", Forms.record("cfm_creditlimit", "number", "CL-1"));
        Forms.record("lc_arrival", "lettercredit", letter, "arrivalstatus", "confirm",
                "arrivalamount", new BigDecimal("400"), "doneamount", new BigDecimal("300"));
        Forms.record("lc_arrival", "lettercredit", letter, "arrivalstatus", "register",
                "arrivalamount", new BigDecimal("500"), "doneamount", BigDecimal.ZERO);
        return letter;
    }

    /**
     * Compares by value so a different BigDecimal scale still matches.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void closingALetterShowsItsTotalsAndConfirmPassesTheEntity() {
        DynamicObject letter = letter("1000", "10");
        FormView view = Forms.open("lc_bizconfig", "id", letter.getPkValue(), "entity", "lc_lettercredit", "operate", "close");
        Label title = view.getControl("title");
        assertEquals("闭卷确认", title.getText());
        assertTrue(title.getTips().get(0).getContent().toString().contains("开证登记"));
        // Closing hides the credit type change and repeal fields but shows the surplus.
        assertFalse(view.isVisible("changecredittype") || view.isVisible("repeal"));
        assertTrue(view.isVisible("surplusamount"));

        IDataModel model = view.getModel();
        assertEquals("LC-1", model.getValue("creditno"));
        // Only the confirmed arrival counts, giving 400 arrived and 300 paid. The surplus is 1000
        // × 1.1 − 300 = 800.
        assertAmount("400", model.getValue("arriveamount"));
        assertAmount("300", model.getValue("payamount"));
        assertAmount("800", model.getValue("surplusamount"));

        // The option is passed in so the entity that confirm writes into it can be read back.
        OperateOption option = OperateOption.create();
        assertTrue(view.invokeOperation("confirm", option).isSuccess());
        assertEquals("lc_lettercredit", option.getVariableValue("entity"));
    }

    @Test
    public void activatingAReceiptRenamesItsFieldsAndSumsItsPresentations() {
        // Presentations play the arrival role for a receipt, and again only the confirmed one is
        // summed.
        DynamicObject receipt = Forms.record("lc_receipt", "creditno", "RC-1", "amount", new BigDecimal("900"));
        Forms.record("lc_present", "lettercredit", receipt, "arrivalstatus", "confirm",
                "arrivalamount", new BigDecimal("600"), "doneamount", new BigDecimal("100"));
        Forms.record("lc_present", "lettercredit", receipt, "arrivalstatus", "register",
                "arrivalamount", new BigDecimal("50"), "doneamount", BigDecimal.ZERO);
        FormView view = Forms.open("lc_bizconfig", "id", receipt.getPkValue(), "entity", "lc_receipt", "operate", "activate");

        assertEquals("激活确认", ((Label) view.getControl("title")).getText());
        // For a receipt the org, arrive and pay captions are renamed, and the credit limit is
        // hidden.
        assertEquals("受益人", ((FieldEdit) view.getControl("org")).getCaption().toString());
        assertEquals("累计交单金额", ((FieldEdit) view.getControl("arriveamount")).getCaption().toString());
        assertEquals("累计已收金额", ((FieldEdit) view.getControl("payamount")).getCaption().toString());
        assertFalse(view.isVisible("creditlimit"));
        assertAmount("600", view.getModel().getValue("arriveamount"));
        assertAmount("100", view.getModel().getValue("payamount"));
    }

    @Test
    public void creditFieldsFollowTheOperation() {
        DynamicObject letter = letter("1000", "10");
        FormView change = Forms.open("lc_bizconfig", "id", letter.getPkValue(), "entity", "lc_lettercredit", "operate", "creditchange");
        // Credit change requires a new credit type, defaulted from the letter's credittype. The
        // source credit limit is filled from the letter's creditlimit.
        assertTrue(change.isMustInput("changecredittype"));
        assertFalse(change.isVisible("surplusamount"));
        assertEquals(letter.get("credittype.id"), ((DynamicObject) change.getModel().getValue("changecredittype")).getPkValue());
        assertEquals(letter.get("creditlimit.id"), ((DynamicObject) change.getModel().getValue("srccreditlimit")).getPkValue());

        // 300 paid against 250 × 1.1 leaves no surplus: nothing is taken up again on activate.
        DynamicObject paid = letter("250", "10");
        FormView activate = Forms.open("lc_bizconfig", "id", paid.getPkValue(), "entity", "lc_lettercredit", "operate", "activate");
        // The credit limit caption is set for activation even though the field stays hidden here.
        assertEquals("激活重新占用授信", ((FieldEdit) activate.getControl("creditlimit")).getCaption().toString());
        assertFalse(activate.isVisible("creditlimit"));
        assertAmount("0", activate.getModel().getValue("surplusamount"));

        FormView repeal = Forms.open("lc_bizconfig", "id", letter.getPkValue(), "entity", "lc_lettercredit", "operate", "repeal");
        assertEquals("撤证确认", ((Label) repeal.getControl("title")).getText());
        // Repeal shows the repeal field and the surplus but hides the arrive and pay totals.
        assertTrue(repeal.isVisible("repeal") && repeal.isVisible("surplusamount"));
        assertFalse(repeal.isVisible("arriveamount") || repeal.isVisible("payamount"));
    }
}
