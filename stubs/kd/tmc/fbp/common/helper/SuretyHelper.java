// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * Surety (deposit) agreements. A deduction of deposit for a business bill is a row of an agreement's
 * repayment entry (fbd_suretybill, entry repayentry) naming the bill as its source.
 */
public final class SuretyHelper {
    private SuretyHelper() {
    }

    /** Whether deposit has already been deducted for the bill. */
    public static boolean alreadySuretyRepay(Long billId, String entityName) {
        QFilter filter = new QFilter("repayentry.srcbillid", "=", billId)
                .and(new QFilter("repayentry.srcbilltype", "=", entityName));
        return TmcDataServiceHelper.exists("fbd_suretybill", filter.toArray());
    }
}
