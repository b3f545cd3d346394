// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.enums;

/** A bill's status: saved (A), submitted (B), audited (C). */
public enum BillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isAudit(String value) {
        return AUDIT.value.equals(value);
    }
}
