// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** An entry row and its index. */
public class RowDataEntity {
    private final int rowIndex;
    private final DynamicObject dataEntity;

    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
