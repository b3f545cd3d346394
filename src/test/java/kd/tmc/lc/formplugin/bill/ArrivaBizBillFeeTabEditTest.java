/*
 * Checks that the arrival bill's feedetail entry is filled from cfm_feebill records whose entry
 * srcbillid points at the arrival. It also checks that adding a fee row is refused until an
 * arrival amount exists.
 */
package kd.tmc.lc.formplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tmc.lc.formplugin.Forms;

public class ArrivaBizBillFeeTabEditTest {

    /**
     * Creates and saves a fee bill with one entry row for the source id and amount given, always
     * with producttype 1002.
     */
    static DynamicObject feeBill(String billNo, String status, String source, Object srcBillId, String amount) {
        DynamicObject fee = Forms.record("cfm_feebill", "billno", billNo, "billstatus", status, "feesource", source);
        DynamicObject row = fee.getDynamicObjectCollection("entry").addNew();
        row.set("srcbillid", srcBillId);
        row.set("producttype", "1002");
        row.set("feedetailamt", new BigDecimal(amount));
        return DataStore.save(fee);
    }

    @Test
    public void feeRowsComeFromTheArrivalsFeeBills() {
        DynamicObject arrival = Forms.record("lc_arrival", "billstatus", "C", "arrivalstatus", "confirm",
                "arrivalamount", new BigDecimal("1000"));
        // Four fee bills are built: a saved linked one, an audited manual one, a saved manual one,
        // and an audited linked one for another id. Only the first two should become rows.
        DynamicObject fee = feeBill("FEE-A1", "A", "linkgen", arrival.getPkValue(), "50");
        fee.set("currency", Forms.record("bd_currency", "number", "USD"));
        DataStore.save(fee);
        feeBill("FEE-A2", "C", "hand", arrival.getPkValue(), "20");
        feeBill("FEE-A3", "A", "hand", arrival.getPkValue(), "99");
        feeBill("FEE-A4", "C", "linkgen", 1L, "70");
        FormView view = Forms.openBill("lc_arrival", arrival.getPkValue());

        DynamicObjectCollection rows = view.getModel().getEntryEntity("feedetail");
        assertEquals(2, rows.size());
        assertEquals("FEE-A1", rows.get(0).getString("feebillnum"));
        // The fee currency is carried into the row as a whole DynamicObject, not as an id.
        assertTrue(rows.get(0).values().get("feecurrency") instanceof DynamicObject);
        // feeproducttype holds the arrival entity name rather than the fee row's own producttype.
        assertEquals("lc_arrival", rows.get(0).getString("feeproducttype"));
        assertEquals(0, new BigDecimal("20").compareTo(rows.get(1).getBigDecimal("feeamt")));
        // feenumber is empty for the linked fee bill and holds the billno for the manual one.
        assertEquals("", rows.get(0).getString("feenumber"));
        assertEquals("FEE-A2", rows.get(1).getString("feenumber"));
    }

    @Test
    public void aFeeRowAskedForBeforeTheArrivalAmount() {
        FormView view = Forms.open("lc_arrival");
        // Adding a fee row on a new bill without an arrival amount posts a message.
        view.addRow("feedetail");
        assertEquals("请先填写到单金额。", view.getMessages().get(0));
    }
}
