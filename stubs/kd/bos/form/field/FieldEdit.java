// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

/** A field's control: its caption; its must-input state is kept on the view. */
public class FieldEdit extends Control {
    private LocaleString caption;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setMustInput(boolean mustInput) {
        ((FormView) getView()).setMustInputState(getKey(), mustInput);
    }

    public boolean isMustInput() {
        return ((FormView) getView()).isMustInput(getKey());
    }

    /** The caption of the field this control edits. */
    public LocaleString getDisplayName() {
        IDataEntityProperty property = getView().getModel().getProperty(getKey());
        return property == null ? new LocaleString(getKey()) : property.getDisplayName();
    }
}
