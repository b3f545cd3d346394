/*
 * Exercises the arrival list operations by creating arrivals, selecting rows, invoking operation
 * keys and checking results, messages in order, child views and row counts. The first test covers
 * affirmbill gating and the confirm and copy views it opens. The second covers pay operations
 * governed by the org's paymethod parameter, init bills and closed letters, and the associatgen
 * prompt that chains to suretyrepay or pushpaybill. The last checks that the pay dialogs refresh
 * the list when closed.
 */
package kd.tmc.lc.formplugin.arrival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.tmc.lc.formplugin.Forms;

public class ArrivalBillListTest {

    private static DynamicObject confirmed(DynamicObject org, Object... more) {
        Object[] values = {"billstatus", "C", "arrivalstatus", "confirm", "org", org, "arrivaltype", "credit",
            "arrivalway", "payment", "todoamount", new BigDecimal("1000"), "tradechannel", "offline"};
        Object[] all = new Object[values.length + more.length];
        System.arraycopy(values, 0, all, 0, values.length);
        System.arraycopy(more, 0, all, values.length, more.length);
        return Forms.record("lc_arrival", all);
    }

    /**
     * Adds a plugin that appends each finished operation's key to the returned list. The list
     * fills as operations run, so it is read after invoking them.
     */
    private static List<String> ran(FormView view) {
        List<String> keys = new ArrayList<>();
        view.getPlugins().add(new AbstractFormPlugin() {
            @Override
            public void afterDoOperation(AfterDoOperationEventArgs args) {
                keys.add(args.getOperateKey());
            }
        });
        return keys;
    }

    @Test
    public void confirmOpensTheBillInConfirmMode() {
        DynamicObject saved = Forms.record("lc_arrival", "billstatus", "A", "arrivalstatus", "register");
        DynamicObject online = Forms.record("lc_arrival", "billstatus", "C", "arrivalstatus", "register", "tradechannel", "online");
        DynamicObject registered = Forms.record("lc_arrival", "billstatus", "C", "arrivalstatus", "register",
                "arrivalamount", new BigDecimal("1000"), "tradechannel", "offline");
        ListView list = Forms.openList("lc_arrival");
        list.select(saved.getPkValue());
        // The saved bill fails the status rule and the online bill fails the channel rule. Their
        // messages land in that order.
        assertFalse(list.invokeOperation("affirmbill").isSuccess());
        list.select(online.getPkValue());
        assertFalse(list.invokeOperation("affirmbill").isSuccess());
        assertEquals("只有单据状态为已审核&到单状态为到单已登记，才可发起到单确认。", list.getMessages().get(0));
        assertEquals("银企直联的到单单据，不允许手动确认。", list.getMessages().get(1));

        list.select(registered.getPkValue());
        // Confirming a registered offline bill opens it with custom param confirm set to true. The
        // bill shows as status A, with the confirm bar in place of submit and arrivaltype
        // editable.
        assertTrue(list.invokeOperation("affirmbill").isSuccess());
        FormView bill = list.getChildren().get(0);
        assertEquals("true", bill.getFormShowParameter().getCustomParam("confirm"));
        assertEquals("A", bill.getModel().getValue("billstatus"));
        assertTrue(bill.isVisible("bar_confirm") && !bill.isVisible("bar_submit") && bill.isEnable("arrivaltype"));

        list.invokeOperation("copy");
        FormView copy = list.getChildren().get(1);
        assertEquals("true", copy.getFormShowParameter().getCustomParam("copy"));
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) copy.getModel().getValue("todoamount")));
    }

    @Test
    public void payChecksFollowTheOrgsPayMethod() {
        DynamicObject org = Forms.record("bos_org", "number", "ARRL-ORG1");
        // A paymethod of 0 for this org ties payment to a pay bill, so tblpay is refused below.
        Forms.record("bos_appparameter", "app", "lc", "org", org.getPkValue(), "paymethod", "0");
        DynamicObject currency = Forms.record("bd_currency", "number", "ARRL-CUR");
        DynamicObject letter = Forms.record("lc_lettercredit", "billno", "LC-L1", "creditstatus", "done_close");
        // An enabled surety in the arrival's currency whose entry points at the letter gives this
        // arrival surety not yet deducted.
        DynamicObject surety = Forms.record("fbd_suretybill", "enable", true, "currency", currency);
        surety.getDynamicObjectCollection("entry").addNew().set("debtbillid", letter.getPkValue());
        DataStore.save(surety);
        DynamicObject arrival = confirmed(org, "lettercredit", letter, "arrivalcurrency", currency);
        DynamicObject init = confirmed(org, "isinit", true);
        ListView list = Forms.openList("lc_arrival");
        List<String> ran = ran(list);

        list.select(init.getPkValue());
        // Init arrivals refuse both the pay bill push and the surety deduction.
        assertFalse(list.invokeOperation("pushpaybill").isSuccess());
        assertFalse(list.invokeOperation("suretyrepay").isSuccess());
        list.select(arrival.getPkValue());
        // tblpay is refused under paymethod 0. unpayconfirm is refused because the letter is
        // closed. These give messages 2 and 3.
        list.invokeOperation("tblpay");
        assertFalse(list.invokeOperation("unpayconfirm").isSuccess());
        assertEquals("初始化生成的到单单据，不允许生成付款单。", list.getMessages().get(0));
        assertEquals("初始化生成的到单单据，不允许进行保证金抵扣。", list.getMessages().get(1));
        assertEquals("参数选择为“到单关联付款单”，不能基于到单直接做付款确认。", list.getMessages().get(2));
        assertEquals("上游开证处理:LC-L1信用状态为“已闭卷”，不允许取消付款确认。", list.getMessages().get(3));

        // associatgen asks whether to deduct surety. Yes runs suretyrepay and No runs pushpaybill,
        // each seen as the last key recorded.
        list.invokeOperation("associatgen");
        assertEquals("该到单存在未抵扣的保证金，是否进行保证金抵扣？", list.getMessages().get(4));
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("suretyrepay", ran.get(ran.size() - 1));
        list.invokeOperation("associatgen");
        list.answerConfirm(MessageBoxResult.No);
        assertEquals("pushpaybill", ran.get(ran.size() - 1));
    }

    @Test
    public void dialogsOpenAndRefreshTheListOnClose() {
        DynamicObject org = Forms.record("bos_org", "number", "ARRL-ORG2");
        // A paymethod of 1 lets tblpay open the pay confirmation dialog instead of refusing.
        Forms.record("bos_appparameter", "app", "lc", "org", org.getPkValue(), "paymethod", "1");
        DynamicObject arrival = confirmed(org, "arrivalno", "ARRL-2");
        DynamicObject online = confirmed(org, "tradechannel", "online");
        ListView list = Forms.openList("lc_arrival");

        list.select(arrival.getPkValue());
        list.invokeOperation("tblpay");
        FormView payConfig = list.getChildren().get(0);
        assertEquals("lc_payconfig", payConfig.getFormId());
        assertEquals(arrival.getPkValue(), payConfig.getFormShowParameter().getCustomParam("id"));
        // A record added while the dialog is open appears only because closing the dialog reloads
        // the list.
        int shown = list.getRows().size();
        confirmed(org);
        payConfig.close();
        assertEquals(shown + 1, list.getRows().size());

        list.select(online.getPkValue());
        // An online arrival's payment opens lc_onlinepayment with the row id. Closing it with a
        // null result still refreshes the list, to two more rows than first counted.
        list.invokeOperation("payment");
        FormShowParameter payment = list.getShownForms().get(1);
        assertEquals("lc_onlinepayment", payment.getFormId());
        assertEquals(online.getPkValue(), payment.getCustomParam("id"));
        confirmed(org);
        list.closeShownForm(payment, null);
        assertEquals(shown + 2, list.getRows().size());
    }
}
