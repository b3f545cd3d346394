// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

/** A field's control: its must-input state is kept on the view. */
public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        ((FormView) getView()).setMustInputState(getKey(), mustInput);
    }

    public boolean isMustInput() {
        return ((FormView) getView()).isMustInput(getKey());
    }
}
