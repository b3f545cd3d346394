/*
 * Exercises the online payment, acceptance and protest confirmation forms, each opened for one
 * arrival bill. Each form loads its fields from the arrival, checks them on confirm, writes
 * accepted values back to the stored arrival and records an operation through
 * TmcOperateServiceHelper, whose executed list the tests read. Because that list is shared between
 * tests, it is cleared before each one.
 */
package kd.tmc.lc.formplugin.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.lc.common.helper.OnlineServiceHelper;
import kd.tmc.lc.formplugin.Forms;

public class OnlineCommitEditTest {
    private DynamicObject org;
    private DynamicObject bank;
    private DynamicObject account;

    @Before
    public void records() {
        // The executed-operation list persists across tests, so without this clear get(0) could
        // return an earlier test's run.
        TmcOperateServiceHelper.getExecuted().clear();
        org = Forms.record("bos_org", "number", "ORG-ONLINE");
        bank = Forms.record("bd_bebank", "number", "BANK-ONLINE");
        account = Forms.record("am_accountbank", "number", "ACC-1", "company", org, "bank", bank);
    }

    /**
     * Builds an arrival whose amount and payment amount are both 1000, with a six-digit
     * transaction code and the shared account as paying account, so the payment form starts
     * balanced.
     */
    private DynamicObject arrival(DynamicObject arrivalBank) {
        return Forms.record("lc_arrival", "org", org, "arrivalbank", arrivalBank, "arrivalamount", new BigDecimal("1000"),
                "paynature", "1", "ibpisref", "0", "ibppaytype", "1", "trancode", "121010", "payaccno", account.getPkValue(),
                "payamt", new BigDecimal("1000"));
    }

    @Test
    public void paymentIsCheckedWrittenBackAndSubmitted() {
        DynamicObject arrival = arrival(bank);
        FormView view = Forms.open("lc_onlinepayment", "id", arrival.getPkValue(), "OPERATE_NUMBER", "OP-1");
        assertEquals("121010", view.getModel().getValue("trancode"));
        assertEquals(account.getPkValue(), ((DynamicObject) view.getModel().getValue("payaccno")).getPkValue());

        // A blank transaction code fails first; then 600 against an arrival amount of 1000 fails
        // the balance check, and neither failure runs the operation.
        view.getModel().setValue("trancode", "");
        assertFalse(view.invokeOperation("confirm").isSuccess());
        view.getModel().setValue("trancode", "121010");
        view.getModel().setValue("payamt", new BigDecimal("600"));
        assertFalse(view.invokeOperation("confirm").isSuccess());
        assertEquals(Arrays.asList("请填写交易编码。", "支付金额与到单金额不符。"), view.getMessages());
        assertTrue(TmcOperateServiceHelper.getExecuted().isEmpty());

        // A second paying line of 400 makes 600 + 400 = 1000, which matches the arrival amount and
        // lets confirm succeed.
        view.getModel().setValue("payaccno2", account);
        view.getModel().setValue("payamt2", new BigDecimal("400"));
        assertTrue(view.invokeOperation("confirm").isSuccess());
        DynamicObject stored = DataStore.find("lc_arrival", arrival.getPkValue());
        // compareTo is used because BigDecimal.equals also compares scale.
        assertEquals(0, new BigDecimal("400").compareTo(stored.getBigDecimal("payamt2")));
        assertEquals(account.getPkValue(), stored.getDynamicObject("payaccno2").getPkValue());
        // The run record holds the operation key at index 0 and the OperateOption at index 3,
        // which carries the operate number passed to the form and the operation type.
        Object[] run = TmcOperateServiceHelper.getExecuted().get(0);
        assertEquals("payment", run[0]);
        assertEquals("OP-1", ((OperateOption) run[3]).getVariableValue("OPERATE_NUMBER"));
        assertEquals("payment", ((OperateOption) run[3]).getVariableValue("OPETYPE"));
    }

    @Test
    public void paymentOfAnArrivalNoLongerThere() {
        DynamicObject arrival = arrival(bank);
        FormView view = Forms.open("lc_onlinepayment", "id", arrival.getPkValue());
        // Deleting after the form opens means the missing bill is caught at confirm, not at load.
        DataStore.delete("lc_arrival", arrival.getPkValue());
        assertFalse(view.invokeOperation("confirm").isSuccess());
        assertEquals("对应的到单处理单据已不存在，请检查！", view.getMessages().get(0));
    }

    @Test
    public void tranCodeMustBeSixDigits() {
        FormView view = Forms.open("lc_onlineaccept", "id", arrival(bank).getPkValue());
        // A value containing a letter is rejected on post-back and the field keeps its earlier
        // code; that rejection takes message index 0, so the length message lands at index 1.
        view.postBack("trancode", "12a010");
        assertEquals("121010", view.getModel().getValue("trancode"));
        view.postBack("trancode", "12101");
        assertFalse(view.invokeOperation("confirm").isSuccess());
        assertEquals("交易编码必须为6位数字。", view.getMessages().get(1));
        // A blank code passes on the acceptance form, so only a non-empty code is held to six
        // digits there.
        view.postBack("trancode", "");
        assertTrue(view.invokeOperation("confirm").isSuccess());
        assertEquals("accept", TmcOperateServiceHelper.getExecuted().get(0)[0]);
    }

    @Test
    public void refusalOpinionIsRequiredForTheCcbBankTypeOnly() {
        // The bank type's id is set to CCB_BANKTYPE, so the branch below puts the arrival under
        // that bank type.
        DynamicObject ccb = Forms.record("bd_bankcgsetting", "id", OnlineServiceHelper.CCB_BANKTYPE, "number", "CCB");
        DynamicObject ccbBranch = Forms.record("bd_bebank", "bank_cate", ccb);
        FormView ccbView = Forms.open("lc_onlineprotest", "id", arrival(ccbBranch).getPkValue());
        assertFalse(ccbView.invokeOperation("confirm").isSuccess());
        assertEquals("“拒付处理意见”不能为空。", ccbView.getMessages().get(0));
        ccbView.getModel().setValue("rejectinfo", new OrmLocaleValue("Discrepant documents"));
        assertTrue(ccbView.invokeOperation("confirm").isSuccess());

        // An arrival at a bank with no bank type confirms without an opinion and stores no
        // rejectinfo.
        FormView otherView = Forms.open("lc_onlineprotest", "id", arrival(bank).getPkValue());
        assertTrue(otherView.invokeOperation("confirm").isSuccess());
        assertNull(DataStore.find("lc_arrival", otherView.getModel().getValue("id")).get("rejectinfo"));
    }
}
