/*
 * Metadata helpers: the property names of an entity's entries.
 */
package kd.tmc.fpm.common.helper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;

public class FpmHelper {

    /**
     * For each named entry of the entity, the entry's field names qualified by the entry name
     * ("maindimentry.planamt"). Nested entry collections are left out. The sets are new and may be
     * changed by the caller; an unknown entry gets an empty set.
     */
    public static Map<String, Set<String>> getEntryPropertyS(String entityName, List<String> entryNames) {
        Map<String, EntityType> entities = EntityMetadataCache.getDataEntityType(entityName).getAllEntities();
        Map<String, Set<String>> result = new HashMap<>(entryNames.size());
        for (String entryName : entryNames) {
            Set<String> props = new LinkedHashSet<>();
            EntityType entryType = entities.get(entryName);
            if (entryType != null) {
                for (IDataEntityProperty property : entryType.getProperties()) {
                    if (!(property instanceof EntryProp)) {
                        props.add(entryName + "." + property.getName());
                    }
                }
            }
            result.put(entryName, props);
        }
        return result;
    }
}
