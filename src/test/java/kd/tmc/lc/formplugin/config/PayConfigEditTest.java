/*
 * Checks lc_payconfig opened on an arrival id. The payable amount, the real pay date and the
 * currency-switch defaults are filled from the arrival, and confirm checks the fields a different
 * currency requires.
 */
package kd.tmc.lc.formplugin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.tmc.lc.formplugin.Forms;

public class PayConfigEditTest {
    /**
     * These are rebuilt before each test by openOnAnArrival, so the tests share no state.
     */
    private DynamicObject currency;
    private Date endPayDate;
    private FormView view;

    @Before
    public void openOnAnArrival() {
        currency = Forms.record("bd_currency", "number", "USD");
        endPayDate = new Date();
        DynamicObject arrival = Forms.record("lc_arrival", "arrivalno", "ARR-1", "arrivalcurrency", currency,
                "todoamount", new BigDecimal("1000"), "lockamount", new BigDecimal("200"), "endpaydate", endPayDate);
        view = Forms.open("lc_payconfig", "id", arrival.getPkValue());
    }

    @Test
    public void paymentConfirmationOfAnArrival() {
        IDataModel model = view.getModel();
        // The payable amount is 1000 − 200 = 800, and the real pay date defaults to the arrival's
        // end pay date.
        assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) model.getValue("arrpayamount")));
        assertEquals(endPayDate, model.getValue("realpaydate"));
        // Loading the defaults does not mark the model as changed.
        assertFalse(model.getDataChanged());

        // Turning on a different currency copies 800 as the pay amount at rate 1 in the arrival's
        // currency, and makes the pay currency and rate required.
        model.setValue("isdiffcur", true);
        assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) model.getValue("payamount")));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) model.getValue("exchangerate")));
        assertEquals(currency.getPkValue(), ((DynamicObject) model.getValue("paycurrency")).getPkValue());
        assertTrue(view.isMustInput("paycurrency") && view.isMustInput("exchangerate"));

        model.setValue("exchangerate", new BigDecimal("7.1"));
        // Rate 7.1 gives 800 × 7.1 = 5680.
        assertEquals(0, new BigDecimal("5680").compareTo((BigDecimal) model.getValue("payamount")));
        assertTrue(view.invokeOperation("confirm").isSuccess());
        assertTrue(view.getMessages().isEmpty());

        model.setValue("isdiffcur", false);
        assertFalse(view.isMustInput("paycurrency"));
    }

    @Test
    public void confirmWithADifferentCurrencyNeedsItsFields() {
        view.getModel().setValue("isdiffcur", true);
        // With no pay currency, confirm fails. Turning isdiffcur off lets confirm pass without it.
        view.getModel().setValue("paycurrency", null);
        assertFalse(view.invokeOperation("confirm").isSuccess());
        assertEquals("请填写付款币种。", view.getMessages().get(0));

        view.getModel().setValue("isdiffcur", false);
        assertTrue(view.invokeOperation("confirm").isSuccess());
    }
}
