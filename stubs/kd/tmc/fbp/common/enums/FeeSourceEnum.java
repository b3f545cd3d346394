// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.enums;

/** Where a fee bill comes from: generated with its business bill, entered by hand, patched, batch-imported. */
public enum FeeSourceEnum {
    LINKGEN("linkgen"), HAND("hand"), BIZPATCH("bizpatch"), BATCHINPUT("batchinput");

    private final String value;

    FeeSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
