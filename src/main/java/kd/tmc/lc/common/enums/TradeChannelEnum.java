/*
 * Maps trade channel codes to names: direct bank–enterprise link or offline; isOnline tests a
 * stored code.
 */
package kd.tmc.lc.common.enums;

/**
 * 交易渠道：银企直联、线下
 */
public enum TradeChannelEnum {
    ONLINE("online", "银企直联"),
    OFFLINE("offline", "线下");

    private final String value;
    private final String name;

    TradeChannelEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static boolean isOnline(String value) {
        return ONLINE.value.equals(value);
    }
}
