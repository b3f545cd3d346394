/*
 * Exercises the forfaiting bill form: defaults taken from the login org, the two-way link between
 * term and end date, interest and net-amount arithmetic, fee rows, and the fields filled and
 * locked by picking a presentation or a receipt. Each test starts from a fresh bill opened in
 * openANewBill. The helpers parse fixed dates and compare amounts by value.
 */
package kd.tmc.lc.formplugin.forfaiting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.tmc.lc.formplugin.Forms;

public class ForfaitingBillEditTest {
    private DynamicObject org;
    private DynamicObject account;
    private FormView view;
    private IDataModel model;

    /**
     * Wraps ParseException in an unchecked exception so test methods need no throws clause; a
     * malformed literal fails the test with the text as message.
     */
    private static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 650 and 650.00 count as equal where equals would not.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Before
    public void openANewBill() {
        org = Forms.record("bos_org", "number", "ORG-F");
        account = Forms.record("bd_accountbanks", "number", "ACC-F", "company", org, "isdefaultrec", true);
        // Order matters: the org id must be in the context before Forms.open, since the default
        // subject and receiving account asserted later are filled when the form opens.
        RequestContext.get().setOrgId((Long) org.getPkValue());
        view = Forms.open("lc_forfaiting");
        model = view.getModel();
    }

    @Test
    public void termDatesInterestFeesAndNetAmountStayConsistent() {
        assertEquals(account.getPkValue(), ((DynamicObject) model.getValue("recaccount")).getPkValue());
        assertEquals(org.getPkValue(), ((DynamicObject) model.getValue("subject")).getPkValue());
        assertEquals("payment", model.getValue("arrivalway"));

        model.setValue("validdate", date("2026-01-01"));
        model.setValue("term", "3m");
        // Three months from 2026-01-01 lands on 2026-04-01; moving the end date to 2026-03-02
        // turns the term back into two months and one day.
        assertEquals(date("2026-04-01"), model.getValue("enddate"));
        model.setValue("enddate", date("2026-03-02"));
        assertEquals("2m1d", model.getValue("term"));

        // 100000 × (60 days + 5 deferred) × 3.6% / 360 = 650
        model.setValue("rate", new BigDecimal("3.6"));
        model.setValue("interestdeferreddays", 5);
        model.setValue("buyoutamount", new BigDecimal("100000"));
        assertAmount("650", model.getValue("withholdinterestamount"));
        // Net amount is the buyout less withheld interest: 100000 − 650 = 99350.
        assertAmount("99350", model.getValue("recnetamount"));
        assertAmount("650", model.getValue("comprehensivecost"));
        assertAmount("3.8999988", model.getValue("comprehensivecostrate"));

        view.addRow("feedetail");
        model.setValue("feeamt", new BigDecimal("100"), 0);
        view.addRow("feedetail");
        model.setValue("feeamt", new BigDecimal("50"), 1);
        assertAmount("150", model.getValue("totalfeeamount"));
        // With two fee rows of 100 and 50 the net amount falls by their 150 total: 100000 − 650 −
        // 150 = 99200; deleting row 0 then leaves only the 50 in the total.
        assertAmount("99200", model.getValue("recnetamount"));
        view.deleteRows("feedetail", 0);
        assertAmount("50", model.getValue("totalfeeamount"));
    }

    @Test
    public void choosingAPresentationOfTheUsersOrgsCopiesAndLocksItsFields() {
        DynamicObject currency = Forms.record("bd_currency", "number", "USD");
        DynamicObject present = Forms.record("lc_present", "org", org, "benefitertype", "bos_org", "benefiter", org,
                "invoiceno", "INV-1", "arrivalcurrency", currency, "arrivalamount", new BigDecimal("5000"), "isforward", true, "arrivalway", "accept");
        DynamicObject noOrg = Forms.record("lc_present", "invoiceno", "INV-2");
        // f7(-1) returns what the arrivalno picker offers; the presentation of the login org is
        // listed, the one stored with no org is not.
        List<DynamicObject> offered = ((BasedataEdit) view.getControl("arrivalno")).f7(-1);
        assertTrue(offered.stream().anyMatch(p -> p.getPkValue().equals(present.getPkValue())));
        assertFalse(offered.stream().anyMatch(p -> p.getPkValue().equals(noOrg.getPkValue())));

        model.setValue("arrivalno", present);
        assertEquals("INV-1", model.getValue("invoiceno"));
        assertEquals(currency.getPkValue(), ((DynamicObject) model.getValue("buyoutcurrency")).getPkValue());
        assertAmount("5000", model.getValue("buyoutamount"));
        assertTrue((Boolean) model.getValue("isrelatedtrd"));
        assertEquals("accept", model.getValue("arrivalway"));
        assertEquals(2, ((ComboEdit) view.getControl("arrivalway")).getComboItems().size());
        assertFalse(view.isEnable("arrivalamount") || view.isEnable("org"));
        assertTrue(view.isEnable("arrivalno"));

        assertTrue(view.invokeOperation("save").isSuccess());
        // Once saved, arrivalno is no longer editable, and reopening the stored bill keeps it and
        // invoiceno locked.
        assertFalse(view.isEnable("arrivalno"));
        FormView reopened = Forms.openBill("lc_forfaiting", model.getValue("id"));
        assertFalse(reopened.isEnable("arrivalno") || reopened.isEnable("invoiceno"));
    }

    @Test
    public void receiptButtonOpensTheAuditedReceiptsOfTheOrgAndFillsTheBill() {
        DynamicObject other = Forms.record("bd_accountbanks", "number", "ACC-R");
        DynamicObject recBill = Forms.record("cas_recbill", "billno", "REC-1", "billstatus", "C", "org", org, "accountbank", other);
        view.click("recbillno");
        ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("cas_recbill", shown.getBillFormId());
        // The list filter is evaluated against the stored receipt, whose billstatus "C" and org
        // match, so the picker would show it.
        assertTrue(shown.getListFilterParameter().getQFilters().get(0).test(recBill));

        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(recBill.getPkValue()));
        view.closeShownForm(shown, rows);
        // Closing the list with that row copies its bill number and bank account onto the bill and
        // locks the account field.
        assertEquals("REC-1", model.getValue("recbillno"));
        assertEquals(other.getPkValue(), ((DynamicObject) model.getValue("recaccount")).getPkValue());
        assertFalse(view.isEnable("recaccount"));

        model.setValue("recbillno", "");
        // Clearing the receipt number undoes both effects: the account is editable again and
        // emptied.
        assertTrue(view.isEnable("recaccount"));
        assertNull(model.getValue("recaccount"));
    }

    @Test
    public void wrongTermOrNoValidDateClearsTheDerivedDates() {
        model.setValue("validdate", date("2026-01-01"));
        model.setValue("term", "90d");
        // 90 days from 2026-01-01 (31 + 28 + 31) also reaches 2026-04-01.
        assertEquals(date("2026-04-01"), model.getValue("enddate"));
        model.setValue("term", "three months");
        // A term that cannot be parsed clears the end date and raises exactly one message.
        assertNull(model.getValue("enddate"));
        assertEquals(1, view.getMessages().size());

        model.setValue("term", "1y");
        model.setValue("validdate", null);
        assertNull(model.getValue("enddate"));
        // Removing the valid date clears the end date and the term, which becomes an empty string
        // rather than null.
        assertEquals("", model.getValue("term"));

        model.setValue("arrivalcurrency", Forms.record("bd_currency", "number", "EUR"));
        model.setValue("arrivalcurrency", null);
        // Clearing the arrival currency also clears the buyout currency it had filled.
        assertNull(model.getValue("buyoutcurrency"));
    }
}
