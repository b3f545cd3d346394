/*
 * Checks the default-account form's lookups: the bank-type lookup needs an organisation first, the
 * account lookup needs a bank type, and once both are set the account lookup offers only accounts
 * whose company is the organisation and whose bank belongs to that bank type. Changing the
 * organisation afterwards clears both dependent fields.
 */
package kd.tmc.lc.formplugin.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.tmc.lc.formplugin.Forms;

public class DirectConnSetEditTest {

    @Test
    public void accountsOfTheOrgAtTheBankTypeAndTheChainedClears() {
        DynamicObject org = Forms.record("bos_org", "number", "ORG-DC");
        DynamicObject bankType = Forms.record("bd_bankcgsetting", "number", "BT-1");
        DynamicObject bank = Forms.record("bd_bebank", "bank_cate", bankType);
        // Of the three accounts created, only this one meets both rules; the next two differ in
        // bank and in company respectively.
        DynamicObject account = Forms.record("am_accountbank", "company", org, "bank", bank);
        Forms.record("am_accountbank", "company", org, "bank", Forms.record("bd_bebank", "number", "OTHER"));
        Forms.record("am_accountbank", "company", Forms.record("bos_org"), "bank", bank);

        FormView view = Forms.openBill("lc_directconnset", null);
        BasedataEdit accountEdit = view.getControl("defaultaccount");
        // f7(-1) returns null when the lookup is refused, and the refusal adds a message.
        assertNull(((BasedataEdit) view.getControl("banktype")).f7(-1));
        assertEquals("请先选择资金组织。", view.getMessages().get(0));
        view.getModel().setValue("org", org);
        assertNull(accountEdit.f7(-1));
        assertEquals("请先选择银行类别。", view.getMessages().get(1));
        view.getModel().setValue("banktype", bankType);
        List<DynamicObject> offered = accountEdit.f7(-1);
        assertEquals(1, offered.size());
        assertEquals(account.getPkValue(), offered.get(0).getPkValue());

        view.getModel().setValue("defaultaccount", account);
        view.getModel().setValue("org", Forms.record("bos_org"));
        assertNull(view.getModel().getValue("banktype"));
        assertNull(view.getModel().getValue("defaultaccount"));
    }
}
