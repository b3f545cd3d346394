/*
 * Checks the letter-of-credit bill form: defaults, field cascades, deposit arithmetic,
 * back-to-back rows, bank pickers, the online channel, and the save, audit, unaudit and tracking
 * operations. Setup makes the stored user and org the current user and login org in
 * RequestContext, which the defaults read. picked builds the one-row selection a list picker would
 * return. lastShown takes the newest shown form, since a test may open several.
 */
package kd.tmc.lc.formplugin.lettercredit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.lc.formplugin.Forms;

public class LetterCreditEditTest {
    private DynamicObject org;
    private DynamicObject country;

    @Before
    public void currentUserAndOrg() {
        // Clearing first keeps records of earlier tests out of pickers and out of checks such as
        // the bill-tracker emptiness after save.
        DataStore.clear();
        country = Forms.record("bd_country", "number", "CN");
        org = Forms.record("bos_org", "number", "ORG-LC", "name", "Applicant", "country", country,
                "contactaddress", "1 Bund Road");
        DynamicObject user = Forms.record("bos_user", "number", "U-LC", "phone", "13900000000");
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        RequestContext.get().setOrgId((Long) org.getPkValue());
    }

    private static Date date(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    private static ListSelectedRowCollection picked(DynamicObject record) {
        ListSelectedRow row = new ListSelectedRow(record.getPkValue());
        // The row carries the record's name as well as its key; the bank tests expect that name in
        // the field.
        row.setName(record.getString("name"));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row);
        return rows;
    }

    private static FormShowParameter lastShown(FormView view) {
        List<FormShowParameter> shown = view.getShownForms();
        return shown.get(shown.size() - 1);
    }

    @Test
    public void newBillStartsWithItsDefaults() {
        DynamicObject billType = Forms.record("bos_billtype", "billformid", "lc_lettercredit", "isdefault", true);
        FormView view = Forms.open("lc_lettercredit");
        IDataModel model = view.getModel();
        assertEquals(billType.getPkValue(), ((DynamicObject) model.getValue("billtype")).getPkValue());
        // The current user's phone becomes the contact info, and the login org supplies country
        // and address.
        assertEquals("13900000000", model.getValue("bizcontactinfo"));
        assertEquals(country.getPkValue(), ((DynamicObject) model.getValue("applycountry")).getPkValue());
        assertEquals("1 Bund Road", model.getValue("applyaddress"));
        assertEquals("presentpay", model.getValue("paymenttype"));
        assertFalse(view.isVisible("detailinfo"));
    }

    @Test
    public void fieldsFillAndClearEachOther() throws ParseException {
        DynamicObject branch = Forms.record("bos_org", "name", "Branch", "country", country, "contactaddress", "2 Quay");
        DynamicObject steel = Forms.record("bd_material", "modelnum", "SC-2");
        FormView view = Forms.open("lc_lettercredit");
        IDataModel model = view.getModel();

        model.setValue("benefitertype", "bos_org");
        // Choosing an org as beneficiary copies its address and puts its country into
        // cargocountry.
        model.setValue("benefiter", branch);
        assertEquals("2 Quay", model.getValue("benefitaddress"));
        assertEquals(country.getPkValue(), ((DynamicObject) model.getValue("cargocountry")).getPkValue());
        model.setValue("benefitertype", "bd_customer");
        // Changing the beneficiary type empties the beneficiary and its country.
        assertNull(model.getValue("benefiter"));
        assertNull(model.getValue("benefitcountry"));
        DynamicObject customer = Forms.record("bd_customer", "number", "CU-1");
        // The picker then offers only customers, and a beneficiary set by primary key resolves to
        // the stored customer.
        assertTrue(((BasedataEdit) view.getControl("benefiter")).f7(-1).stream()
                .allMatch(offered -> "bd_customer".equals(offered.getDataEntityType().getName())));
        model.setValue("benefiter", customer.getPkValue());
        assertEquals("CU-1", model.getValue("benefiter.number"));

        model.setValue("validdate", date("2027-03-31"));
        // A valid date of 2027-03-31 sets the dealing-term start 21 days earlier, at 2027-03-10.
        // The same day is also the term range's maximum and the valid date picker's minimum.
        assertEquals(date("2027-03-10"), model.getValue("dealbilltermstart"));
        assertEquals(date("2027-03-31"), ((DateRangeEdit) view.getControl("dealbillterm")).getMaxDate());
        assertEquals(date("2027-03-31"), ((DateEdit) view.getControl("validdate")).getMinDate());
        model.setValue("isforward", true);
        // A forward letter makes forward days required.
        assertTrue(view.isMustInput("forwarddays"));
        view.addRow("entrys");
        model.setValue("material", steel, 0);
        // The material row copies the material's model number.
        assertEquals("SC-2", model.getValue("modelnum", 0));

        model.setValue("creditlimit", Forms.record("cfm_creditlimit", "number", "CL"));
        model.setValue("creditamount", new BigDecimal("10"));
        // Changing the credit amount drops the chosen credit limit.
        assertNull(model.getValue("creditlimit"));
    }

    @Test
    public void depositFiguresFollowAmountAndRate() {
        IDataModel model = Forms.open("lc_lettercredit").getModel();
        model.setValue("guarantee", "ensuamt");
        model.setValue("currency", Forms.record("bd_currency", "number", "EUR", "amtprecision", 2));
        model.setValue("amount", new BigDecimal("1000"));
        model.setValue("amountscaleupper", new BigDecimal("10"));
        model.setValue("promisrate", new BigDecimal("20"));
        // A 20% deposit on 1000 gives 200. The credit amounts fit amount × (1 + upper %) less the
        // deposit: 1100 − 200 = 900, then 1150 − 200 = 950.
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) model.getValue("suretymoney")));
        assertEquals(0, new BigDecimal("900").compareTo((BigDecimal) model.getValue("creditamount")));
        model.setValue("amountscaleupper", new BigDecimal("15"));
        assertEquals(0, new BigDecimal("950").compareTo((BigDecimal) model.getValue("creditamount")));
    }

    @Test
    public void motherCreditRowShowsWhatItsPresentationsPaid() {
        DynamicObject receipt = Forms.record("lc_receipt", "creditno", "RC-1", "org", org, "amount", new BigDecimal("5000"));
        Forms.record("lc_present", "lettercredit", receipt, "arrivalstatus", "confirm", "doneamount", new BigDecimal("300"));
        Forms.record("lc_present", "lettercredit", receipt, "arrivalstatus", "register", "doneamount", new BigDecimal("900"));
        FormView view = Forms.open("lc_lettercredit");
        IDataModel model = view.getModel();
        model.setValue("isbackcredit", true);
        // Turning on back-to-back defaults the type to child credit and makes it required.
        assertEquals("childcredit", model.getValue("backcredittype"));
        assertTrue(view.isMustInput("backcredittype"));

        view.addRow("entry_backcredit");
        model.setValue("b_mothercredit", receipt, 0);
        assertEquals("RC-1", model.getValue("b_creditno", 0));
        // Only the confirmed presentation's 300 counts as paid; the registered one with 900 is
        // left out.
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) model.getValue("b_payamount", 0)));
        ((EntryGrid) view.getControl("entry_backcredit")).hyperLinkClick("b_mothercredit", 0);
        assertEquals(receipt.getPkValue(), ((BillShowParameter) lastShown(view)).getPkId());
        model.setValue("backcredittype", "mothercredit");
        // Switching to mother credit empties the back-to-back rows.
        assertEquals(0, model.getEntryRowCount("entry_backcredit"));
        view.addRow("entry_backcredit");
        assertNull(((BasedataEdit) view.getControl("b_childcredit")).f7(0));
        // Without a beneficiary the child-credit picker offers nothing and asks for one.
        assertEquals("请先选择受益人。", view.getMessages().get(0));
    }

    @Test
    public void bankButtonsWriteThePickedBankBack() {
        DynamicObject bank = Forms.record("bd_bebank", "name", "Harbour bank", "country", country, "address", "5 Dam");
        FormView view = Forms.open("lc_lettercredit");
        for (String key : Arrays.asList("noticebank", "reimbursingbank", "confirmingbank", "negotiatingbank")) {
            // Each of the four buttons opens a bd_bebank list; closing it with the picked bank
            // writes the bank name into the field of the same key.
            view.click(key);
            assertEquals("bd_bebank", ((ListShowParameter) lastShown(view)).getBillFormId());
            view.closeShownForm(lastShown(view), picked(bank));
            assertEquals("Harbour bank", view.getModel().getValue(key));
        }
        // Bank address and country come from the picked bank record.
        assertEquals("5 Dam", view.getModel().getValue("bankaddress"));
        assertEquals(country.getPkValue(), ((DynamicObject) view.getModel().getValue("bankcountry")).getPkValue());
    }

    @Test
    public void onlineChannelSwitchesRequiredFieldsAndGuardsTheFeeAccount() {
        DynamicObject bank = Forms.record("bd_finorginfo", "name", "Issuing bank");
        DynamicObject account = Forms.record("am_accountbank", "company", org, "bank", bank);
        Forms.record("am_accountbank", "company", org, "bank", Forms.record("bd_finorginfo", "name", "Other"));
        FormView view = Forms.open("lc_lettercredit");
        IDataModel model = view.getModel();
        assertTrue(view.isMustInput("creditno"));
        model.setValue("tradechannel", "online");
        // The online channel drops the required credit number, requires valid date and payment
        // type, and leaves bizdate empty.
        assertFalse(view.isMustInput("creditno"));
        assertTrue(view.isMustInput("validdate") && view.isMustInput("paymenttype"));
        assertNull(model.getValue("bizdate"));
        DynamicObject swiftBank = Forms.record("bd_finorginfo", "name", "SWIFT bank", "swift_code", "BKCHCNBJ");
        List<DynamicObject> noticeBanks = ((BasedataEdit) view.getControl("basenoticebank")).f7(-1);
        // Only finance institutions with a SWIFT code are offered as notice bank, so the two
        // stored without one are left out.
        assertEquals(1, noticeBanks.size());
        assertEquals(swiftBank.getPkValue(), noticeBanks.get(0).getPkValue());

        BasedataEdit feeAccount = view.getControl("lfeeacctbank");
        assertNull(feeAccount.f7(-1));
        // The fee-account picker needs the issuing bank first and then the applicant org; each
        // missing value returns null with its own message.
        assertEquals("请填写开证行。", view.getMessages().get(0));
        model.setValue("bank", bank);
        model.setValue("org", null);
        assertNull(feeAccount.f7(-1));
        assertEquals("请填写开证人。", view.getMessages().get(1));
        model.setValue("org", org);
        List<DynamicObject> offered = feeAccount.f7(-1);
        assertEquals(1, offered.size());
        // With both set, only the org's account at the issuing bank is offered, not the one at
        // Other.
        assertEquals(account.getPkValue(), offered.get(0).getPkValue());

        DynamicObject beBank = Forms.record("bd_bebank", "country", country, "address_eng", "5 Dam");
        model.setValue("basenoticebank", Forms.record("bd_finorginfo", "name", "Notice bank", "bebank", beBank));
        assertEquals("Notice bank", model.getValue("noticebank"));
        assertEquals(country.getPkValue(), ((DynamicObject) model.getValue("bankcountry")).getPkValue());
        // Picking a base notice bank fills its name and takes country and English address from its
        // bebank record.
        assertEquals("5 Dam", model.getValue("bankaddress"));
    }

    @Test
    public void saveDropsTheDrawLinksAndAuditTellsWhetherTheReceiptWasGenerated() {
        DynamicObject branch = Forms.record("bos_org", "name", "Receiving branch");
        // Automatic receipt generation is switched on for the branch org that is the letter's
        // beneficiary.
        Forms.record("bos_appparameter", "app", "lc", "org", branch, "isautoreceipt", true);
        DynamicObject letter = Forms.record("lc_lettercredit", "org", org, "creditno", "LC-A1", "benefitertype", "bos_org",
                "benefiter", branch, "billstatus", "B");
        Forms.record("botp_billtracker", "tentity", "lc_lettercredit", "tbillid", letter.getPkValue());
        FormView view = Forms.openBill("lc_lettercredit", letter.getPkValue());
        assertTrue(view.invokeOperation("save").isSuccess());
        // Saving removes the bill-tracker row pointing at this letter.
        assertTrue(DataStore.all("botp_billtracker").isEmpty());
        assertTrue(view.invokeOperation("audit").isSuccess());
        assertEquals("C", DataStore.find("lc_lettercredit", letter.getPkValue()).getString("billstatus"));
        // Audit moves the stored status to C and reports that a receipt was generated.
        assertEquals("已同时生成收证单据。", view.getMessages().get(0));

        Forms.record("lc_receipt", "creditno", "LC-A1");
        view.invokeOperation("unaudit");
        view.invokeOperation("audit");
        // With a receipt numbered LC-A1 already stored, the second audit reports that generation
        // failed.
        assertEquals("已有相同信用证号的收证单据，自动生成失败。", view.getMessages().get(1));
    }

    @Test
    public void unauditClearsTheSuretyFlagOnlyWithoutASuretyBill() {
        DynamicObject free = Forms.record("lc_lettercredit", "org", org, "issurety", true, "billstatus", "C");
        DynamicObject held = Forms.record("lc_lettercredit", "org", org, "issurety", true, "billstatus", "C");
        DynamicObject surety = DataStore.newObject("fbd_suretybill");
        // held is referenced by a surety entry of type lc_lettercredit; free appears only as an
        // lc_arrival debt.
        surety.getDynamicObjectCollection("entry").addNew().set("debtbillid", held.getPkValue());
        surety.getDynamicObjectCollection("entry").get(0).set("debttype", "lc_lettercredit");
        DynamicObject arrivalDebt = surety.getDynamicObjectCollection("entry").addNew();
        arrivalDebt.set("debtbillid", free.getPkValue());
        arrivalDebt.set("debttype", "lc_arrival");
        DataStore.save(surety);

        Forms.openBill("lc_lettercredit", free.getPkValue()).invokeOperation("unaudit");
        Forms.openBill("lc_lettercredit", held.getPkValue()).invokeOperation("unaudit");
        assertFalse(DataStore.find("lc_lettercredit", free.getPkValue()).getBoolean("issurety"));
        // Unaudit therefore clears the surety flag on free but keeps it on held.
        assertTrue(DataStore.find("lc_lettercredit", held.getPkValue()).getBoolean("issurety"));
    }

    @Test
    public void trackReceiptOpensTheReceiptOfTheSameCreditNumber() {
        DynamicObject receipt = Forms.record("lc_receipt", "creditno", "LC-T1");
        DynamicObject letter = Forms.record("lc_lettercredit", "org", org, "creditno", "LC-T1");
        FormView view = Forms.openBill("lc_lettercredit", letter.getPkValue());
        // The test expects an unsuccessful operation result while the receipt with the same credit
        // number is still shown.
        assertFalse(view.invokeOperation("trackreceipt").isSuccess());
        BillShowParameter shown = (BillShowParameter) lastShown(view);
        assertEquals("lc_receipt", shown.getFormId());
        assertEquals(receipt.getPkValue(), shown.getPkId());

        view.getModel().setValue("creditno", "LC-NONE");
        view.invokeOperation("trackreceipt");
        // With an unknown credit number the last message reports no related data.
        assertEquals("没有关联数据。", view.getMessages().get(view.getMessages().size() - 1));
    }

    @Test
    public void applyNumberButtonDrawsAnUnusedOpenApplication() {
        DynamicObject used = Forms.record("lc_bizapply", "billno", "AP-USED", "biztype", "open_card", "org", org);
        DynamicObject apply = Forms.record("lc_bizapply", "billno", "AP-FREE", "biztype", "open_card", "org", org,
                "amount", new BigDecimal("800"), "benefiterother", "Steel Works");
        Forms.record("lc_bizapply", "billno", "AP-EDIT", "biztype", "edit_card", "org", org);
        // AP-USED is already referenced by a letter, and AP-EDIT has biztype edit_card.
        Forms.record("lc_lettercredit", "org", org, "creditapplyno", "AP-USED");
        FormView view = Forms.open("lc_lettercredit");
        view.getModel().setValue("creditno", "CN-TYPED");
        view.click("creditapplyno");
        ListShowParameter picker = (ListShowParameter) lastShown(view);
        // The picker's own filters are run as a query to see which applications it would offer.
        List<DynamicObject> offered = QueryServiceHelper.matching("lc_bizapply",
                picker.getListFilterParameter().getQFilters().toArray(new QFilter[0]), null);
        assertTrue(offered.stream().anyMatch(a -> a.getPkValue().equals(apply.getPkValue())));
        assertFalse(offered.stream().anyMatch(a -> a.getPkValue().equals(used.getPkValue())
                || "edit_card".equals(a.getString("biztype"))));

        // Picking AP-FREE copies its number, amount and beneficiary text, leaves the typed credit
        // number alone, and locks benefiterother.
        view.closeShownForm(picker, picked(apply));
        assertEquals("AP-FREE", view.getModel().getValue("creditapplyno"));
        assertEquals("CN-TYPED", view.getModel().getValue("creditno"));
        assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) view.getModel().getValue("amount")));
        assertEquals("Steel Works", view.getModel().getValue("benefiterother"));
        assertFalse(view.isEnable("benefiterother"));
    }
}
