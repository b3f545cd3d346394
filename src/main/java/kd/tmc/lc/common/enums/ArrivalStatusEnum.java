/*
 * Maps arrival (documents received) status codes to display names. The static checks compare a
 * stored code against a constant's code. The codes register and confirm also appear in
 * PresentStatusEnum, so a code alone does not tell which bill it came from.
 */
package kd.tmc.lc.common.enums;

/**
 * 到单状态：到单已登记、到单已确认、到单已付款
 */
public enum ArrivalStatusEnum {
    ARRIVAL_REGISTER("register", "到单已登记"),
    ARRIVAL_CONFIRM("confirm", "到单已确认"),
    ARRIVAL_PAY("pay", "到单已付款");

    private final String value;
    private final String name;

    ArrivalStatusEnum(String value, String name) {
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
     * The constant's value is the receiver, so a null code returns false instead of throwing.
     */
    public static boolean isArrivalRegister(String value) {
        return ARRIVAL_REGISTER.value.equals(value);
    }

    public static boolean isArrivalConfirm(String value) {
        return ARRIVAL_CONFIRM.value.equals(value);
    }
}
