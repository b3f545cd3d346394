/*
 * Lists expiry warning types. Each value names the date field being watched, and the arrival and
 * presentation values add a direction suffix. Both kinds of date share the same three base fields,
 * so the suffix is what tells them apart.
 */
package kd.tmc.lc.common.enums;

/**
 * 到期预警类型：值为所预警的日期字段（到单、交单的值另带“_方向”后缀）
 */
public enum WarnTypeEnum {
    VALIDDATE("validdate", "到期日"),
    LASTDATE("lastdate", "最迟装运日期"),
    ARRIVALDATE_ARRIVAL("arrivaldate_arrival", "到单日期"),
    ENDACCEPTDATE_ARRIVAL("endacceptdate_arrival", "最迟承兑/付款确认日期"),
    ENDPAYDATE_ARRIVALE("endpaydate_arrival", "最迟付款日期"),
    ARRIVALDATE_PRESENT("arrivaldate_present", "交单日期"),
    ENDACCEPTDATE_PRESENT("endacceptdate_present", "对方最迟承兑/付款确认日期"),
    ENDPAYDATE_PRESENT("endpaydate_present", "对方最迟付款日期");

    private final String value;
    private final String name;

    WarnTypeEnum(String value, String name) {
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
     * Scans every constant for an equal code; for example, lastdate returns LASTDATE's name. An
     * unknown or null code gives null, so callers must handle a missing name.
     */
    public static String getName(String value) {
        for (WarnTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.name;
            }
        }
        return null;
    }
}
