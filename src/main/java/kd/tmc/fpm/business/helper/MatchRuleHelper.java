/*
 * Resolves a field name of a form entity, fpm_matchrule by default, to its property metadata, and
 * defines the dimension type sets used by match rules. A name containing a dot is treated as an
 * entry field in entryName.fieldName form; any other name is treated as a header field. Each
 * instance keeps its own cache per entity. getFieldType checks the cache first, and on a miss
 * getAndCacheProperty walks the entity metadata, storing every property it passes until it reaches
 * the requested one. The cache is a plain HashMap with no synchronisation.
 */
package kd.tmc.fpm.business.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;

public class MatchRuleHelper {

    /**
     * 字段分隔符
     */
    public static final String ENTRY_SEPARTOR = ".";

    /**
     * 匹配字段缓存
     */
    private Map<String, Map<String, IDataEntityProperty>> PROPERTY_MAP_CACHE = new HashMap<>(8);

    /**
     * 间接匹配允许的维度
     */
    public static final Set<DimensionType> ALLOW_DIMENSION_MEMBER_MAP_DIMENSION_TYPE_SET =
            Collections.unmodifiableSet(Arrays.asList(
                            DimensionType.ORG,
                            DimensionType.CURRENCY,
                            DimensionType.SUBJECTS,
                            DimensionType.SETTLEMENT_TYPE,
                            DimensionType.COMPANY,
                            DimensionType.CUSTOM)
                    .stream().collect(Collectors.toSet()));

    /**
     * 系统预定义维度
     */
    public static final Set<DimensionType> SYSTEM_DEFINE_DIMENSION_DIMENSION_TYPE_SET =
            Collections.unmodifiableSet(Arrays.asList(
                            DimensionType.ORG,
                            DimensionType.PERIOD,
                            DimensionType.CURRENCY,
                            DimensionType.SUBJECTS)
                    .stream().collect(Collectors.toSet()));

    /**
     * 自定义预定义维度
     */
    public static final Set<DimensionType> CUSTOMER_DEFINE_DIMENSION_DIMENSION_TYPE_SET =
            Collections.unmodifiableSet(Arrays.asList(
                            DimensionType.SETTLEMENT_TYPE,
                            DimensionType.COMPANY,
                            DimensionType.CUSTOM)
                    .stream().collect(Collectors.toSet()));

    /**
     * 根据字段名获取字段类型
     */
    public IDataEntityProperty getFieldType(String prop, String entityName) {
        // A null or empty entity name falls back to the match rule entity.
        if (EmptyUtil.isEmpty(entityName)) {
            entityName = "fpm_matchrule";
        }
        Map<String, IDataEntityProperty> iDataEntityPropertyMap = PROPERTY_MAP_CACHE.get(entityName);
        // The entity's cache is created empty on first use and then grows across calls on this
        // instance.
        if (Objects.isNull(iDataEntityPropertyMap)) {
            iDataEntityPropertyMap = new HashMap<>(128);
            PROPERTY_MAP_CACHE.put(entityName, iDataEntityPropertyMap);
        }

        IDataEntityProperty iDataEntityProperty = iDataEntityPropertyMap.get(prop);
        // A hit returns without touching metadata. Names that are never found are not cached, so
        // each lookup of an unknown name repeats the metadata walk.
        if (Objects.nonNull(iDataEntityProperty)) {
            return iDataEntityProperty;
        }

        // 获取元数据信息
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        // Includes both header and entry entity types. getAndCacheProperty decides which kind to
        // scan.
        Collection<EntityType> entityTypeCollection = dataEntityType.getAllEntities().values();

        // Any dot marks an entry field. For example, entryentity.amount scans only entry types,
        // while amount scans only the header.
        boolean isEntry = prop.indexOf(ENTRY_SEPARTOR) != -1;

        // 循环并缓存字段类型
        iDataEntityProperty = getAndCacheProperty(
                prop,
                entityTypeCollection,
                isEntry,
                iDataEntityPropertyMap
        );

        return iDataEntityProperty;
    }


    /**
     * Scans the chosen kind of entity types in collection order and returns as soon as a cache key
     * equals prop. Returns null when nothing matches, and in that case every property of the
     * scanned types has been cached.
     */
    private IDataEntityProperty getAndCacheProperty(
            String prop,
            Collection<EntityType> entityTypes,
            boolean isEntry,
            Map<String, IDataEntityProperty> iDataEntityPropertyMap
    ) {
        for (EntityType entityType : entityTypes) {
            // Header properties are cached under their bare name, and entry properties under the
            // entry name followed by a dot.
            String name = "";
            if (isEntry) {
                // 匹配字段是子表
                if (!EntryType.class.isAssignableFrom(entityType.getClass())) {
                    continue;
                }
                // 子表字段使用 字表名.字段名 缓存下来
                name = entityType.getName() + ENTRY_SEPARTOR;
            } else {
                // 匹配字段是主表
                if (EntryType.class.isAssignableFrom(entityType.getClass())) {
                    continue;
                }
            }

            DataEntityPropertyCollection properties = entityType.getProperties();
            for (IDataEntityProperty entityProperty : properties) {
                String propName = name + entityProperty.getName();
                // Keys cached by this walk or an earlier one are skipped, so the first entity type
                // that defines a name keeps it.
                if (iDataEntityPropertyMap.containsKey(propName)) {
                    continue;
                }
                // 缓存下来
                iDataEntityPropertyMap.put(propName, entityProperty);
                // match
                if (EmptyUtil.equals(prop, propName)) {
                    return entityProperty;
                }
            }
        }
        // Also returned when prop names a property of the other kind, for example a dotted name
        // given for a header field.
        return null;
    }
}
