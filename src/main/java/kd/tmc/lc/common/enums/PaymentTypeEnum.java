/*
 * Maps payment and acceptance term codes to fixed display names. The first is sight payment; the
 * other four are usance terms, each counted from a different starting event.
 */
package kd.tmc.lc.common.enums;

/**
 * 付款/承兑方式：即期付款、远期（发票日后、预借、交单后、装船后）
 */
public enum PaymentTypeEnum {
    PRESENT_PAY("presentpay", "即期付款"),
    INVOICE_FORWARD("invoiceforward", "发票日后远期"),
    PREINST_FORWARD("preinstforward", "预借远期"),
    PRESENT_FORWARD("presentforward", "交单后远期"),
    SAILING_FORWARD("sailingforward", "装船后远期");

    private final String value;
    private final String name;

    PaymentTypeEnum(String value, String name) {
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
