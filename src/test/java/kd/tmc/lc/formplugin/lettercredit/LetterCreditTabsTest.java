/*
 * Opens single letter-of-credit bills in edit mode and checks the behaviour of the card: the
 * credit limit picker and its checks, and the fee, arrival and change-history tabs with the links
 * they open. Each test starts from an emptied DataStore with a fresh organisation and US dollar
 * currency, and the organisation is set as the request's current org. The letter helper saves an
 * audited offline bill of 1000 with a 5 percent upper scale, which puts the ceiling used by the
 * credit and arrival checks at 1050.
 */
package kd.tmc.lc.formplugin.lettercredit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tmc.lc.common.property.LetterCreditProp;
import kd.tmc.lc.formplugin.Forms;

public class LetterCreditTabsTest {
    /**
     * Set fresh by currentOrg before each test and used as the default org and currency of every
     * letter.
     */
    private DynamicObject org;
    private DynamicObject currency;

    @Before
    public void currentOrg() {
        // Emptying the store first keeps entry-row counts and DataStore.all(...).get(0) from
        // seeing records left by earlier tests.
        DataStore.clear();
        org = Forms.record("bos_org", "number", "ORG-T", "name", "Applicant");
        currency = Forms.record("bd_currency", "number", "USD", "name", "US dollar");
        RequestContext.get().setOrgId((Long) org.getPkValue());
    }

    private DynamicObject letter(Object... values) {
        DynamicObject letter = Forms.record("lc_lettercredit", "billstatus", "C", "org", org, "currency", currency,
                "amount", new BigDecimal("1000"), "amountscaleupper", new BigDecimal("5"), "tradechannel", "offline");
        for (int i = 0; i < values.length; i += 2) {
            letter.set((String) values[i], values[i + 1]);
        }
        return DataStore.save(letter);
    }

    /**
     * Opens the saved bill in EDIT status; params alternate custom parameter names and values,
     * with the same odd-length limit as letter.
     */
    private static FormView open(DynamicObject letter, Object... params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("lc_lettercredit");
        parameter.setPkId(letter.getPkValue());
        parameter.setStatus(OperationStatus.EDIT);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.open(parameter);
    }

    private static FormShowParameter lastShown(FormView view) {
        List<FormShowParameter> shown = view.getShownForms();
        return shown.get(shown.size() - 1);
    }

    /**
     * Saves an audited fee bill with feesource linkgen and one entry of 30 pointing at srcBillId.
     * Its srcbillno is SRC- followed by that id, and its currency is the only one in the cleared
     * store.
     */
    private static DynamicObject feeBill(Object srcBillId, String productType) {
        DynamicObject fee = DataStore.newObject("cfm_feebill");
        fee.set("billstatus", "C");
        fee.set("feesource", "linkgen");
        fee.set("currency", DataStore.all("bd_currency").get(0));
        DynamicObject row = fee.getDynamicObjectCollection("entry").addNew();
        row.set("srcbillid", srcBillId);
        row.set("producttype", productType);
        row.set("srcbillno", "SRC-" + srcBillId);
        row.set("feedetailamt", new BigDecimal("30"));
        return DataStore.save(fee);
    }

    @Test
    public void creditLimitUseIsCheckedAndTakesThePickedAmount() {
        DynamicObject limitType = Forms.record("cfm_creditlimittype", "number", "LT");
        DynamicObject limit = Forms.record("cfm_creditlimit", "number", "CL");
        FormView view = open(letter("bank", Forms.record("bd_finorginfo", "name", "Issuing bank")));
        IDataModel model = view.getModel();
        BasedataEdit creditLimit = view.getControl("creditlimit");

        // Without a credit type the picker returns null and opens nothing. With a credit type, it
        // first requires a credit amount and then rejects 1050.01, just above 1000 raised by the 5
        // percent scale.
        assertNull(creditLimit.f7(-1));
        assertTrue(view.getShownForms().isEmpty());
        model.setValue("credittype", Forms.record("cfm_credittype", "creditlimittype", limitType));
        creditLimit.f7(-1);
        assertEquals("请填写实际授信占用金额。", view.getMessages().get(0));
        model.setValue("creditamount", new BigDecimal("1050.01"));
        creditLimit.f7(-1);
        assertEquals("实际占用授信金额不能大于溢短装金额浮动上限。", view.getMessages().get(1));

        // 525 is accepted and passed on as creditratio 50, that is 525 / 1050 * 100, together with
        // the limit type of the chosen credit type.
        model.setValue("creditamount", new BigDecimal("525"));
        creditLimit.f7(-1);
        FormShowParameter picker = lastShown(view);
        assertEquals(0, new BigDecimal("50").compareTo(picker.getCustomParam("creditratio")));
        assertEquals(limitType.getPkValue(), picker.getCustomParam("credittype"));
        // The picker's JSON result sets the credit limit and replaces the typed amount with
        // realBizAmt 500.
        view.closeShownForm(picker, "{\"creditLimitId\":" + limit.getPkValue() + ",\"realBizAmt\":500}");
        assertEquals(limit.getPkValue(), ((DynamicObject) model.getValue("creditlimit")).getPkValue());
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) model.getValue("creditamount")));
    }

    @Test
    public void feeTabTakesTheLettersAndItsConfirmedArrivalsFees() {
        DynamicObject letter = letter();
        // Only the fees of the letter and of its audited paid arrival should reach the fee tab;
        // the fee of the saved register arrival is left out, which gives two rows.
        DynamicObject paid = Forms.record("lc_arrival", "lettercredit", letter, "billstatus", "C", "arrivalstatus", "pay");
        DynamicObject open = Forms.record("lc_arrival", "lettercredit", letter, "billstatus", "A", "arrivalstatus", "register");
        DynamicObject letterFee = feeBill(letter.getPkValue(), "1001");
        feeBill(paid.getPkValue(), "1002");
        feeBill(open.getPkValue(), "1002");

        IDataModel model = open(letter).getModel();
        assertEquals(2, model.getEntryRowCount("feedetail"));
        // The letter's own fee row has an empty loan bill number, while the arrival's row shows
        // its fee's SRC- number.
        assertEquals("", model.getValue("loanbillno", 0));
        assertEquals("SRC-" + paid.getPkValue(), model.getValue("loanbillno", 1));

        // In change (history) mode, rows holding existing fees are locked, and deleting row 0 is
        // refused with a message while its fee bill still exists. Once that fee bill is deleted,
        // the same row can be removed.
        FormView history = open(letter, LetterCreditProp.OP_HISTORY_KEY, "true");
        assertTrue(((EntryGrid) history.getControl("feedetail")).isRowLock(0));
        history.deleteRows("feedetail", 0);
        assertEquals(2, history.getModel().getEntryRowCount("feedetail"));
        assertEquals("第【1】行是改证时历史的费用明细不能删除，请重新选择数据!", history.getMessages().get(0));
        DataStore.delete("cfm_feebill", letterFee.getPkValue());
        history.deleteRows("feedetail", 0);
        assertEquals(1, history.getModel().getEntryRowCount("feedetail"));
        // A row added in history mode takes the letter's currency as its fee currency.
        history.addRow("feedetail");
        assertEquals(currency.getPkValue(), ((DynamicObject) history.getModel().getValue("feecurrency", 1)).getPkValue());
    }

    @Test
    public void arrivalTabRunsTotalsAndOpensTheArrival() throws ParseException {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject letter = letter();
        // Of the three arrivals, only the confirm and pay ones appear, ordered by arrival date:
        // the pay arrival of 300 comes first, then the confirm one of 200.
        Forms.record("lc_arrival", "lettercredit", letter, "arrivalstatus", "confirm", "arrivaldate", day.parse("2026-02-01"),
                "arrivalamount", new BigDecimal("200"));
        DynamicObject first = Forms.record("lc_arrival", "lettercredit", letter, "arrivalstatus", "pay",
                "arrivaldate", day.parse("2026-01-10"), "arrivalamount", new BigDecimal("300"));
        Forms.record("lc_arrival", "lettercredit", letter, "arrivalstatus", "register", "arrivalamount", new BigDecimal("400"));

        FormView view = open(letter);
        IDataModel model = view.getModel();
        ((Tab) view.getControl("tabap")).select("tabarrival");
        assertEquals(2, model.getEntryRowCount("entryarrival"));
        // Running totals are 300 and 500, and the surplus is the 1050 ceiling minus each total,
        // giving 750 and 550. Filling the tab must not mark the bill as changed.
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) model.getValue("totalarrivalamt", 1)));
        assertEquals(0, new BigDecimal("750").compareTo((BigDecimal) model.getValue("surplusarrivalamt", 0)));
        assertEquals(0, new BigDecimal("550").compareTo((BigDecimal) model.getValue("surplusarrivalamt", 1)));
        assertFalse(model.getDataChanged());

        ((EntryGrid) view.getControl("entryarrival")).hyperLinkClick("arrivalno", 0);
        BillShowParameter shown = (BillShowParameter) lastShown(view);
        assertEquals("lc_arrival", shown.getFormId());
        assertEquals(first.getPkValue(), shown.getPkId());
    }

    @Test
    public void changeHistoryListsVersionsAndOpensThem() {
        DynamicObject letter = letter("amount", new BigDecimal("1500"));
        DynamicObject apply = Forms.record("lc_bizapply", "billno", "AP-E1", "biztype", "edit_card", "org", org,
                "lettercredit", letter);
        // Version 2 carries the change apply, and version 1 keeps the old amount of 1000 while the
        // letter now holds 1500.
        Forms.record("lc_lettercredit_h", "lettercredit", letter, "version", 2, "reason", "Raised", "org", org,
                "currency", currency, "amount", new BigDecimal("1500"), "applyid", apply.getPkValue(), "applybillno", "AP-E1");
        DynamicObject first = Forms.record("lc_lettercredit_h", "lettercredit", letter, "version", 1, "org", org,
                "currency", currency, "amount", new BigDecimal("1000"));

        FormView view = open(letter);
        IDataModel model = view.getModel();
        // Rows are expected in version order: version 1 first, with its amount and org copied into
        // the a_ fields, then version 2 showing the apply number.
        assertEquals(2, model.getEntryRowCount("modifyinfo"));
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) model.getValue("a_amount", 0)));
        assertEquals(org.getPkValue(), ((DynamicObject) model.getValue("a_org", 0)).getPkValue());
        assertEquals("AP-E1", model.getValue("h_applybillno", 1));

        EntryGrid grid = view.getControl("modifyinfo");
        // The version link opens the history bill with the change-version caption, with the save
        // and track bars hidden. Amount, which differs between the two versions, is shown in red,
        // while the unchanged currency gets no style.
        grid.hyperLinkClick("h_version", 0);
        BillShowParameter version = (BillShowParameter) lastShown(view);
        assertEquals("lc_lettercredit_h", version.getFormId());
        assertEquals(first.getPkValue(), version.getPkId());
        assertEquals("改证版本明细", version.getCaption());
        FormView versionView = view.getChildren().get(view.getChildren().size() - 1);
        assertFalse(versionView.isVisible("bar_save") || versionView.isVisible(LetterCreditProp.BAR_TRACK));
        assertEquals("#FF0000", versionView.getControlMetadata("amount").get("fc"));
        assertTrue(versionView.getControlMetadata("currency").isEmpty());

        // The apply-number link on version 2 opens the lc_bizapply bill that it names.
        grid.hyperLinkClick("h_applybillno", 1);
        assertEquals("lc_bizapply", lastShown(view).getFormId());
        assertEquals(apply.getPkValue(), ((BillShowParameter) lastShown(view)).getPkId());
    }
}
