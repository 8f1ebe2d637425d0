/* Stand-in for the host platform's SaveServiceHelper: writes entities into the in-memory store
   (kd.bos.orm.Store), giving new objects and entry rows their ids. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class SaveServiceHelper {

    /** Saves and returns the saved objects (ids assigned). */
    public static Object[] save(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject dataEntity) {
        Store.save(dataEntity);
    }

    public static void update(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
    }
}
