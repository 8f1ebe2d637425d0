/* Stand-in for the host platform's EntityMetadataCache: entity types by name (see DynamicObjectType.of), knowing
   also the entries and fields of their tables in the database (DB.declareFields). */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = (MainEntityType) DynamicObjectType.of(entityName);
        DB.declareFields(type);
        return type;
    }
}
