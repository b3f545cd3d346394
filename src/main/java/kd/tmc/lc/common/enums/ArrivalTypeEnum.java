/*
 * Maps arrival type codes (credit, da, dp) to display names. Each constant holds a stored code and
 * a fixed, non-localized name.
 */
package kd.tmc.lc.common.enums;

/**
 * 到单类型：信用证、承兑交单(DA)、付款交单(DP)
 */
public enum ArrivalTypeEnum {
    CREDIT("credit", "信用证"),
    DA("da", "承兑交单"),
    DP("dp", "付款交单");

    private final String value;
    private final String name;

    ArrivalTypeEnum(String value, String name) {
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
