/*
 * Checks the entry rows of the letter-of-credit and receipt init forms: defaults of new rows, the
 * paid-amount limit, date bounds, and hyperlinks that open the linked bill by its number. Each
 * test opens its own form and adds rows through the view, so the row index comes from addRow.
 */
package kd.tmc.lc.formplugin.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.mvc.form.FormView;
import kd.tmc.lc.formplugin.Forms;

public class LetterCreditInitEditTest {

    @Test
    public void arrivalRowsOfTheLetterCreditInit() {
        DynamicObject arrival = Forms.record("lc_arrival", "arrivalno", "ARR-I1", "billstatus", "C");
        FormView view = Forms.open("lc_lettercredit_init");
        IDataModel model = view.getModel();
        Date validDate = new Date();
        model.setValue("validdate", validDate);
        // The valid date becomes the latest date that can be picked for an arrival row.
        assertEquals(validDate, ((DateEdit) view.getControl("a_arrivaldate")).getMaxDate());

        model.setValue("isforward", true);
        int row = view.addRow("arrivalentry");
        // With isforward set, new rows default to accept and the way combo offers only accept and
        // protest.
        assertEquals("accept", model.getValue("a_arrivalway", row));
        assertEquals("accept,protest", ((ComboEdit) view.getControl("a_arrivalway")).getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.joining(",")));

        model.setValue("a_arrivalamount", new BigDecimal("500"), row);
        // Entering the arrival amount fills the paid amount with the same 500.
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) model.getValue("a_doneamount", row)));
        model.setValue("a_doneamount", new BigDecimal("300"), row);
        model.setValue("a_doneamount", new BigDecimal("800"), row);
        assertEquals(Arrays.asList("已付金额不能大于到单金额。"), view.getMessages());
        // 800 exceeds the 500 arrival amount, so it is refused with a message and the previous 300
        // stays.
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) model.getValue("a_doneamount", row)));

        // The link looks up the stored arrival by its number ARR-I1 and opens it as a bill.
        model.setValue("a_arrivalno", "ARR-I1", row);
        ((EntryGrid) view.getControl("arrivalentry")).hyperLinkClick("a_arrivalno", row);
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("lc_arrival", shown.getFormId());
        assertEquals(arrival.getPkValue(), shown.getPkId());
    }

    @Test
    public void presentationRowsOfTheReceiptInit() {
        FormView view = Forms.open("lc_receipt_init");
        IDataModel model = view.getModel();
        int row = view.addRow("presententry");
        assertEquals("payment", model.getValue("p_arrivalway", row));
        model.setValue("p_presentamount", new BigDecimal("100"), row);
        model.setValue("p_doneamount", new BigDecimal("101"), row);
        // 101 exceeds the presented 100, so the paid amount stays at 100.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) model.getValue("p_doneamount", row)));

        model.setValue("p_presentno", "PRE-NONE", row);
        ((EntryGrid) view.getControl("presententry")).hyperLinkClick("p_presentno", row);
        // PRE-NONE matches no presentation, so the link adds its message after the earlier limit
        // message and opens nothing.
        assertEquals(Arrays.asList("已收金额不能大于交单金额。", "请检查是否生成交单。"), view.getMessages());
        assertTrue(view.getShownForms().isEmpty());
    }
}
