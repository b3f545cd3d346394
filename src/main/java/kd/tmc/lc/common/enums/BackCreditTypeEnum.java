/*
 * Distinguishes a mother credit from a child credit in return and pledge records, each pairing a
 * stored code with its name.
 */
package kd.tmc.lc.common.enums;

/**
 * 返证/抵押类型：母证、子证
 */
public enum BackCreditTypeEnum {
    MOTHER_CREDIT("mothercredit", "母证"),
    CHILD_CREDIT("childcredit", "子证");

    private final String value;
    private final String name;

    BackCreditTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
