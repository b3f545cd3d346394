// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

/** A text field's control; a click on its button fires click to the listeners added. */
public class TextEdit extends FieldEdit {
    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
