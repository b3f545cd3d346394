// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.enums;

/** The bank-side status of a bill sent through bank direct-connect. */
public enum BeBillStatusEnum {
    OS("OS"),
    BP("BP"),
    TS("TS"),
    TF("TF"),
    NC("NC");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
