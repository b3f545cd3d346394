// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** The rows a user picked in a list. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }
}
