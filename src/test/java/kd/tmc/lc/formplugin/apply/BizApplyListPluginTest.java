/*
 * Checks the business-apply list by building records through the Forms fixtures, opening a
 * ListView, selecting rows and invoking list operations. Each test then reads back the operation
 * result, the accumulated messages, the forms the list showed and its row count. The cases covered
 * are trackdown on audited change applications, copying close and repeal applications under an
 * org-level app parameter, and the surety view and confirm refresh.
 */
package kd.tmc.lc.formplugin.apply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.tmc.lc.formplugin.Forms;

public class BizApplyListPluginTest {

    @Test
    public void trackdownOpensTheHistoryVersionOfAnAuditedChange() {
        // The audited change (status C) is traced below, and the saved one (status A) is the
        // contrast case.
        DynamicObject change = Forms.record("lc_bizapply", "biztype", "edit_card", "billstatus", "C");
        DynamicObject saved = Forms.record("lc_bizapply", "biztype", "edit_card", "billstatus", "A");
        DynamicObject history = Forms.record("lc_lettercredit_h", "applyid", change.getPkValue());
        ListView list = Forms.openList("lc_bizapply");
        // The first common filter column must open with no default values, so every application
        // shows.
        assertTrue(list.getFilterContainer().getCommonFilterColumns().get(0).getDefaultValues().isEmpty());

        // The history record points back through applyid, so trackdown on the audited change shows
        // that history bill even though the operation itself reports no success.
        list.select(change.getPkValue());
        assertFalse(list.invokeOperation("trackdown").isSuccess());
        BillShowParameter shown = (BillShowParameter) list.getShownForms().get(0);
        assertEquals("lc_lettercredit_h", shown.getFormId());
        assertEquals(history.getPkValue(), shown.getPkId());

        list.select(saved.getPkValue());
        // The saved change takes the normal trackdown path and shows no further form, so the
        // shown-form count stays at one.
        assertTrue(list.invokeOperation("trackdown").isSuccess());
        assertEquals(1, list.getShownForms().size());
    }

    @Test
    public void copyOfCloseOrRepealNeedsTheOrgsParameter() {
        DynamicObject org = Forms.record("bos_org", "number", "ORG-COPY");
        DynamicObject close = Forms.record("lc_bizapply", "biztype", "close_card", "org", org);
        DynamicObject repeal = Forms.record("lc_bizapply", "biztype", "repeal_card", "org", org);
        ListView list = Forms.openList("lc_bizapply");
        list.select(close.getPkValue());
        assertFalse(list.invokeOperation("copy").isSuccess());
        assertEquals("开证人未启用进口信用证闭卷业务申请!", list.getMessages().get(0));

        // Once the lc parameter enables isapplyclose for this org, the still-selected close
        // application can be copied. The repeal application is checked on its own and still fails.
        Forms.record("bos_appparameter", "app", "lc", "org", org, "isapplyclose", true);
        assertTrue(list.invokeOperation("copy").isSuccess());
        list.select(repeal.getPkValue());
        assertFalse(list.invokeOperation("copy").isSuccess());
        // Messages accumulate in order, so the repeal message sits after the close message.
        assertEquals("开证人未启用进口信用证撤证业务申请!", list.getMessages().get(1));
    }

    @Test
    public void viewsuretyOpensTheSuretyAgreementsAndConfirmRefreshes() {
        DynamicObject surety = Forms.record("fbd_suretybill", "billno", "SB-L1");
        DynamicObject apply = Forms.record("lc_bizapply", "biztype", "open_card");
        // The surety row is added after Forms.record has stored the apply, so the apply is saved
        // again before the list reads it.
        apply.getDynamicObjectCollection("entry_surety").addNew().set("suretybill", surety);
        kd.bos.orm.DataStore.save(apply);
        ListView list = Forms.openList("lc_bizapply");
        list.select(apply.getPkValue());
        list.invokeOperation("viewsurety");
        ListShowParameter shown = (ListShowParameter) list.getShownForms().get(0);
        assertEquals("fbd_suretybill", shown.getBillFormId());
        // The surety list is filtered by a single QFilter whose value is the list of surety
        // primary keys taken from the selected apply's rows.
        assertEquals(Arrays.asList(surety.getPkValue()), shown.getListFilterParameter().getQFilters().get(0).getValue());

        int rows = list.getRows().size();
        // This record is created after the list loaded, so only a refresh can make it appear.
        // Confirm succeeding and the row count growing by one shows that confirm reloads the list.
        Forms.record("lc_bizapply", "biztype", "open_card");
        assertTrue(list.invokeOperation("confirm").isSuccess());
        assertEquals(rows + 1, list.getRows().size());
    }
}
