// Stand-in for the host platform (kd.bos): a plain replacement that lets the plugins run here.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Loads whole records of the store (copies a caller may change and save), and makes new ones. */
public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    /**
     * Ignores selectProperties and loads whole records; the platform loads only those fields.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return QueryServiceHelper.matching(entity, filters, null).stream()
                .map(o -> DataStore.load(entity, o.getPkValue())).toArray(DynamicObject[]::new);
    }
}
