/*
 * Drives the lc_receipt edit form through FormView against records built with Forms.record and
 * saved in DataStore, and checks the results of the form's plugins. Each test builds its own orgs
 * and bills, then opens the bill in EDIT status with openReceipt. It then reads visibility,
 * required flags, model values, messages and the forms the view opened. The areas covered are
 * beneficiary defaults, the back-credit fields, the child-credit picker and links, the
 * presentation tab's running totals and the change-history tab. Checks on shown forms and messages
 * read the last entry, so each one tests the step just before it.
 */
package kd.tmc.lc.formplugin.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.formplugin.Forms;

public class ReceiptBillEditTest {

    /**
     * Opens an existing receipt by its pk in EDIT status rather than as a new bill, so the receipt
     * has to be saved first.
     */
    private static FormView openReceipt(DynamicObject receipt) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("lc_receipt");
        parameter.setPkId(receipt.getPkValue());
        parameter.setStatus(OperationStatus.EDIT);
        return FormView.open(parameter);
    }

    /**
     * Builds an audited-status (C) receipt for org with amount 1000, then applies values as
     * name/value pairs before saving, so a pair such as "billstatus", "A" replaces the default. An
     * odd count of values throws ArrayIndexOutOfBoundsException at the last name, and a name that
     * is not a String throws ClassCastException.
     */
    private static DynamicObject receipt(DynamicObject org, Object... values) {
        DynamicObject receipt = Forms.record("lc_receipt", "org", org, "billstatus", "C", "amount", new BigDecimal("1000"));
        for (int i = 0; i < values.length; i += 2) {
            receipt.set((String) values[i], values[i + 1]);
        }
        return DataStore.save(receipt);
    }

    @Test
    public void receiptBillBeneficiaryBackCreditsAndTheirLinks() {
        DynamicObject org = Forms.record("bos_org", "number", "ORG-R", "name", "Receipt org");
        DynamicObject other = Forms.record("bos_org", "number", "ORG-O", "name", "Other org");
        DynamicObject chosen = Forms.record("lc_lettercredit", "billno", "LC-R1", "org", org, "billstatus", "C");
        DynamicObject free = Forms.record("lc_lettercredit", "billno", "LC-R2", "org", org, "billstatus", "C");
        Forms.record("lc_lettercredit", "billno", "LC-R3", "org", other, "billstatus", "C");
        // The receipt stays in status A and its only presentation is in register status; with this
        // set-up both the detail tab and the presentation tab are expected to be hidden at open.
        DynamicObject receipt = receipt(org, "billstatus", "A", "benefitertype", "bd_supplier");
        // chosen is already used in row 0, so the picker below must leave it out; the row is added
        // after receipt() saved, hence the second save.
        receipt.getDynamicObjectCollection("entry_backcredit").addNew().set("b_childcredit", chosen);
        DataStore.save(receipt);
        Forms.record("lc_present", "lettercredit", receipt, "arrivalstatus", "register");
        // The current org is set to the receipt's org before the form opens.
        RequestContext.get().setOrgId((Long) org.getPkValue());

        FormView view = openReceipt(receipt);
        assertFalse(view.isVisible("detailinfo"));
        assertFalse(view.isVisible("tabpresent"));
        IDataModel model = view.getModel();
        // Switching the beneficiary type to org is expected to fill benefiter with org and make
        // the notice bank required.
        model.setValue("benefitertype", "bos_org");
        assertEquals(org.getPkValue(), ((DynamicObject) model.getValue("benefiter")).getPkValue());
        assertTrue(view.isMustInput("basenoticebank"));
        // Ticking back credit defaults the type to mothercredit and makes that field required.
        model.setValue("isbackcredit", true);
        assertEquals("mothercredit", model.getValue("backcredittype"));
        assertTrue(view.isMustInput("backcredittype"));

        // Of the three credits, only free is expected: chosen is already used in row 0, and LC-R3
        // belongs to the other org.
        int row = view.addRow("entry_backcredit");
        List<DynamicObject> offered = ((BasedataEdit) view.getControl("b_childcredit")).f7(row);
        assertEquals(Collections.singletonList(free.getPkValue()), offered.stream().map(DynamicObject::getPkValue)
                .collect(java.util.stream.Collectors.toList()));

        ((EntryGrid) view.getControl("entry_backcredit")).hyperLinkClick("b_childcredit", 0);
        // The link on row 0 opens the child credit's own bill, the newest shown form, with
        // chosen's pk.
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("lc_lettercredit", shown.getFormId());
        assertEquals(chosen.getPkValue(), shown.getPkId());

        // Unticking clears the type. Importing the flag sets the default again, while an imported
        // type value is kept as given rather than replaced by the default.
        model.setValue("isbackcredit", false);
        assertTrue(EmptyUtil.isEmpty(model.getValue("backcredittype")));
        view.importData(Collections.singletonMap("isbackcredit", true));
        assertEquals("mothercredit", model.getValue("backcredittype"));
        view.importData(Collections.singletonMap("backcredittype", "childcredit"));
        assertEquals("childcredit", model.getValue("backcredittype"));
    }

    @Test
    public void childCreditLinkNeedsViewPermissionOnItsOrg() {
        DynamicObject org = Forms.record("bos_org", "number", "ORG-P");
        // The credit is made with no org, so clicking its link is expected to leave only the
        // refusal message and open no form.
        DynamicObject credit = Forms.record("lc_lettercredit", "billno", "LC-P", "billstatus", "C");
        DynamicObject receipt = receipt(org);
        receipt.getDynamicObjectCollection("entry_backcredit").addNew().set("b_childcredit", credit);
        DataStore.save(receipt);
        FormView view = openReceipt(receipt);
        ((EntryGrid) view.getControl("entry_backcredit")).hyperLinkClick("b_childcredit", 0);
        assertEquals("无子证主业务组织的查看权限。", view.getMessages().get(view.getMessages().size() - 1));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    public void presentationTabRunsTotalAndRemainderAndOpensThePresentation() {
        DynamicObject org = Forms.record("bos_org", "number", "ORG-T");
        // Worked numbers: amount 1000 with an upper scale of 5 allows 1050. The register
        // presentation (400) is left out. The confirm (300) and receipt (200) ones become rows
        // ordered by date, so P-1 comes first. Row 0 has a total of 300 and a remainder of 1050 −
        // 300 = 750. Row 1 has a total of 300 + 200 = 500 and a remainder of 550.
        DynamicObject receipt = receipt(org, "amountscaleupper", new BigDecimal("5"));
        Forms.record("lc_present", "lettercredit", receipt, "arrivalstatus", "receipt", "arrivalno", "P-2",
                "arrivaldate", new Date(2000), "arrivalamount", new BigDecimal("200"));
        DynamicObject first = Forms.record("lc_present", "lettercredit", receipt, "arrivalstatus", "confirm", "arrivalno", "P-1",
                "arrivaldate", new Date(1000), "arrivalamount", new BigDecimal("300"));
        Forms.record("lc_present", "lettercredit", receipt, "arrivalstatus", "register", "arrivalamount", new BigDecimal("400"));

        FormView view = openReceipt(receipt);
        assertTrue(view.isVisible("tabpresent"));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entrypresent");
        assertEquals(2, rows.size());
        assertEquals("P-1", rows.get(0).getString("presentno"));
        assertEquals(0, new BigDecimal("750").compareTo(rows.get(0).getBigDecimal("surpluspresentamt")));
        assertEquals(0, new BigDecimal("500").compareTo(rows.get(1).getBigDecimal("totalpresentamt")));
        assertEquals(0, new BigDecimal("550").compareTo(rows.get(1).getBigDecimal("surpluspresentamt")));
        // Filling the tab at open is expected to leave the model unchanged, so the bill does not
        // open with unsaved edits.
        assertFalse(view.getModel().getDataChanged());

        ((EntryGrid) view.getControl("entrypresent")).hyperLinkClick("presentno", 0);
        // The presentation link on row 0 opens P-1, the first row after sorting by date.
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("lc_present", shown.getFormId());
        assertEquals(first.getPkValue(), shown.getPkId());
    }

    @Test
    public void changeHistoryTabListsTheVersionsAndIsRebuiltAfterASave() {
        DynamicObject org = Forms.record("bos_org", "number", "ORG-H");
        DynamicObject receipt = receipt(org);
        Forms.record("lc_receipt_h", "lettercredit", receipt, "sourcebillid", receipt.getPkValue(), "version", 1,
                "reason", "first change", "amount", new BigDecimal("1100"));
        // A version of another receipt, which must not appear in this receipt's history tab.
        Forms.record("lc_receipt_h", "lettercredit", Forms.record("lc_receipt", "billno", "RC-OTHER"), "version", 1);

        FormView view = openReceipt(receipt);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("modifyinfo");
        assertEquals(1, rows.size());
        assertEquals("first change", rows.get(0).getString("h_reason"));
        assertEquals(0, new BigDecimal("1100").compareTo(rows.get(0).getBigDecimal("a_amount")));

        // Version 2 is stored after the form opened and only appears once save rebuilds the tab,
        // with the rows in version order.
        Forms.record("lc_receipt_h", "lettercredit", receipt, "sourcebillid", receipt.getPkValue(), "version", 2,
                "reason", "amount raised", "amount", new BigDecimal("1200"));
        assertTrue(view.invokeOperation("save").isSuccess());
        rows = view.getModel().getEntryEntity("modifyinfo");
        assertEquals(2, rows.size());
        assertEquals(2, rows.get(1).getInt("h_version"));
    }
}
