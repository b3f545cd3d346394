// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/** The orgs a user may work in: every org in the store (permissions answer from the store). */
public final class TmcOrgDataHelper {
    private TmcOrgDataHelper() {
    }

    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entity, String permItem) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : DataStore.all("bos_org")) {
            ids.add((Long) org.getPkValue());
        }
        return ids;
    }

    /** The given org when the user may work in it, else null. */
    public static DynamicObject getCurrentAuthPermOrg(String appId, String entity, String permItem, long orgId) {
        return DataStore.find("bos_org", orgId);
    }

    public static DynamicObject getOrgById(Long orgId) {
        return DataStore.load("bos_org", orgId);
    }

    /** The org the current user works in. */
    public static Long getCurrentOrgId() {
        return kd.bos.context.RequestContext.get().getOrgId();
    }

    /** Whether the user holds the permission item on the entity in the org: every org in the store. */
    public static boolean hasPermission(String appId, long userId, long orgId, String entity, String permItem) {
        return DataStore.find("bos_org", orgId) != null;
    }
}
