/* Stand-in for the host platform's BusinessDataServiceHelper: loads whole entities (copies) from the
   in-memory store (kd.bos.orm.Store); the select-field strings are accepted and every field is loaded. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return Store.newObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return Store.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** Matching entities in the order given; top &lt; 0 means all. */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy,
                                       int top) {
        return Store.load(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.loadByIds(type.getName(), pks).toArray(new DynamicObject[0]);
    }

    /** The entity of that id, or null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> list = Store.loadByIds(entityName, new Object[]{pk});
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> list = Store.load(entityName, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Reads the store on each call and keeps no cache, unlike the platform, which serves these
     * loads from its entity cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : Store.load(entityName, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : Store.loadByIds(entityName, pks)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }
}
