/*
 * Base of the base data providers: the base data rows a provider has loaded, by entity type and
 * then by primary key, and lookups over them by id or by name.
 */
package kd.tmc.fpm.business.provider;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class FpmBaseDataProvider {

    protected Map<String, Map<Object, DynamicObject>> baseDataMap = new HashMap<>(16);

    public DynamicObject getBaseData(String entityType, Object id) {
        return baseDataMap.getOrDefault(entityType, Collections.emptyMap()).get(id);
    }

    /**
     * The loaded rows of the entity type whose name equals the key.
     */
    public List<DynamicObject> getBaseDataListByName(String entityType, Object key) {
        return baseDataMap.getOrDefault(entityType, Collections.emptyMap()).values().stream()
                .filter(row -> Objects.equals(row.getString("name"), key == null ? null : key.toString()))
                .collect(Collectors.toList());
    }
}
