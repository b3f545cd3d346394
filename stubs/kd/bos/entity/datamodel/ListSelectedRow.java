// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.entity.datamodel;

/** A row a user picked in a list: its primary key and name. */
public class ListSelectedRow {
    private Object primaryKeyValue;
    private String name;
    private int rowKey;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The row's index in the list it was picked from. */
    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }
}
