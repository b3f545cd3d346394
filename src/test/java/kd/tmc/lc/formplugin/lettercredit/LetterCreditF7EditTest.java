/*
 * Opens the lc_lettercredit_f7 form without a bill or custom parameters and checks that loading it
 * fills the lowstr and upperstr fields with their fixed lower and upper labels.
 */
package kd.tmc.lc.formplugin.lettercredit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class LetterCreditF7EditTest {
    @Test
    public void openingThePickerFillsTheBoundLabels() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("lc_lettercredit_f7");
        FormView view = FormView.open(parameter);
        assertEquals("下限", view.getModel().getValue("lowstr"));
        assertEquals("上限", view.getModel().getValue("upperstr"));
    }
}
