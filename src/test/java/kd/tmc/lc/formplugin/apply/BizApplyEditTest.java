/*
 * Drives the lc_bizapply form through its registered plugins against records put into the store.
 * Before each test a fresh org and CNY currency are created and the org becomes current. Each test
 * then records its own data, opens the form, and checks defaults, offered F7 choices, visibility,
 * required and locked fields, the change-info tab, the margin fields and the credit-limit picker.
 */
package kd.tmc.lc.formplugin.apply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.tmc.lc.formplugin.Forms;

public class BizApplyEditTest {
    /**
     * Created fresh before each test; the currency has 2 decimals, which fixes the rounding of all
     * amounts asserted here.
     */
    private DynamicObject org;
    private DynamicObject currency;

    @Before
    public void orgOfTheUser() {
        org = Forms.record("bos_org", "number", "ORG-APPLY", "name", "Apply org");
        currency = Forms.record("bd_currency", "number", "CNY", "amtprecision", 2);
        // App parameters are looked up for the current org, so the bos_appparameter rows later on
        // must name this same org.
        RequestContext.get().setOrgId((Long) org.getPkValue());
    }

    /**
     * Values of the biztype combo in order; tests compare whole lists, so order matters.
     */
    private static List<String> bizTypes(FormView view) {
        return ((ComboEdit) view.getControl("biztype")).getComboItems().stream().map(ComboItem::getValue)
                .collect(Collectors.toList());
    }

    /**
     * Primary keys of the records the field's F7 offers, in the order f7(-1) returns them.
     */
    private static List<Object> offered(FormView view, String field) {
        return ((BasedataEdit) view.getControl(field)).f7(-1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    public void newApplicationOpensALetterAndOffersRepealAndCloseOnlyWhereAllowed() {
        FormView view = Forms.open("lc_bizapply");
        // A new application defaults to open_card with reason 开证, and those defaults leave the
        // model unchanged.
        assertEquals("open_card", view.getModel().getValue("biztype"));
        assertEquals("开证", view.getModel().getValue("applyreason"));
        assertFalse(view.isVisible("lettercredit"));
        // With no app parameter record, only open and change are offered.
        assertEquals(Arrays.asList("open_card", "edit_card"), bizTypes(view));
        assertFalse(view.getModel().getDataChanged());

        // Repeal is allowed and close is not, so only repeal_card is added; the form is reopened
        // so the new parameter is read.
        Forms.record("bos_appparameter", "app", "lc", "org", org, "isapplyrepeal", true, "isapplyclose", false);
        view = Forms.open("lc_bizapply");
        assertEquals(Arrays.asList("open_card", "edit_card", "repeal_card"), bizTypes(view));
        view.getModel().setValue("biztype", "repeal_card");
        // Choosing repeal shows the letter field and makes both the letter and the reason
        // required.
        assertTrue(view.isVisible("lettercredit") && view.isMustInput("lettercredit") && view.isMustInput("applyreason"));
    }

    @Test
    public void changeOpenedFromALetterCopiesAndLocksIt() {
        DynamicObject material = Forms.record("bd_material", "number", "MAT01");
        DynamicObject letter = Forms.record("lc_lettercredit", "billno", "LC-E1", "org", org, "currency", currency,
                "amount", new BigDecimal("1000"), "benefiterother", "Supplier A");
        letter.getDynamicObjectCollection("entrys").addNew().set("material", material);
        letter.getDynamicObjectCollection("entrys").addNew().set("modelnum", "S-1");
        // Rows added after record() are stored by this second save.
        kd.bos.orm.DataStore.save(letter);
        DynamicObject contract = Forms.record("gm_contract", "number", "GC-01");
        // A guarantee use pointing at the letter should fill the guarantee tab of the change.
        Forms.record("gm_guaranteeuse", "gsrcbillid", letter.getPkValue(), "gcontract", contract.getPkValue(), "gamount", new BigDecimal("500"));
        Forms.record("bos_attachment", "formid", "lc_lettercredit", "pkid", letter.getPkValue().toString(), "attachkey", "attachmentpanel",
                "name", "contract.pdf");

        // Opening with lettercredit and biztype params copies the letter into the new change
        // application.
        FormView view = Forms.open("lc_bizapply", "lettercredit", letter.getPkValue(), "biztype", "edit_card");
        IDataModel model = view.getModel();
        assertEquals("edit_card", model.getValue("biztype"));
        assertEquals(letter.getPkValue(), ((DynamicObject) model.getValue("lettercredit")).getPkValue());
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) model.getValue("amount")));
        assertEquals("Supplier A", model.getValue("benefiterother"));
        assertEquals(material.getPkValue(), ((DynamicObject) model.getValue("material", 0)).getPkValue());
        // The identity fields of a change are locked.
        for (String key : new String[] {"lettercredit", "biztype", "org", "bank", "benefiter"}) {
            assertFalse(key, view.isEnable(key));
        }
        assertTrue(view.isVisible("tabpage_guarantee"));
        assertEquals(contract.getPkValue(), ((DynamicObject) model.getValue("gcontract", 0)).getPkValue());
        // Copied attachments are kept in the page cache under TampAttCache plus the page id.
        String attachments = view.getPageCache().get("TampAttCache" + view.getPageId());
        assertTrue(attachments != null && attachments.contains("contract.pdf"));
        assertFalse(model.getDataChanged());
        // Row index 1 is the second row, so its label reads 第2行; only entrys rows are kept,
        // leaving this one change.
        model.setValue("modelnum", "S-2", 1);
        ((Tab) view.getControl("tabap")).select("tabpage_modifyinfo");
        assertEquals(Arrays.asList("entrys第2行.型号:S-1>S-2"), model.getEntryEntity("entry_modifyinfo").stream()
                .filter(r -> r.getString("modifyfield").startsWith("entrys"))
                .map(r -> r.get("modifyfield") + ":" + r.get("modifybefore") + ">" + r.get("modifyafter")).collect(Collectors.toList()));
    }

    @Test
    public void repealAndCloseLeaveOutLettersWithArrivalsAndLoadTheLettersFees() {
        Forms.record("bos_appparameter", "app", "lc", "org", org, "isapplyrepeal", true, "isapplyclose", true);
        // LC-R1 has no arrival, LC-R2 one registered arrival with zero to-do, LC-R3 confirmed
        // arrivals whose to-do amounts sum to 100 + (-60) = 40.
        DynamicObject free = Forms.record("lc_lettercredit", "billno", "LC-R1", "org", org);
        DynamicObject registered = Forms.record("lc_lettercredit", "billno", "LC-R2", "org", org);
        DynamicObject pending = Forms.record("lc_lettercredit", "billno", "LC-R3", "org", org);
        Forms.record("lc_arrival", "lettercredit", registered, "arrivalstatus", "register", "todoamount", BigDecimal.ZERO);
        Forms.record("lc_arrival", "lettercredit", pending, "arrivalstatus", "confirm", "todoamount", new BigDecimal("100"));
        Forms.record("lc_arrival", "lettercredit", pending, "arrivalstatus", "confirm", "todoamount", new BigDecimal("-60"));
        DynamicObject fee = Forms.record("cfm_feebill", "billno", "FEE-R1", "billstatus", "A", "feesource", "linkgen");
        fee.getDynamicObjectCollection("entry").addNew().set("srcbillid", free.getPkValue());
        kd.bos.orm.DataStore.save(fee);
        // A hand-entered fee on the same letter must not load; only the linkgen fee does.
        DynamicObject handFee = Forms.record("cfm_feebill", "billno", "FEE-R2", "billstatus", "A", "feesource", "hand");
        handFee.getDynamicObjectCollection("entry").addNew().set("srcbillid", free.getPkValue());
        kd.bos.orm.DataStore.save(handFee);

        FormView view = Forms.open("lc_bizapply");
        view.getModel().setValue("biztype", "repeal_card");
        // Repeal leaves out the letter with a registered arrival, while close leaves out the
        // letter whose confirmed arrivals still carry to-do amounts.
        assertEquals(Arrays.asList(free.getPkValue(), pending.getPkValue()), offered(view, "lettercredit"));
        view.getModel().setValue("biztype", "close_card");
        assertEquals(Arrays.asList(free.getPkValue(), registered.getPkValue()), offered(view, "lettercredit"));

        view.getModel().setValue("lettercredit", free.getPkValue());
        DynamicObjectCollection fees = view.getModel().getEntryEntity("feedetail");
        // Picking LC-R1 loads exactly one fee row, the linkgen fee FEE-R1.
        assertEquals(1, fees.size());
        assertEquals("FEE-R1", fees.get(0).get("feebillnum"));
    }

    @Test
    public void depositSuretyAgreementAndOneSuretyRow() {
        // Two agreements share org, currency and deposit variety and differ only in amount and
        // balance: 500/300 and 80/50.
        DynamicObject deposit = Forms.record("bd_investvarieties", "islimitsurety", false);
        DynamicObject enough = Forms.record("fbd_suretybill", "org", org, "currency", currency, "investvarieties", deposit,
                "amount", new BigDecimal("500"), "surplusamount", new BigDecimal("300"));
        Forms.record("fbd_suretybill", "org", org, "currency", currency, "investvarieties", deposit,
                "amount", new BigDecimal("80"), "surplusamount", new BigDecimal("50"));
        FormView view = Forms.open("lc_bizapply");
        IDataModel model = view.getModel();
        model.setValue("currency", currency);
        model.setValue("amount", new BigDecimal("1000"));
        // Before the margin code is in guarantee, no agreement is offered.
        assertTrue(offered(view, "suretybill").isEmpty());
        model.setValue("guarantee", ",ensuamt,");
        assertTrue(view.isVisible("suretymoney") && view.isMustInput("promisrate"));
        model.setValue("promisrate", new BigDecimal("10"));
        // Rate 10 on amount 1000 gives margin 100.00 and credit 1000 - 100 = 900.00 at the
        // currency's 2 decimals.
        assertEquals(new BigDecimal("100.00"), model.getValue("suretymoney"));
        assertEquals(new BigDecimal("900.00"), model.getValue("creditamount"));
        // Only the agreement whose balance of 300 covers the margin of 100 is offered; the one
        // with 50 is not.
        assertEquals(Arrays.asList(enough.getPkValue()), offered(view, "suretybill"));

        assertTrue(view.invokeOperation("addsuretyentry").isSuccess());
        view.addRow("entry_surety");
        // Choosing the agreement in row 0 fills its balance and currency from the stored
        // agreement.
        model.setValue("suretybill", enough.getPkValue(), 0);
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) model.getValue("suretysurplusamount", 0)));
        assertEquals(currency.getPkValue(), ((DynamicObject) model.getEntryEntity("entry_surety").get(0).values().get("suretycurrency")).getPkValue());
        // Once the entry holds a row, addsuretyentry is refused with 只能添加一条记录。
        assertFalse(view.invokeOperation("addsuretyentry").isSuccess());
        assertEquals("只能添加一条记录。", view.getMessages().get(0));

        ((EntryGrid) view.getControl("entry_surety")).hyperLinkClick("suretybill", 0);
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("fbd_suretybill", shown.getFormId());
        assertEquals(enough.getPkValue(), shown.getPkId());
    }

    @Test
    public void modifyTabShowsWhatTheChangeAltersOnItsLetter() {
        // The letter has amount 1000, a supplier beneficiary and one row; the application changes
        // amount to 1500, beneficiary type to bos_org, and the row to S-2, and it adds a row.
        DynamicObject letter = Forms.record("lc_lettercredit", "billno", "LC-M1", "org", org, "currency", currency,
                "amount", new BigDecimal("1000"), "benefitertype", "bd_supplier", "lowstr", "下限", "upperstr", "上限");
        DynamicObject letterRow = letter.getDynamicObjectCollection("entrys").addNew();
        letterRow.set("modelnum", "S-1");
        kd.bos.orm.DataStore.save(letter);
        DynamicObject apply = Forms.record("lc_bizapply", "biztype", "edit_card", "org", org, "lettercredit", letter,
                "currency", currency, "amount", new BigDecimal("1500"), "benefitertype", "bos_org", "applyreason", "More");
        DynamicObject applyRow = apply.getDynamicObjectCollection("entrys").addNew();
        applyRow.set("modelnum", "S-2");
        // sourceentryid ties the first application row to the letter row so it is compared; the
        // second row has none and is listed as 新增 with empty old and new values.
        applyRow.set("sourceentryid", letterRow.getPkValue());
        apply.getDynamicObjectCollection("entrys").addNew().set("modelnum", "I-1");
        kd.bos.orm.DataStore.save(apply);

        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("lc_bizapply");
        parameter.setPkId(apply.getPkValue());
        parameter.setStatus(OperationStatus.EDIT);
        FormView view = FormView.open(parameter);
        assertTrue(view.isVisible("tabpage_modifyinfo"));
        ((Tab) view.getControl("tabap")).select("tabpage_modifyinfo");
        List<String> changes = view.getModel().getEntryEntity("entry_modifyinfo").stream()
                .map(r -> r.get("modifyfield") + ":" + r.get("modifybefore") + ">" + r.get("modifyafter")).collect(Collectors.toList());
        // Labels use display names and captions: bd_supplier shows as 供应商 and bos_org as 公司.
        assertEquals(Arrays.asList("金额:1000>1500", "受益人类型:供应商>公司", "entrys第1行.型号:S-1>S-2", "entrys第2行(新增):>"),
                changes);
        // Building the tab leaves the saved application unchanged, and the reason typed on it is
        // kept.
        assertFalse(view.getModel().getDataChanged());
        assertEquals("More", view.getModel().getValue("applyreason"));
    }

    @Test
    public void creditLimitAlwaysPreOccupiesAgainstTheLetter() {
        DynamicObject limitType = Forms.record("cfm_creditlimittype", "number", "LT-1");
        DynamicObject creditType = Forms.record("cfm_credittype", "number", "CT-1", "creditlimittype", limitType);
        DynamicObject bank = Forms.record("bd_finorginfo", "number", "BANK-1");
        DynamicObject letter = Forms.record("lc_lettercredit", "billno", "LC-L1", "org", org);
        // Status B with creditamount 800 on amount 1000; the picker's creditratio of 80 equals 800
        // / 1000 as a percentage.
        DynamicObject apply = Forms.record("lc_bizapply", "biztype", "edit_card", "billstatus", "B", "org", org, "lettercredit", letter,
                "bank", bank, "currency", currency, "amount", new BigDecimal("1000"), "credittype", creditType,
                "creditamount", new BigDecimal("800"));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("lc_bizapply");
        parameter.setPkId(apply.getPkValue());
        parameter.setStatus(OperationStatus.EDIT);
        FormView view = FormView.open(parameter);
        // f7 on creditlimit returns null here and opens cfm_creditlimitf7 as a shown form instead.
        assertEquals(null, ((BasedataEdit) view.getControl("creditlimit")).f7(-1));
        FormShowParameter picker = view.getShownForms().get(0);
        assertEquals("cfm_creditlimitf7", picker.getFormId());
        // The picker is told to pre-occupy against the letter, by its id and its entity
        // lc_lettercredit, not against the application.
        assertEquals(Boolean.TRUE, picker.getCustomParam("ispreoccupy"));
        assertEquals(letter.getPkValue(), picker.getCustomParam("sourcebillid"));
        assertEquals("lc_lettercredit", picker.getCustomParam("sourcetype"));
        assertEquals(0, new BigDecimal("80").compareTo((BigDecimal) picker.getCustomParam("creditratio")));

        DynamicObject limit = Forms.record("cfm_creditlimit", "number", "CL-1");
        // Closing the picker with JSON holding creditLimitId and realBizAmt sets the limit and
        // replaces creditamount 800 with 780.
        view.closeShownForm(picker, "{\"creditLimitId\":" + limit.getPkValue() + ",\"realBizAmt\":780}");
        assertEquals(limit.getPkValue(), ((DynamicObject) view.getModel().getValue("creditlimit")).getPkValue());
        assertEquals(0, new BigDecimal("780").compareTo((BigDecimal) view.getModel().getValue("creditamount")));
    }
}
