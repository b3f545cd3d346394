/*
 * Drives the letter-of-credit list through its list view. It checks which bills the list shows,
 * the arrival totals it computes for each row, the checks that stop or confirm operations, and the
 * forms opened after operations, hyperlink clicks and tracking. Each test builds its own
 * organisation and bills with the static helpers, which save records through DataStore, then opens
 * the list and reads its rows, shown forms and messages. Because lastShown and lastMessage read
 * only the newest entry, each assertion depends on the order of the clicks and operations before
 * it.
 */
package kd.tmc.lc.formplugin.lettercredit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.lc.formplugin.Forms;

public class LetterCreditListTest {
    /**
     * Default amount of every bill made by letter; the arrival and submit checks below measure
     * against it.
     */
    private static final BigDecimal THOUSAND = new BigDecimal("1000");

    private static DynamicObject org() {
        return Forms.record("bos_org", "number", "ORG-L", "name", "List org");
    }

    /**
     * Builds a non-initial bill of 1000 for the organisation, overlays the pairs in values, and
     * saves it. Values must alternate a String key and its value, because an odd length makes
     * values[i + 1] run past the end of the array.
     */
    private static DynamicObject letter(DynamicObject org, Object... values) {
        DynamicObject letter = Forms.record("lc_lettercredit", "org", org, "isinit", false, "amount", THOUSAND);
        for (int i = 0; i < values.length; i += 2) {
            letter.set((String) values[i], values[i + 1]);
        }
        return DataStore.save(letter);
    }

    /**
     * The bill must be listed: when rowOf returns -1, get throws instead of returning null.
     */
    private static DynamicObject row(ListView view, DynamicObject bill) {
        return view.getRows().get(rowOf(view, bill));
    }

    /**
     * Finds the list row whose primary key equals the bill's, or returns -1 when the list does not
     * show it; the first test uses -1 to prove a bill is filtered out.
     */
    private static int rowOf(ListView view, DynamicObject bill) {
        DynamicObjectCollection rows = view.getRows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getPkValue().equals(bill.getPkValue())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Newest form opened by the view; throws when nothing has been shown, since the index becomes
     * -1.
     */
    private static FormShowParameter lastShown(ListView view) {
        List<FormShowParameter> shown = view.getShownForms();
        return shown.get(shown.size() - 1);
    }

    /**
     * Newest message shown by the view, with the same need for at least one entry.
     */
    private static String lastMessage(ListView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    public void listShowsAuditedInitBillsWithArrivalColumnsAndLinks() {
        DynamicObject org = org();
        // A 10 percent upper scale on the default amount of 1000 sets the 1100 ceiling that the
        // not-paid figure below is measured against.
        DynamicObject letter = letter(org, "billstatus", "A", "amountscaleupper", BigDecimal.TEN);
        // Initial bills are expected in the list only once audited, so this saved one with status
        // A must be absent.
        DynamicObject initSaved = letter(org, "billstatus", "A", "isinit", true);
        DynamicObject initAudited = letter(org, "billstatus", "C", "isinit", true);
        // Of the three arrivals, only the confirm and pay ones are expected to count: arrivalsum
        // is 2, payamount is 400 + 100 = 500, and notpayamount is 1100 - 500 = 600, with the
        // register arrival of 50 left out.
        Forms.record("lc_arrival", "lettercredit", letter, "arrivalstatus", "confirm", "doneamount", new BigDecimal("400"));
        Forms.record("lc_arrival", "lettercredit", letter, "arrivalstatus", "pay", "doneamount", new BigDecimal("100"));
        Forms.record("lc_arrival", "lettercredit", letter, "arrivalstatus", "register", "doneamount", new BigDecimal("50"));

        ListView view = Forms.openList("lc_lettercredit");
        assertEquals(-1, rowOf(view, initSaved));
        assertEquals(0, row(view, initAudited).getInt("arrivalsum"));
        assertEquals(2, row(view, letter).getInt("arrivalsum"));
        assertEquals(0, new BigDecimal("500").compareTo(row(view, letter).getBigDecimal("payamount")));
        assertEquals(0, new BigDecimal("600").compareTo(row(view, letter).getBigDecimal("notpayamount")));

        // Clicking the count opens an arrival list whose filters, run as a query, must match
        // exactly the two counted arrivals.
        view.hyperLinkClick("arrivalsum", rowOf(view, letter));
        ListShowParameter arrivals = (ListShowParameter) lastShown(view);
        assertEquals("lc_arrival", arrivals.getBillFormId());
        assertEquals(2, QueryServiceHelper.query("lc_arrival", "id",
                arrivals.getListFilterParameter().getQFilters().toArray(new QFilter[0])).size());
        // With no counted arrivals, the click only reports a zero-count message.
        view.hyperLinkClick("arrivalsum", rowOf(view, initAudited));
        assertEquals("已确认或已付款的到单笔数为0。", lastMessage(view));
    }

    @Test
    public void checksBeforeOperations() {
        DynamicObject org = org();
        // The saved bill fails the status checks for both change (history) and deposit
        // (suretyconfigm). The online audited bill fails only the change check, because for the
        // online channel a change also needs a successful direct-submit status.
        DynamicObject saved = letter(org, "billstatus", "A", "creditstatus", "done_register");
        DynamicObject audited = letter(org, "billstatus", "C", "creditstatus", "done_register", "tradechannel", "offline");
        DynamicObject online = letter(org, "billstatus", "C", "creditstatus", "done_register", "tradechannel", "online");
        ListView view = Forms.openList("lc_lettercredit");

        view.select(saved.getPkValue());
        assertFalse(view.invokeOperation("history").isSuccess());
        assertEquals("只有单据状态为已审核&信用证状态为已登记，才可发起改证。", lastMessage(view));
        assertFalse(view.invokeOperation("suretyconfigm").isSuccess());
        assertEquals("只有单据状态为已审核&信用证状态为已登记或改证中，才可存入保证金。", lastMessage(view));
        view.select(online.getPkValue());
        assertFalse(view.invokeOperation("history").isSuccess());
        assertEquals("交易渠道为银企互联时，只有“直联提交状态”为成功的才能改证。", lastMessage(view));

        // The audited offline bill passes both checks. The change operation then opens a new
        // lc_bizapply bill of type edit_card, prefilled with this letter and flagged with history
        // true, and leaves no history key in the list's page cache.
        view.select(audited.getPkValue());
        assertTrue(view.invokeOperation("suretyconfigm").isSuccess());
        assertTrue(view.invokeOperation("history").isSuccess());
        BillShowParameter apply = (BillShowParameter) lastShown(view);
        assertEquals("lc_bizapply", apply.getFormId());
        assertNull(apply.getPkId());
        assertEquals("edit_card", apply.getCustomParam("biztype"));
        assertEquals(audited.getPkValue(), ((DynamicObject) view.getChildren().get(view.getChildren().size() - 1)
                .getModel().getValue("lettercredit")).getPkValue());
        assertEquals("true", apply.getCustomParam("history"));
        assertFalse(view.getPageCache().getAll().containsKey("history"));

        // With two rows selected, each single-row operation must fail without opening any form,
        // ending on the message asking for exactly one row.
        view.select(saved.getPkValue(), audited.getPkValue());
        for (String op : Arrays.asList("tblclosecard", "tblactivate", "tblrepeal", "tblcancelrepeal", "changecredit")) {
            int shown = view.getShownForms().size();
            assertFalse(op, view.invokeOperation(op).isSuccess());
            assertEquals(shown, view.getShownForms().size());
        }
        assertEquals("请选择一条数据。", lastMessage(view));
    }

    @Test
    public void submitAsksWhenCreditUseAndDepositExceedTheAmount() {
        DynamicObject org = org();
        DynamicObject limit = Forms.record("cfm_creditlimit", "number", "CL-L");
        // Credit use of 800 plus a deposit of 300 gives 1100, which is above the amount of 1000,
        // so submit must stop and ask for confirmation first.
        DynamicObject letter = letter(org, "billstatus", "A", "creditlimit", limit, "suretymoney", new BigDecimal("300"));
        Forms.record("cfm_credituse", "bizentity", "lc_lettercredit", "bizbillid", letter.getPkValue(),
                "bizcreditamount", new BigDecimal("800"));
        ListView view = Forms.openList("lc_lettercredit");
        view.select(letter.getPkValue());

        assertFalse(view.invokeOperation("submit").isSuccess());
        assertEquals("授信占用金额 + 保证金金额已超出开证金额，是否继续？", lastMessage(view));
        // Answering No leaves the bill saved (A); resubmitting and answering Yes moves it to
        // submitted (B).
        view.answerConfirm(MessageBoxResult.No);
        assertEquals("A", DataStore.find("lc_lettercredit", letter.getPkValue()).getString("billstatus"));
        view.invokeOperation("submit");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", DataStore.find("lc_lettercredit", letter.getPkValue()).getString("billstatus"));

        // Lowering the credit use to 700 gives 700 + 300 = 1000, which is no longer above the
        // amount. The status is set back to A so that submit can run again, and it must then
        // succeed without adding any message.
        DataStore.find("cfm_credituse", QueryServiceHelper.queryPrimaryKeys("cfm_credituse",
                new QFilter("bizbillid", "=", letter.getPkValue()).toArray(), null, 1).get(0)).set("bizcreditamount", new BigDecimal("700"));
        DataStore.find("lc_lettercredit", letter.getPkValue()).set("billstatus", "A");
        int messages = view.getMessages().size();
        assertTrue(view.invokeOperation("submit").isSuccess());
        assertEquals(messages, view.getMessages().size());
    }

    @Test
    public void afterOperationsOpenTheFollowUpForms() {
        DynamicObject org = org();
        // Enables automatic receipt generation and the repeal application for the organisation
        // before the audit and tblrepeal steps below.
        Forms.record("bos_appparameter", "app", "lc", "org", org, "isautoreceipt", true, "isapplyrepeal", true);
        DynamicObject letter = letter(org, "billstatus", "B", "creditstatus", "done_register", "creditno", "CN-AFTER",
                "benefitertype", "bos_org", "benefiter", org);
        // An older arrival already tracked from this letter; the arrival opened by pusharrival is
        // still expected to carry the letter and its full amount of 1000.
        DynamicObject older = Forms.record("lc_arrival", "lettercredit", letter);
        Forms.record("botp_billtracker", "sentity", "lc_lettercredit", "sbillid", letter.getPkValue(),
                "tentity", "lc_arrival", "tbillid", older.getPkValue());
        ListView view = Forms.openList("lc_lettercredit");
        view.select(letter.getPkValue());

        // Audit is expected to report that a receipt was generated with it.
        assertTrue(view.invokeOperation("audit").isSuccess());
        assertEquals("已同时生成收证单据。", lastMessage(view));
        view.invokeOperation("pusharrival");
        DynamicObject pushed = DataStore.find("lc_arrival", ((BillShowParameter) lastShown(view)).getPkId());
        assertEquals(letter.getPkValue(), pushed.getDynamicObject("lettercredit").getPkValue());
        assertEquals(0, THOUSAND.compareTo(pushed.getBigDecimal("amount")));
        view.invokeOperation("tblrepeal");
        assertEquals("lc_bizapply", lastShown(view).getFormId());
        assertEquals("repeal_card", lastShown(view).getCustomParam("biztype"));
        view.invokeOperation("tblclosecard");
        assertEquals("lc_bizconfig", lastShown(view).getFormId());
        assertEquals("close", lastShown(view).getCustomParam("operate"));
        assertEquals(letter.getPkValue(), lastShown(view).getCustomParam("id"));

        // A receipt that already holds the same credit number makes the next audit report that
        // automatic generation failed.
        Forms.record("lc_receipt", "creditno", "CN-AFTER");
        view.invokeOperation("audit");
        assertEquals("已有相同信用证号的收证单据，自动生成失败。", lastMessage(view));
    }

    @Test
    public void cancelRepealRestoresTheStatusAndUnauditResetsSurety() {
        DynamicObject org = org();
        DynamicObject limit = Forms.record("cfm_creditlimit", "number", "CL-R");
        // The repealed bill holds a credit limit and a not-arrived amount of 200. Cancelling the
        // repeal must restore done_register, clear repealdate and record a credit use of 200 for
        // the bill.
        DynamicObject repealed = letter(org, "billstatus", "C", "creditstatus", "repeal", "repealdate", new Date(),
                "creditlimit", limit, "notarramount", new BigDecimal("200"), "issurety", true);
        DynamicObject linked = letter(org, "billstatus", "C", "issurety", true);
        // The surety bill lists linked as a lc_lettercredit debt but lists repealed only as a
        // lc_arrival debt, so unaudit is expected to clear issurety on repealed and keep it on
        // linked.
        DynamicObject surety = DataStore.newObject("fbd_suretybill");
        DynamicObject debt = surety.getDynamicObjectCollection("entry").addNew();
        debt.set("debtbillid", linked.getPkValue());
        debt.set("debttype", "lc_lettercredit");
        DynamicObject arrivalDebt = surety.getDynamicObjectCollection("entry").addNew();
        arrivalDebt.set("debtbillid", repealed.getPkValue());
        arrivalDebt.set("debttype", "lc_arrival");
        DataStore.save(surety);
        ListView view = Forms.openList("lc_lettercredit");

        view.select(repealed.getPkValue());
        assertTrue(view.invokeOperation("tblcancelrepeal").isSuccess());
        assertEquals("取消撤证成功。", lastMessage(view));
        DynamicObject stored = DataStore.find("lc_lettercredit", repealed.getPkValue());
        assertEquals("done_register", stored.getString("creditstatus"));
        assertNull(stored.get("repealdate"));
        assertEquals(0, new BigDecimal("200").compareTo(QueryServiceHelper.queryOne("cfm_credituse", "bizcreditamount",
                new QFilter("bizbillid", "=", repealed.getPkValue()).toArray()).getBigDecimal("bizcreditamount")));

        view.select(repealed.getPkValue(), linked.getPkValue());
        assertTrue(view.invokeOperation("unaudit").isSuccess());
        assertFalse(DataStore.find("lc_lettercredit", repealed.getPkValue()).getBoolean("issurety"));
        assertTrue(DataStore.find("lc_lettercredit", linked.getPkValue()).getBoolean("issurety"));
    }

    @Test
    public void trackingOpensLinkedBillsOrSaysThereAreNone() {
        DynamicObject org = org();
        // The receipt shares the credit number CN-TRACK with letter, and the back-credit row names
        // it as the mother and child as the child letter, so each track operation has one target.
        DynamicObject receipt = Forms.record("lc_receipt", "creditno", "CN-TRACK", "org", org, "billstatus", "C");
        DynamicObject child = letter(org, "billstatus", "C");
        DynamicObject apply = Forms.record("lc_bizapply", "billno", "APPLY-TRACK", "org", org);
        DynamicObject letter = letter(org, "billstatus", "C", "creditno", "CN-TRACK", "creditapplyno", "APPLY-TRACK",
                "buyerint", "1");
        DynamicObject backRow = letter.getDynamicObjectCollection("entry_backcredit").addNew();
        backRow.set("b_mothercredit", receipt);
        backRow.set("b_childcredit", child);
        DataStore.save(letter);
        // The arrival carries buyerint 1 and this bill's id; the buyerint link must open a list
        // whose filters find exactly this bill.
        DynamicObject buyerInt = Forms.record("lc_buyerint", "billno", "BI-TRACK");
        Forms.record("lc_arrival", "lettercredit", letter, "buyerint", "1", "buyerintid", buyerInt.getPkValue());
        // A bill with no receipt, back-credit rows, apply number or buyer-interest arrival, used
        // for the empty cases.
        DynamicObject bare = letter(org, "billstatus", "C", "buyerint", "0");
        ListView view = Forms.openList("lc_lettercredit");

        view.select(letter.getPkValue());
        view.invokeOperation("trackreceipt");
        assertEquals(receipt.getPkValue(), ((BillShowParameter) lastShown(view)).getPkId());
        view.invokeOperation("trackmother");
        assertEquals(receipt.getPkValue(), ((BillShowParameter) lastShown(view)).getPkId());
        view.invokeOperation("trackchild");
        assertEquals("lc_lettercredit", lastShown(view).getFormId());
        assertEquals(child.getPkValue(), ((BillShowParameter) lastShown(view)).getPkId());
        view.hyperLinkClick("creditapplyno", rowOf(view, letter));
        assertEquals(apply.getPkValue(), ((BillShowParameter) lastShown(view)).getPkId());
        view.hyperLinkClick("buyerint", rowOf(view, letter));
        ListShowParameter buyerInts = (ListShowParameter) lastShown(view);
        assertEquals("lc_buyerint", buyerInts.getBillFormId());
        assertEquals(buyerInt.getPkValue(), QueryServiceHelper.queryOne("lc_buyerint", "id",
                buyerInts.getListFilterParameter().getQFilters().toArray(new QFilter[0])).getPkValue());

        // Each empty case only shows a message, so the number of shown forms must not change.
        view.select(bare.getPkValue());
        int shown = view.getShownForms().size();
        for (String op : Arrays.asList("trackreceipt", "trackmother", "trackchild")) {
            view.invokeOperation(op);
            assertEquals("没有关联数据。", lastMessage(view));
        }
        view.hyperLinkClick("buyerint", rowOf(view, bare));
        assertEquals("信用证下不存在买方付息单据，请检查。", lastMessage(view));
        assertEquals(shown, view.getShownForms().size());
    }
}
