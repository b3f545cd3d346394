/*
 * Maps presentation status codes to display names. The codes register and confirm are the same
 * strings ArrivalStatusEnum uses, so the field a code is read from decides its meaning.
 */
package kd.tmc.lc.common.enums;

/**
 * 交单状态：交单已登记、交单已确认、交单已收款
 */
public enum PresentStatusEnum {
    PRESENT_REGISTER("register", "交单已登记"),
    PRESENT_CONFIRM("confirm", "交单已确认"),
    PRESENT_RECIECT("receipt", "交单已收款");

    private final String value;
    private final String name;

    PresentStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Compared with the constant as receiver, so null or any other code gives false.
     */
    public static boolean isConfirm(String value) {
        return PRESENT_CONFIRM.value.equals(value);
    }
}
