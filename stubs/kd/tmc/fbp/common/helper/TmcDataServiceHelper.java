// Working replacement for the shared treasury library (kd.tmc.fbp), written from this project's callers.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Loads and checks records for the plugins (the select properties name what a caller reads; whole records load). */
public final class TmcDataServiceHelper {
    private TmcDataServiceHelper() {
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, selectProperties, filters);
    }

    /**
     * In this stub nothing is cached: each call reads the store as loadSingle does, unlike the
     * library's cached load, which serves records from a cache.
     */
    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, selectProperties, filters);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectProperties, filters);
    }

    /** The records that meet the filters, sorted by orderBy ("field [asc|desc]"). */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.matching(entity, filters, orderBy).stream()
                .map(o -> BusinessDataServiceHelper.loadSingle(o.getPkValue(), entity)).toArray(DynamicObject[]::new);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }

    public static boolean exists(Object pk, String entity) {
        return loadSingle(pk, entity) != null;
    }

    public static int count(String entity, QFilter[] filters) {
        return QueryServiceHelper.matching(entity, filters, null).size();
    }
}
