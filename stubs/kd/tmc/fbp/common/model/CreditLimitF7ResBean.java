// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;

/** What the credit-limit picker returns (as JSON text): the limit chosen and the business amount it takes up. */
public class CreditLimitF7ResBean {
    private Long creditLimitId;
    private BigDecimal realBizAmt;

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    public BigDecimal getRealBizAmt() {
        return realBizAmt;
    }

    public void setRealBizAmt(BigDecimal realBizAmt) {
        this.realBizAmt = realBizAmt;
    }
}
