/*
 * Maps codes for how an arrival or presentation is handled (accept, pay, protest) to fixed display
 * names.
 */
package kd.tmc.lc.common.enums;

/**
 * 到单/交单处理方式：承兑、付款、拒付
 */
public enum ArrivalWayEnum {
    ACCEPT("accept", "承兑"),
    PAYMENT("payment", "付款"),
    PROTEST("protest", "拒付");

    private final String value;
    private final String name;

    ArrivalWayEnum(String value, String name) {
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
