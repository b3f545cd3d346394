/*
 * Defines the letter-of-credit business validation messages; each constant wraps a multilingual
 * text with its resource id, loaded from the tmc-lc-business bundle. The varargs loadKDString
 * fills %-placeholders in the loaded text through String.format.
 */
package kd.tmc.lc.business.validate.resource;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 信用证业务校验提示
 */
public enum LcBusResourceEnum {

    PresentBillFinancValidator_7(new LangBridge("已做保证金抵扣的单据，不允许进行该操作。", "PresentBillFinancValidator_7")),
    ;

    private LangBridge bridge;

    LcBusResourceEnum(LangBridge bridge) {
        this.bridge = bridge;
    }

    public String loadKDString() {
        return bridge.loadKDString();
    }

    /**
     * The loaded text is the format pattern; for example, a pattern containing %s with one
     * argument gives that argument in place of %s.
     */
    public String loadKDString(Object... args) {
        return String.format(bridge.loadKDString(), args);
    }

    private static class LangBridge extends MultiLangEnumBridge {

        /**
         * The bundle name given to every message, so all constants resolve their text from one
         * resource project.
         */
        private static final String TMC_LC_BUSINESS = "tmc-lc-business";

        public LangBridge(String description, String resourceID) {
            super(description, resourceID, TMC_LC_BUSINESS);
        }
    }
}
