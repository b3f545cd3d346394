/*
 * Exercises the arrival bill edit form by driving its model and controls after building records
 * through the Forms fixtures. The tests cover defaults taken from a letter of credit passed as
 * creditId, and the cascades from amount, dates, forward flag and arrival type. They also cover
 * the letter picker filter controlled by the reccomppresent parameter, and save and submit checks
 * for closed letters. An arrival amount over the letter's tolerance opens a reason dialog. The
 * online trade channel rules for the arrival bank, the pay account and trancode are checked last.
 */
package kd.tmc.lc.formplugin.arrival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.lc.formplugin.Forms;

public class ArrivalBillEditTest {

    /**
     * Returns the arrivalway combo values in display order. The tests read index 0 to see which
     * way is offered first.
     */
    private static List<String> wayOptions(FormView view) {
        return ((ComboEdit) view.getControl("arrivalway")).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    public void newArrivalTakesTheLetterOfCredit() {
        DynamicObject org = Forms.record("bos_org", "number", "ARR-ORG1");
        DynamicObject letter = Forms.record("lc_lettercredit", "billno", "LC-A1", "org", org, "amount", new BigDecimal("1000"),
                "isforward", true, "forwarddays", 30);
        // With one arrival already on the letter, the new arrival opens with arrivallot 2.
        Forms.record("lc_arrival", "lettercredit", letter);
        FormView view = Forms.open("lc_arrival", "creditId", letter.getPkValue().toString());
        IDataModel model = view.getModel();

        assertEquals(org.getPkValue(), ((DynamicObject) model.getValue("org")).getPkValue());
        // The check compares BigDecimal values with compareTo, so a different scale on the stored
        // amount does not fail it.
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) model.getValue("amount")));
        assertEquals(2, model.getValue("arrivallot"));
        // While a letter is set, org and forwarddays are locked to the letter's values.
        assertFalse(view.isEnable("org") || view.isEnable("forwarddays"));
        // The letter is forward (isforward true), so accept leads the way options.
        assertEquals("accept", wayOptions(view).get(0));

        model.setValue("arrivalamount", new BigDecimal("600"));
        assertEquals(0, new BigDecimal("600").compareTo((BigDecimal) model.getValue("todoamount")));
        Date acceptEnd = new Date();
        model.setValue("endacceptdate", acceptEnd);
        // The end pay date is the accept end date shifted by the letter's 30 forward days through
        // DateUtils.getNextDay.
        assertEquals(DateUtils.getNextDay(acceptEnd, 30), model.getValue("endpaydate"));

        // Clearing the letter unlocks org. Turning isforward off then switches the way to payment
        // and moves payment to the front of the options.
        model.setValue("lettercredit", null);
        assertTrue(view.isEnable("org"));
        model.setValue("isforward", false);
        assertEquals("payment", model.getValue("arrivalway"));
        assertEquals("payment", wayOptions(view).get(0));

        model.setValue("arrivalbank", Forms.record("bd_finorginfo", "number", "ARR-BANK1"));
        // Arrival type dp clears the bank already chosen. It also hides the letter and forward
        // fields and drops the required mark on lettercredit.
        model.setValue("arrivaltype", "dp");
        assertNull(model.getValue("arrivalbank"));
        assertFalse(view.isVisible("lettercredit") || view.isVisible("isforward") || view.isMustInput("lettercredit"));
    }

    @Test
    public void clearingTheLetterMakesTheNewArrivalAgain() {
        IDataModel model = Forms.open("lc_arrival").getModel();
        model.setValue("lettercredit", Forms.record("lc_lettercredit", "amount", new BigDecimal("1000")));
        // Removing the letter resets the amount copied from it back to zero.
        model.setValue("lettercredit", null);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("amount")));
    }

    @Test
    public void letterPickerHidesOwnLettersWhenTheParameterSaysSo() {
        DynamicObject org = Forms.record("bos_org", "number", "ARR-ORG2");
        DynamicObject sister = Forms.record("bos_org", "number", "ARR-ORG2S");
        DynamicObject other = Forms.record("lc_lettercredit", "org", org, "benefitertype", "bos_org", "benefiter", sister);
        DynamicObject own = Forms.record("lc_lettercredit", "org", org, "benefitertype", "bos_org", "benefiter", org);
        FormView view = Forms.open("lc_arrival");
        view.getModel().setValue("org", org);
        BasedataEdit picker = view.getControl("lettercredit");
        // f7(-1) returns the rows the picker would offer. Without the parameter, both letters of
        // the org appear.
        assertEquals(2, picker.f7(-1).size());

        // With reccomppresent on, a letter whose beneficiary is the issuing org itself is dropped,
        // and the letter for the sister org stays.
        Forms.record("bos_appparameter", "app", "lc", "org", org.getPkValue(), "reccomppresent", true);
        List<Object> offered = picker.f7(-1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertTrue(offered.contains(other.getPkValue()) && !offered.contains(own.getPkValue()));

        // Without an org the picker returns null and posts a message instead of offering rows.
        view.getModel().setValue("org", null);
        assertNull(picker.f7(-1));
        assertEquals("请填写开证人。", view.getMessages().get(0));
    }

    @Test
    public void closedLetterBlocksAndAnExcessAsksForAReason() {
        DynamicObject closed = Forms.record("lc_lettercredit", "billno", "LC-C1", "amount", new BigDecimal("1000"),
                "creditstatus", "done_close");
        // A saved arrival on a letter whose credit status is done_close.
        DynamicObject arrival = Forms.record("lc_arrival", "billstatus", "A", "lettercredit", closed,
                "arrivalamount", new BigDecimal("300"));
        FormView view = Forms.openBill("lc_arrival", arrival.getPkValue());
        List<OperateOption> submits = new ArrayList<>();
        // Records the OperateOption of each operation that completes, so the exceed reason passed
        // to the resubmitted submit can be read afterwards.
        view.getPlugins().add(new AbstractFormPlugin() {
            @Override
            public void afterDoOperation(AfterDoOperationEventArgs args) {
                submits.add(((AbstractOperate) args.getSource()).getOption());
            }
        });
        // Both save and submit are refused. The closed-letter message is the second message and
        // names the letter's billno.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertFalse(view.invokeOperation("submit").isSuccess());
        assertEquals("上游开证处理:LC-C1信用状态为“已闭卷”，不允许做此操作。", view.getMessages().get(1));

        // The letter allows 1000 × 1.1 = 1100 in total, and another arrival already holds 900. A
        // value of 201 gives 900 + 201 = 1101, one over the limit.
        DynamicObject letter = Forms.record("lc_lettercredit", "amount", new BigDecimal("1000"), "amountscaleupper", new BigDecimal("10"));
        Forms.record("lc_arrival", "lettercredit", letter, "arrivalamount", new BigDecimal("900"));
        view.getModel().setValue("lettercredit", letter);
        view.getModel().setValue("arrivalamount", new BigDecimal("201"));
        // Submit stops and opens the lc_arrivalreson dialog as a child view instead of completing.
        assertFalse(view.invokeOperation("submit").isSuccess());
        FormView reason = view.getChildren().get(0);
        assertEquals("lc_arrivalreson", reason.getFormId());

        // OK with an empty reason is refused with a message. Once a reason is entered, the dialog
        // closes and submit runs with exceedreson set as an option variable, leaving the stored
        // bill at status B.
        reason.click("btnok");
        assertEquals("请填写到单金额超出原因。", reason.getMessages().get(0));
        reason.getModel().setValue("exceedreson", "shipped in excess");
        reason.click("btnok");
        assertTrue(reason.isClosed());
        assertEquals("shipped in excess", submits.get(0).getVariableValue("exceedreson"));
        assertEquals("B", DataStore.find("lc_arrival", arrival.getPkValue()).getString("billstatus"));
    }

    @Test
    public void onlineChannelNeedsTheArrivalBankAndItsAccounts() {
        DynamicObject bank = Forms.record("bd_finorginfo", "number", "ARR-BANK2");
        DynamicObject org = Forms.record("bos_org", "number", "ARR-ORG3");
        DynamicObject account = Forms.record("am_accountbank", "company", org, "bank", bank);
        // A second account for the same company but with no bank, which must not be offered once a
        // bank is chosen.
        Forms.record("am_accountbank", "company", org);
        FormView view = Forms.open("lc_arrival");
        // The offline default requires endpaydate. Switching to online makes arrivalbank required
        // instead.
        assertTrue(view.isMustInput("endpaydate"));
        view.getModel().setValue("tradechannel", "online");
        assertTrue(view.isMustInput("arrivalbank") && !view.isMustInput("endpaydate"));

        BasedataEdit payAccount = view.getControl("payaccno");
        // The pay account picker needs both the org and the arrival bank. Each missing one returns
        // null and adds its message in this order.
        view.getModel().setValue("org", null);
        assertNull(payAccount.f7(-1));
        view.getModel().setValue("org", org);
        assertNull(payAccount.f7(-1));
        assertEquals("请先选择开证人。", view.getMessages().get(0));
        assertEquals("请先选择到单银行。", view.getMessages().get(1));
        view.getModel().setValue("arrivalbank", bank);
        // With org and bank set, the picker's first row is the account matching both.
        assertEquals(account.getPkValue(), payAccount.f7(-1).get(0).getPkValue());

        // A posted trancode of 12A is not kept and leaves an empty value, while 1203 is kept as
        // entered.
        view.postBack("trancode", "12A");
        assertEquals("", view.getModel().getValue("trancode"));
        view.postBack("trancode", "1203");
        assertEquals("1203", view.getModel().getValue("trancode"));
    }
}
