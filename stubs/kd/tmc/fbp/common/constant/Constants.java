// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

/** Numbers the plugins reckon with. */
public final class Constants {
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
    public static final BigDecimal TEN_THOUSAND = new BigDecimal(10000);
    public static final BigDecimal ZERO = BigDecimal.ZERO;

    private Constants() {
    }
}
