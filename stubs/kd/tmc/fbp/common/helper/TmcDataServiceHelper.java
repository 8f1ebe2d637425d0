/* Stand-in for the base library's data service helper: the host's load/save helpers under the
 * names the project calls (loads read the in-memory store, saves write to it). */
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /** A deep copy: own values and entry rows are copied, referenced entities are shared. */
    public static DynamicObject clone(DynamicObject dataEntity) {
        return Store.copy(dataEntity);
    }

    public static boolean exists(Object pk, String entityName) {
        return QueryServiceHelper.exists(entityName, pk);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName, selectFields);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName, selectFields);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return BusinessDataServiceHelper.loadFromCache(pks, entityName);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, selectFields, filters);
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        return SaveServiceHelper.save(dataEntities);
    }
}
