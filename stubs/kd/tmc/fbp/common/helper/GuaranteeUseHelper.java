// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.helper;

/**
 * Guarantee use of a business bill. The guarantee-use service names a bill's fields generically ("head_" for a
 * head field, e.g. head_creditlimit); a bill holds them under the plain name.
 */
public final class GuaranteeUseHelper {
    private static final String HEAD_PREFIX = "head_";

    private GuaranteeUseHelper() {
    }

    /** The property of the business bill that a generic guarantee-use property names. */
    public static String getBizPropName(String entityName, String propName) {
        return propName.startsWith(HEAD_PREFIX) ? propName.substring(HEAD_PREFIX.length()) : propName;
    }
}
