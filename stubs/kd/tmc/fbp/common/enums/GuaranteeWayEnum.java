// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/** The guarantee ways of a debt (a bill's "guarantee" holds several, comma-separated). */
public enum GuaranteeWayEnum {
    CREDIT("credit", "信用"),
    GUARANTEE("guarantee", "保证"),
    MORTGAGE("mortgage", "抵押"),
    PLEDGE("pledge", "质押"),
    ENSUAMT("ensuamt", "保证金");

    private final String numberValue;
    private final String name;

    GuaranteeWayEnum(String numberValue, String name) {
        this.numberValue = numberValue;
        this.name = name;
    }

    public String getNumberValue() {
        return numberValue;
    }

    public String getName() {
        return ResManager.loadKDString(name, "GuaranteeWayEnum_" + ordinal(), "tmc-fbp-common");
    }

    /** The name of a way by its value, or null for an unknown value. */
    public static String getName(String numberValue) {
        for (GuaranteeWayEnum way : values()) {
            if (way.numberValue.equals(numberValue)) {
                return way.getName();
            }
        }
        return null;
    }
}
