/*
 * Drives the lc_receipt list through ListView, selecting one bill at a time. For each combination
 * of bill status and credit status it checks which toolbar items and operations are allowed. It
 * also checks what message a refusal leaves and which form or child view an allowed action opens.
 * Receipts come from the receipt helper as non-initial bills of 1000. The last* helpers read the
 * newest shown form, child view or message, so each assertion checks the step just before it.
 */
package kd.tmc.lc.formplugin.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.tmc.lc.formplugin.Forms;

public class ReceiptBillListTest {

    /**
     * Builds a non-initial receipt of amount 1000 with the given bill status and credit status.
     */
    private static DynamicObject receipt(DynamicObject org, String billStatus, String creditStatus) {
        return Forms.record("lc_receipt", "org", org, "billstatus", billStatus, "creditstatus", creditStatus,
                "isinit", false, "amount", new BigDecimal("1000"));
    }

    /**
     * Each last* helper reads the newest entry and throws IndexOutOfBoundsException on an empty
     * list, so call it only after a step that adds an entry.
     */
    private static FormShowParameter lastShown(FormView view) {
        List<FormShowParameter> shown = view.getShownForms();
        return shown.get(shown.size() - 1);
    }

    private static FormView lastChild(FormView view) {
        return view.getChildren().get(view.getChildren().size() - 1);
    }

    private static String lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /**
     * A bill counts as listed when any list row has a pk equal to the bill's pk.
     */
    private static boolean listed(ListView view, DynamicObject bill) {
        return view.getRows().stream().anyMatch(r -> r.getPkValue().equals(bill.getPkValue()));
    }

    @Test
    public void receiptListChecksAndFollowUps() {
        DynamicObject org = Forms.record("bos_org", "number", "ORG-RL");
        DynamicObject registered = receipt(org, "C", "done_register");
        DynamicObject closed = receipt(org, "C", "done_close");
        DynamicObject saved = receipt(org, "A", "done_register");
        // Initial bills are expected in the list only once audited: initSaved is hidden and
        // initAudited shown, while the non-initial saved bill is shown in status A.
        DynamicObject initSaved = Forms.record("lc_receipt", "org", org, "billstatus", "A", "isinit", true);
        DynamicObject initAudited = Forms.record("lc_receipt", "org", org, "billstatus", "C", "isinit", true);
        // registered gets two history records, closed gets one and saved gets none; these counts
        // drive the three history outcomes below.
        for (DynamicObject bill : new DynamicObject[] {registered, registered, closed}) {
            Forms.record("lc_receipt_h", "lettercredit", bill, "sourcebillid", bill.getPkValue());
        }
        ListView view = Forms.openList("lc_receipt");
        assertFalse(listed(view, initSaved));
        assertTrue(listed(view, initAudited) && listed(view, saved));

        // saved is refused on every action with its own message, and no form opens.
        view.select(saved.getPkValue());
        view.itemClick("history");
        assertEquals("没有关联数据。", lastMessage(view));
        view.itemClick("tblactivate");
        assertEquals("只有单据状态为已审核&信用证状态为已闭卷，才可发起激活。", lastMessage(view));
        assertFalse(view.invokeOperation("pushpresent").isSuccess());
        assertEquals("只有已审核状态的信用证，才允许做交单处理。", lastMessage(view));
        assertTrue(view.getShownForms().isEmpty());

        view.select(closed.getPkValue());
        // With a single history record the action opens one child view whose lettercredit.id is
        // closed; with two records, as for registered below, it opens an lc_receipt_h list
        // instead.
        view.itemClick("history");
        assertEquals(closed.getPkValue(), lastChild(view).getModel().getValue("lettercredit.id"));
        // Activation opens lc_bizconfig carrying operate=activate and entity=lc_receipt, while
        // pushing a presentation is still refused for this credit status.
        view.itemClick("tblactivate");
        assertEquals("lc_bizconfig", lastShown(view).getFormId());
        assertEquals("activate", lastShown(view).getCustomParam("operate"));
        assertEquals("lc_receipt", lastShown(view).getCustomParam("entity"));
        assertFalse(view.invokeOperation("pushpresent").isSuccess());
        assertEquals("只有已登记状态的信用证，才允许做交单处理。", lastMessage(view));

        view.select(registered.getPkValue());
        view.itemClick("history");
        ListView versions = (ListView) lastChild(view);
        assertEquals("lc_receipt_h", versions.getBillFormId());
        assertEquals(2, versions.getRows().size());
        // Only the audited, registered bill lets the push succeed; closing then opens a form
        // carrying operate=close and that bill's id.
        assertTrue(view.invokeOperation("pushpresent").isSuccess());
        assertTrue(view.invokeOperation("tblclosecard").isSuccess());
        assertEquals("close", lastShown(view).getCustomParam("operate"));
        assertEquals(registered.getPkValue(), lastShown(view).getCustomParam("id"));
    }

    @Test
    public void trackingMotherAndChildCredits() {
        DynamicObject org = Forms.record("bos_org", "number", "ORG-RT");
        DynamicObject mother = receipt(org, "C", "done_register");
        DynamicObject child = Forms.record("lc_lettercredit", "org", org, "billstatus", "C");
        DynamicObject receipt = receipt(org, "C", "done_register");
        // One back-credit row links the mother receipt and the child credit; the row is added
        // after the record exists, hence the second save.
        DynamicObject row = receipt.getDynamicObjectCollection("entry_backcredit").addNew();
        row.set("b_mothercredit", mother);
        row.set("b_childcredit", child);
        DataStore.save(receipt);
        DynamicObject draft = receipt(org, "A", "done_register");
        ListView view = Forms.openList("lc_receipt");

        view.select(receipt.getPkValue());
        // trackmother opens the mother as lc_receipt and trackchild opens the child as
        // lc_lettercredit, each by its pk.
        view.invokeOperation("trackmother");
        assertEquals("lc_receipt", lastShown(view).getFormId());
        assertEquals(mother.getPkValue(), ((BillShowParameter) lastShown(view)).getPkId());
        view.invokeOperation("trackchild");
        assertEquals("lc_lettercredit", lastShown(view).getFormId());
        assertEquals(child.getPkValue(), ((BillShowParameter) lastShown(view)).getPkId());

        view.select(draft.getPkValue());
        // The count taken before the draft's tracking calls shows that neither call opens a form;
        // both only leave a message, as the draft has no back-credit row.
        int shown = view.getShownForms().size();
        view.invokeOperation("trackmother");
        assertEquals("没有关联数据。", lastMessage(view));
        view.invokeOperation("trackchild");
        assertEquals("没有关联数据。", lastMessage(view));
        assertEquals(shown, view.getShownForms().size());
    }

    @Test
    public void changeViewKeepsTheRealStatusAsideAndRestoresItBeforeEachOperation() {
        DynamicObject org = Forms.record("bos_org", "number", "ORG-RC");
        DynamicObject saved = receipt(org, "A", "done_register");
        DynamicObject registered = receipt(org, "C", "done_register");
        ListView list = Forms.openList("lc_receipt");
        list.select(saved.getPkValue());
        // Invoking the history operation on the list starts a credit change, unlike the history
        // item click in the first test; for a status A bill it fails with a message.
        assertFalse(list.invokeOperation("history").isSuccess());
        assertEquals("只有单据状态为已审核&信用证状态为已登记，才可发起改证。", lastMessage(list));

        list.select(registered.getPkValue());
        assertTrue(list.invokeOperation("history").isSuccess());
        // The change opens as an lc_receipt_change child showing billstatus A although the stored
        // bill is C. Delete and submit are hidden, key fields are locked and the reason is
        // required.
        FormView view = list.getChildren().get(list.getChildren().size() - 1);
        assertEquals("lc_receipt_change", view.getMetadata().getFormId());
        assertEquals("A", view.getModel().getValue("billstatus"));
        assertFalse(view.isVisible("bar_del") || view.isVisible("bar_submit"));
        assertFalse(view.isEnable("billno") || view.isEnable("org") || view.isEnable("creditno"));
        assertTrue(view.isMustInput("applyreason"));

        view.getModel().setValue("applyreason", "amount raised");
        assertTrue(view.invokeOperation("save").isSuccess());
        // After the save, the stored bill is still C and carries the reason, and the list's page
        // cache no longer has an entry under history.
        DynamicObject stored = DataStore.find("lc_receipt", registered.getPkValue());
        assertEquals("C", stored.getString("billstatus"));
        assertEquals("amount raised", stored.getString("applyreason"));
        assertFalse(list.getPageCache().getAll().containsKey("history"));
    }
}
