/*
 * Covers the two online lists of letter-of-credit work still waiting on the bank. Both keep only
 * online records of the current organisation with a non-blank bank status; for an acceptance
 * arrival the accept-side status is the one that counts. The first test also drives the row
 * actions: linking to the bill, opening the status-update form, opening the record list, and
 * refreshing when a child form closes. The second shows the list switching from the default
 * organisation to one chosen in the filter.
 */
package kd.tmc.lc.formplugin.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterContainer;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.tmc.lc.formplugin.Forms;

public class OnlineListTest {
    private DynamicObject org;
    private DynamicObject failed;
    private DynamicObject unconfirmedAccept;

    @Before
    public void arrivals() {
        org = Forms.record("bos_org", "number", "ORG-LIST");
        // The lists read their default organisation from the request context, so it must point at
        // the organisation created here.
        RequestContext.get().setOrgId((Long) org.getPkValue());
        failed = Forms.record("lc_arrival", "billno", "OL-1", "org", org, "tradechannel", "online", "opetype", "payment",
                "bebankstatus", "TF");
        unconfirmedAccept = Forms.record("lc_arrival", "billno", "OL-2", "org", org, "tradechannel", "online",
                "opetype", "accept", "bebankstatus", "", "acceptbebankstatus", "NC");
        // OL-3 is offline and OL-4 has no bank status, so neither should be listed.
        Forms.record("lc_arrival", "billno", "OL-3", "org", org, "tradechannel", "offline", "bebankstatus", "NC");
        Forms.record("lc_arrival", "billno", "OL-4", "org", org, "tradechannel", "online", "bebankstatus", "");
    }

    private static List<String> billnos(FormView view) {
        List<String> billnos = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            billnos.add(row.getString("billno"));
        }
        return billnos;
    }

    private static void select(FormView view, int... rows) {
        ((EntryGrid) view.getControl("entryentity")).selectRows(rows, 0);
    }

    @Test
    public void onlineArrivalsWaitingOnTheBankAndTheirStatusUpdate() {
        FormView view = Forms.open("lc_onlinearrival");
        // Only OL-2 and OL-1 remain, in this order, so row 1 is the failed payment.
        assertEquals(Arrays.asList("OL-2", "OL-1"), billnos(view));

        ((EntryGrid) view.getControl("entryentity")).hyperLinkClick("billno", 1);
        assertEquals(failed.getPkValue(), ((BillShowParameter) view.getShownForms().get(0)).getPkId());

        // With two rows selected, syncstatus refuses because it handles a single row, while
        // modifystatus still opens the update form.
        select(view, 0, 1);
        assertFalse(view.invokeOperation("syncstatus").isSuccess());
        assertEquals("请选择单条数据进行处理。", view.getMessages().get(0));
        assertTrue(view.invokeOperation("modifystatus").isSuccess());
        FormView updateStat = view.getChildren().get(view.getChildren().size() - 1);
        DynamicObjectCollection rows = updateStat.getModel().getEntryEntity("entryentity");
        // Only OL-2 carries the unconfirmed status; OL-1's TF status keeps it out of the update
        // rows.
        assertEquals(1, rows.size());
        assertEquals(unconfirmedAccept.getPkValue(), rows.get(0).get("srcid"));
        assertTrue(updateStat.invokeOperation("save").isSuccess());
        select(view, 0);
        assertTrue(view.invokeOperation("modifyrecord").isSuccess());
        assertEquals(1, ((ListView) view.getChildren().get(view.getChildren().size() - 1)).getRows().size());

        // Clearing OL-2's accept status outside the form and then closing the child refreshes the
        // list, which now drops OL-2.
        DynamicObject changed = DataStore.load("lc_arrival", unconfirmedAccept.getPkValue());
        changed.set("acceptbebankstatus", "");
        DataStore.save(changed);
        updateStat.close();
        assertEquals(Collections.singletonList("OL-1"), billnos(view));

        // Row 0 is now OL-1, whose TF status is not the unconfirmed one, so modifystatus refuses
        // it.
        select(view, 0);
        assertFalse(view.invokeOperation("modifystatus").isSuccess());
        assertEquals("请选择操作状态为交易未确认的单据。", view.getMessages().get(1));
    }

    @Test
    public void onlineLettersOfTheDefaultOrgThenOfTheOrgSearched() {
        DynamicObject branch = Forms.record("bos_org", "number", "ORG-LIST-2");
        DynamicObject bank = Forms.record("bd_finorginfo", "number", "OO-BANK");
        // Bank and notice bank are set so the test can check that these columns are copied into
        // the row.
        Forms.record("lc_lettercredit", "billno", "OO-1", "org", org, "tradechannel", "online", "bebankstatus", "BP",
                "bank", bank, "noticebank", "OO-NOTICE");
        Forms.record("lc_lettercredit", "billno", "OO-2", "org", branch, "tradechannel", "online", "bebankstatus", "NC");
        // OO-3 is online but has a blank status, so the branch search still shows only OO-2.
        Forms.record("lc_lettercredit", "billno", "OO-3", "org", branch, "tradechannel", "online", "bebankstatus", "");
        FormView view = Forms.open("lc_onlineopen");
        assertEquals(Collections.singletonList("OO-1"), billnos(view));
        DynamicObject row = view.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(bank.getPkValue(), row.getDynamicObject("bank").getPkValue());
        assertEquals("OO-NOTICE", row.get("noticebank"));
        // The filter item uses the field name org.name but passes the organisation's primary key
        // as text.
        Map<String, List<Object>> item = new HashMap<>();
        item.put("FieldName", Collections.singletonList("org.name"));
        item.put("Value", Collections.singletonList(String.valueOf(branch.getPkValue())));
        ((FilterContainer) view.getControl("filtercontainerap")).search(
                Collections.singletonMap("customfilter", Collections.singletonList(item)));
        assertEquals(Collections.singletonList("OO-2"), billnos(view));
    }
}
