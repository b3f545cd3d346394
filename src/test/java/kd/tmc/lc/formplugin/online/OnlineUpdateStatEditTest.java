/*
 * Opens the status-update form for arrivals passed in as a bracketed list of primary keys and
 * checks the rows it builds. The organisation comes from the request context, and each row takes
 * the bank status and return message of the side its operation type names: the accept fields for
 * an acceptance, the general fields otherwise. Arrivals missing from the list get no row.
 */
package kd.tmc.lc.formplugin.online;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.tmc.lc.formplugin.Forms;

public class OnlineUpdateStatEditTest {

    @Test
    public void rowsOfTheSelectedArrivalsShowTheirOperationsBankStatus() {
        DynamicObject org = Forms.record("bos_org", "number", "ORG-UPD");
        RequestContext.get().setOrgId((Long) org.getPkValue());
        DynamicObject lc = Forms.record("lc_lettercredit", "number", "CN-UPD");
        DynamicObject accept = Forms.record("lc_arrival", "lettercredit", lc, "opetype", "accept",
                "acceptbebankstatus", "NC", "acceptreturnmsg", "no answer", "bebankstatus", "", "returnmsg", "");
        DynamicObject payment = Forms.record("lc_arrival", "lettercredit", lc, "opetype", "payment",
                "bebankstatus", "TF", "returnmsg", "refused");
        // Not in the passed list, so it must not produce a row.
        Forms.record("lc_arrival", "opetype", "payment", "bebankstatus", "NC");

        FormView view = Forms.open("lc_onlineupdatestat", "billtype", "lc_arrival",
                "filterdData", "[" + accept.getPkValue() + "," + payment.getPkValue() + "]");
        assertEquals(org.getPkValue(), ((DynamicObject) view.getModel().getValue("org")).getPkValue());
        assertEquals("lc_arrival", view.getModel().getValue("billtype"));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        // The accept arrival's general status is blank, so NC and its message come from the
        // accept-side fields.
        assertEquals("NC", rows.get(0).getString("bebankstatus"));
        assertEquals("no answer", rows.get(0).getString("returnmsg"));
        assertEquals("TF", rows.get(1).getString("bebankstatus"));
        // The credit number is read from the linked letter's number field.
        assertEquals("CN-UPD", rows.get(1).getString("creditno"));
        assertEquals(accept.getString("billno"), rows.get(0).getString("srcbillno"));
    }
}
