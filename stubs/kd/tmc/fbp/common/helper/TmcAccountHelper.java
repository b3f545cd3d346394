// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

/** Filters of the bank accounts (am_accountbank) an org may use. */
public final class TmcAccountHelper {
    private TmcAccountHelper() {
    }

    public static QFilter getAccountBankFilterByOrg(long orgId) {
        return new QFilter("company", "=", orgId);
    }
}
