/*
 * Runs list operations on presentation bills. The first test feeds pushrecbill one presentation
 * for each refusal rule and one that passes, expecting one message per refusal in the order of the
 * array. The second drives confirmation, arrival tracking, audit, receipt configuration,
 * forfaiting push and list refresh, recording operation keys through an added plugin.
 */
package kd.tmc.lc.formplugin.present;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.tmc.lc.formplugin.Forms;

public class PresentBillListTest {

    /**
     * Builds a confirmed, audited presentation that pushrecbill accepts, then overrides fields
     * from name/value pairs and saves again so the overrides are stored.
     */
    private static DynamicObject confirmed(DynamicObject org, Object... more) {
        DynamicObject present = Forms.record("lc_present", "billstatus", "C", "arrivalstatus", "confirm", "org", org,
                "arrivalway", "payment", "todoamount", new BigDecimal("1000"));
        for (int i = 0; i < more.length; i += 2) {
            present.set((String) more[i], more[i + 1]);
        }
        return DataStore.save(present);
    }

    @Test
    public void pushReceiptBillRefusesEachKindOfPresentation() {
        DynamicObject org = Forms.record("bos_org", "number", "PRL-ORG1");
        DynamicObject recConfirming = Forms.record("bos_org", "number", "PRL-ORG2");
        // Sets this organisation's receipt method parameter to 1, which makes its presentations
        // refuse pushrecbill.
        Forms.record("bos_appparameter", "app", "lc", "org", recConfirming.getPkValue(), "recmethod", "1");
        // Each entry breaks one rule: status, way, initial flag, locked amount, payment config
        // flag, organisation parameter, forfaiting flag; the message indexes below follow this
        // order.
        DynamicObject[] refused = {
            confirmed(org, "arrivalstatus", "register"), confirmed(org, "arrivalway", "protest"), confirmed(org, "isinit", true),
            confirmed(org, "lockamount", new BigDecimal("1000")), confirmed(org, "ispayconfig", true),
            confirmed(recConfirming), confirmed(org, "isforfaiting", true)};
        DynamicObject ready = confirmed(org);
        ListView list = Forms.openList("lc_present");
        for (DynamicObject present : refused) {
            list.select(present.getPkValue());
            assertFalse(list.invokeOperation("pushrecbill").isSuccess());
        }
        assertEquals(7, list.getMessages().size());
        assertEquals("初始化生成的交单单据，不允许生成收款单。", list.getMessages().get(2));
        assertEquals("参数选择为“交单做收款确认”，不允许关联生成收款单。", list.getMessages().get(5));
        assertEquals("已经关联了福费廷的交单，不允许关联生成收款单。", list.getMessages().get(6));
        list.select(ready.getPkValue());
        assertTrue(list.invokeOperation("pushrecbill").isSuccess());
    }

    @Test
    public void confirmTrackAuditAndTheFollowUps() {
        DynamicObject org = Forms.record("bos_org", "number", "PRL-ORG3");
        Forms.record("bos_appparameter", "app", "lc", "org", org.getPkValue(), "reccomppresent", true);
        DynamicObject receipt = Forms.record("lc_receipt", "number", "PRL-N1");
        DynamicObject letter = Forms.record("lc_lettercredit", "creditno", "PRL-N1", "billstatus", "C", "benefitertype", "bos_org");
        DynamicObject arrival = Forms.record("lc_arrival", "lettercredit", letter, "arrivalno", "PRL-A1");
        DynamicObject registered = Forms.record("lc_present", "billstatus", "C", "arrivalstatus", "register", "org", org);
        DynamicObject present = confirmed(org, "lettercredit", receipt, "benefiter", org, "arrivalno", "PRL-A1");
        ListView list = Forms.openList("lc_present");
        // Collects the key of each finished operation, so the test can see which operation
        // pushforfaiting runs.
        List<String> ran = new ArrayList<>();
        list.getPlugins().add(new AbstractFormPlugin() {
            @Override
            public void afterDoOperation(AfterDoOperationEventArgs args) {
                ran.add(args.getOperateKey());
            }
        });

        list.select(registered.getPkValue());
        assertTrue(list.invokeOperation("affirmbill").isSuccess());
        // Confirming a registered presentation opens a child form with the confirm parameter set
        // to true.
        assertEquals("true", list.getChildren().get(0).getFormShowParameter().getCustomParam("confirm"));

        list.select(present.getPkValue());
        // With one arrival on the letter, tracking opens that arrival bill directly.
        list.invokeOperation("trackarrival");
        assertEquals(arrival.getPkValue(), ((BillShowParameter) list.getShownForms().get(1)).getPkId());
        // A second arrival on the same letter makes tracking open the arrival list instead.
        Forms.record("lc_arrival", "lettercredit", letter);
        list.invokeOperation("trackarrival");
        assertEquals("lc_arrival", ((ListShowParameter) list.getShownForms().get(2)).getBillFormId());

        list.invokeOperation("audit");
        // Audit fails to generate an arrival because one numbered PRL-A1 already exists.
        assertEquals("已有相同编号的到单单据，自动生成失败。", list.getMessages().get(0));
        list.invokeOperation("tblrec");
        assertEquals("lc_recconfig", list.getShownForms().get(3).getFormId());
        assertEquals(present.getPkValue(), list.getShownForms().get(3).getCustomParam("id"));
        list.invokeOperation("pushforfaiting");
        // pushforfaiting completes as the pushtoforfaiting operation.
        assertTrue(ran.contains("pushtoforfaiting"));

        int shown = list.getRows().size();
        // The new confirmed presentation appears only after unfinanc refreshes the list.
        confirmed(org);
        list.invokeOperation("unfinanc");
        assertEquals(shown + 1, list.getRows().size());
    }
}
