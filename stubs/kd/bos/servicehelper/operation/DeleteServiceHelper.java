// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Removes the records that meet the filters from the store. */
public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : QueryServiceHelper.matching(entity, filters, null)) {
            count += DataStore.delete(entity, obj.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
