// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * An application's parameters of an org. They are records of bos_appparameter in the store (app: the
 * application id, org: the org, and one property per parameter); an org without such a record has every
 * parameter unset (false, or null for text).
 */
public final class TmcParameterHelper {
    private TmcParameterHelper() {
    }

    public static boolean getAppBoolParameter(String appId, Long orgId, String key) {
        DynamicObject params = getAppParameters(appId, orgId);
        return params != null && params.getBoolean(key);
    }

    public static String getAppStringParameter(String appId, Long orgId, String key) {
        DynamicObject params = getAppParameters(appId, orgId);
        return params == null ? null : params.getString(key);
    }

    private static DynamicObject getAppParameters(String appId, Long orgId) {
        QFilter filter = new QFilter("app", "=", appId).and(new QFilter("org", "=", orgId));
        return TmcDataServiceHelper.loadSingle("bos_appparameter", "id", filter.toArray());
    }
}
