/* Stand-in for the host platform's EntityMetadataCache: entity types by name (see DynamicObjectType.of). */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return (MainEntityType) DynamicObjectType.of(entityName);
    }
}
