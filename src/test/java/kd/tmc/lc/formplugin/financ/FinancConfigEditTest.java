/*
 * Drives the financing dialog from an arrival form and checks two things: how it caps the amount,
 * and what it hands back to the caller. A stored arrival and an open arrival view are set up
 * first. An anonymous plugin on the caller records the close-callback payload in a one-slot array,
 * because an inner class can only capture effectively final locals. The dialog is opened through
 * showForm with the arrival id and entity name as custom params, and it is then the caller's first
 * child view.
 */
package kd.tmc.lc.formplugin.financ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.tmc.lc.formplugin.Forms;

public class FinancConfigEditTest {

    @Test
    public void financingAmountIsCappedAndReturnedToTheCaller() {
        DynamicObject arrival = Forms.record("lc_arrival", "todoamount", new BigDecimal("1000"), "lockamount", new BigDecimal("300"));
        FormView caller = Forms.open("lc_arrival");
        Object[] returned = new Object[1];
        AbstractFormPlugin callerPlugin = new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                returned[0] = e.getReturnData();
            }
        };
        caller.getPlugins().add(callerPlugin);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("lc_financconfig");
        parameter.setCustomParam("id", arrival.getPkValue());
        parameter.setCustomParam("entityname", "lc_arrival");
        parameter.setCloseCallBack(new CloseCallBack(callerPlugin, "financ"));
        caller.showForm(parameter);
        FormView dialog = caller.getChildren().get(0);
        assertEquals(0, new BigDecimal("700").compareTo((BigDecimal) dialog.getModel().getValue("financamount")));

        dialog.postBack("financamount", new BigDecimal("700.01"));
        // Entering 700.01 goes over the cap, so the dialog reports the limit and keeps 700 instead
        // of the typed value.
        assertEquals("融资金额不允许大于：700。", dialog.getMessages().get(0));
        assertEquals(0, new BigDecimal("700").compareTo((BigDecimal) dialog.getModel().getValue("financamount")));
        dialog.postBack("financamount", BigDecimal.ZERO);
        // Zero is accepted on input but refused on confirm and the dialog stays open, so the
        // positive-amount check is its second message.
        dialog.click("btnok");
        assertEquals("融资金额必须大于0。", dialog.getMessages().get(1));
        assertFalse(dialog.isClosed());

        dialog.postBack("financamount", new BigDecimal("500"));
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        // The map returned through the "financ" callback carries the arrival id, the entity name
        // and the confirmed 500.
        assertEquals(arrival.getPkValue(), ((Map<?, ?>) returned[0]).get("id"));
        assertEquals("lc_arrival", ((Map<?, ?>) returned[0]).get("entityname"));
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) ((Map<?, ?>) returned[0]).get("financamount")));
    }
}
