/*
 * Checks the presentation bill's edit form: its defaults and derived amounts and dates, refusal
 * while the upstream credit is closed, the reason prompt when presenting beyond the credit amount,
 * and the fields hidden or locked by the arrival type. The second test checks that the fee rows
 * list fee bills of the presentation and of its audited forfaiting records only.
 */
package kd.tmc.lc.formplugin.present;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.lc.formplugin.Forms;

public class PresentBillEditTest {

    @Test
    public void presentationBeyondItsCreditAsksForTheReason() {
        DynamicObject closed = Forms.record("lc_receipt", "billno", "RC-C1", "amount", new BigDecimal("1000"), "creditstatus", "done_close");
        DynamicObject receipt = Forms.record("lc_receipt", "amount", new BigDecimal("1000"));
        // An existing presentation of 700 against this 1000 receipt means a new one of 400 exceeds
        // it: 700 + 400 = 1100.
        Forms.record("lc_present", "lettercredit", receipt, "arrivalamount", new BigDecimal("700"));
        // Forward presentation of 60 days, so the payment end date follows the acceptance end date
        // by 60 days.
        DynamicObject present = Forms.record("lc_present", "billstatus", "A", "lettercredit", closed, "isforward", true, "forwarddays", 60);
        FormView view = Forms.openBill("lc_present", present.getPkValue());
        IDataModel model = view.getModel();
        assertEquals("accept", model.getValue("arrivalway"));
        model.setValue("arrivalamount", new BigDecimal("400"));
        // The pending amount follows the arrival amount.
        assertEquals(0, new BigDecimal("400").compareTo((BigDecimal) model.getValue("todoamount")));
        Date acceptEnd = new Date();
        model.setValue("endacceptdate", acceptEnd);
        assertEquals(DateUtils.getNextDay(acceptEnd, 60), model.getValue("endpaydate"));
        assertFalse(view.invokeOperation("save").isSuccess());
        // Save is refused while the bill points at the closed receipt RC-C1.
        assertEquals("上游收证处理:RC-C1信用状态为“已闭卷”，不允许做此操作。", view.getMessages().get(0));

        model.setValue("lettercredit", receipt);
        assertFalse(view.invokeOperation("submit").isSuccess());
        FormView reason = view.getChildren().get(0);
        assertEquals("交单金额超出原因", reason.getFormShowParameter().getCaption());
        // On this prompt the reason field is required and the arrflex field stays hidden.
        assertTrue(reason.isMustInput("preexceedreson") && !reason.isVisible("arrflex"));
        // Pressing OK with no reason is refused with a message; once a reason is filled in, the
        // bill is submitted and stored with status B.
        reason.click("btnok");
        assertEquals("请填写交单金额超出原因。", reason.getMessages().get(0));
        reason.getModel().setValue("preexceedreson", "presented early");
        reason.click("btnok");
        assertEquals("B", DataStore.find("lc_present", present.getPkValue()).getString("billstatus"));

        // Arrival type da hides the credit field and disables the forward flag.
        model.setValue("arrivaltype", "da");
        assertFalse(view.isVisible("lettercredit") || view.isEnable("isforward"));
    }

    @Test
    public void feeRowsIncludeTheAuditedForfaitingOfThePresentation() {
        DynamicObject present = Forms.record("lc_present", "billstatus", "C");
        DynamicObject forfait = Forms.record("lc_forfaiting", "billstatus", "C", "arrivalno", present);
        // A draft forfaiting record; its fee bill FEE-P3 must not appear.
        DynamicObject draft = Forms.record("lc_forfaiting", "billstatus", "A", "arrivalno", present);
        feeBill("FEE-P1", present.getPkValue(), "1003");
        feeBill("FEE-P2", forfait.getPkValue(), "1004");
        feeBill("FEE-P3", draft.getPkValue(), "1004");
        FormView view = Forms.openBill("lc_present", present.getPkValue());

        DynamicObjectCollection rows = view.getModel().getEntryEntity("feedetail");
        assertEquals(2, rows.size());
        // The first row is the presentation's own fee, which gets no loan bill number; the
        // forfaiting fee takes its source bill number.
        assertEquals("", rows.get(0).getString("loanbillno"));
        assertEquals("FEE-P2", rows.get(1).getString("feebillnum"));
        assertEquals("SRC-FEE-P2", rows.get(1).getString("loanbillno"));
    }

    /**
     * Creates an audited fee bill with one entry row pointing at the source bill; the final save
     * stores the row added after the record was created.
     */
    private static void feeBill(String billNo, Object srcBillId, String productType) {
        DynamicObject fee = Forms.record("cfm_feebill", "billno", billNo, "billstatus", "C", "feesource", "linkgen");
        DynamicObject row = fee.getDynamicObjectCollection("entry").addNew();
        row.set("srcbillid", srcBillId);
        row.set("srcbillno", "SRC-" + billNo);
        row.set("producttype", productType);
        DataStore.save(fee);
    }
}
