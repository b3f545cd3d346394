/*
 * Checks list operations on the init bills: finishing an init, and tracking from an init to the
 * formal bills with the same credit number. openList opens a list view on the given bill form.
 * Each test selects a row by primary key before invoking the operation, then reads the result from
 * the list rows, shown forms and messages.
 */
package kd.tmc.lc.formplugin.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tmc.lc.formplugin.Forms;

public class LetterCreditInitListTest {

    private static ListView openList(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        return (ListView) FormView.open(parameter);
    }

    @Test
    public void finishInitRefreshesTheList() {
        DynamicObject init = Forms.record("lc_lettercredit_init", "creditno", "LC-F1", "billstatus", "C");
        ListView list = openList("lc_lettercredit_init");
        // The row count is taken before LC-F2 is stored, so the later +1 shows that the operation
        // reloaded the list.
        int shown = list.getRows().size();
        Forms.record("lc_lettercredit_init", "creditno", "LC-F2", "billstatus", "A");
        list.select(init.getPkValue());
        assertTrue(list.invokeOperation("finishinit").isSuccess());
        assertEquals(shown + 1, list.getRows().size());
    }

    @Test
    public void trackOpensTheAuditedFormalLetterOrReceipts() {
        DynamicObject init = Forms.record("lc_lettercredit_init", "creditno", "LC-T1", "billstatus", "C");
        DynamicObject letter = Forms.record("lc_lettercredit", "creditno", "LC-T1", "billstatus", "C");
        Forms.record("lc_lettercredit", "creditno", "LC-T1", "billstatus", "A");
        ListView list = openList("lc_lettercredit_init");
        list.select(init.getPkValue());
        list.invokeOperation("tracklc");
        BillShowParameter bill = (BillShowParameter) list.getShownForms().get(0);
        assertEquals("lc_lettercredit", bill.getFormId());
        // Of the two letters numbered LC-T1, only the audited one is opened, and in view status.
        assertEquals(letter.getPkValue(), bill.getPkId());
        assertEquals(OperationStatus.VIEW, bill.getStatus());

        DynamicObject receiptInit = Forms.record("lc_receipt_init", "creditno", "RC-T1", "billstatus", "C");
        Forms.record("lc_receipt", "creditno", "RC-T1", "billstatus", "C");
        Forms.record("lc_receipt", "creditno", "RC-T1", "billstatus", "C");
        ListView receipts = openList("lc_receipt_init");
        receipts.select(receiptInit.getPkValue());
        receipts.invokeOperation("tracklc");
        ListShowParameter shown = (ListShowParameter) receipts.getShownForms().get(0);
        assertEquals("lc_receipt", shown.getBillFormId());
        // Two audited receipts share RC-T1, so a receipt list with one filter is shown instead of
        // a single bill.
        assertEquals(1, shown.getListFilterParameter().getQFilters().size());
    }

    @Test
    public void trackNeedsAnAuditedInitAndAFormalBill() {
        DynamicObject saved = Forms.record("lc_lettercredit_init", "creditno", "LC-N1", "billstatus", "A");
        DynamicObject lone = Forms.record("lc_lettercredit_init", "creditno", "LC-N2", "billstatus", "C");
        ListView list = openList("lc_lettercredit_init");
        list.select(saved.getPkValue());
        list.invokeOperation("tracklc");
        list.select(lone.getPkValue());
        list.invokeOperation("tracklc");
        // An unaudited init is refused first; an audited one with no formal bill gets "没有关联数据。";
        // neither opens a form.
        assertEquals(Arrays.asList("已审核状态才能联查信用证。", "没有关联数据。"), list.getMessages());
        assertTrue(list.getShownForms().isEmpty());
    }
}
