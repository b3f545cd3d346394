// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** A combo field's control: the options it offers. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items == null ? new ArrayList<>() : items;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
