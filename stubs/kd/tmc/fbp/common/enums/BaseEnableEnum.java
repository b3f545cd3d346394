// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.enums;

/** An on/off choice of a parameter: enabled (1) or disabled (0). */
public enum BaseEnableEnum {
    ENABLE("1"), DISABLE("0");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
