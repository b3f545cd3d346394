// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Builds the parameters that open a form. */
public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** Opens the list of a bill form; a look-up list returns the rows the user selects. */
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setFormId(formId);
        parameter.setLookUp(isLookUp);
        return parameter;
    }

    /** Opens the list of a bill form with or without multiple selection, in an F7 style, as a look-up or not. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean isLookUp) {
        ListShowParameter parameter = createShowListForm(formId, isLookUp);
        parameter.setMultiSelect(isMultiSelect);
        return parameter;
    }
}
