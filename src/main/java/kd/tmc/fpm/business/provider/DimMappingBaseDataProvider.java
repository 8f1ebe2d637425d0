/*
 * Base data provider for dimension member mappings: it loads, one query per entity type, the main
 * and assist base data rows the mappings name, so the mapped bill values can be compared with them.
 */
package kd.tmc.fpm.business.provider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;

public class DimMappingBaseDataProvider extends FpmBaseDataProvider {

    public DimMappingBaseDataProvider(List<DimMemberMapping> dimMemberMappingList) {
        this(dimMemberMappingList, true);
    }

    /**
     * With loadAssist false only the main entity rows are loaded.
     */
    public DimMappingBaseDataProvider(List<DimMemberMapping> dimMemberMappingList, boolean loadAssist) {
        Map<String, Set<Long>> entityIdMap = new HashMap<>(8);
        for (DimMemberMapping mapping : dimMemberMappingList) {
            if (mapping.getMappings() == null) {
                continue;
            }
            for (MappingInfo info : mapping.getMappings()) {
                if (mapping.getMainEntityType() != null && info.getMainId() != null) {
                    entityIdMap.computeIfAbsent(mapping.getMainEntityType(), k -> new HashSet<>()).add(info.getMainId());
                }
                if ((loadAssist || mapping.isAssistEntity()) && mapping.getAssistEntityType() != null && info.getAssistId() != null) {
                    entityIdMap.computeIfAbsent(mapping.getAssistEntityType(), k -> new HashSet<>()).add(info.getAssistId());
                }
            }
        }
        entityIdMap.forEach((entityType, ids) -> {
            Map<Object, DynamicObject> rows = baseDataMap.computeIfAbsent(entityType, k -> new HashMap<>(ids.size()));
            for (DynamicObject row : BusinessDataServiceHelper.load(entityType, "id,number,name", new QFilter("id", "in", ids).toArray())) {
                rows.put(row.getLong("id"), row);
            }
        });
    }

    /**
     * The mapping info whose main (and, for assist mappings, assist) row carries the bill values
     * in the mapped property, or null.
     */
    public MappingInfo findMappingInfo(DimMemberMapping mapping, String prop, Object mainValue, Object assistValue) {
        for (MappingInfo info : mapping.getMappings()) {
            DynamicObject main = getBaseData(mapping.getMainEntityType(), info.getMainId());
            if (main == null || !Objects.equals(main.getString(prop), mainValue == null ? null : mainValue.toString())) {
                continue;
            }
            if (mapping.isAssistEntity()) {
                DynamicObject assist = getBaseData(mapping.getAssistEntityType(), info.getAssistId());
                if (assist == null || !Objects.equals(assist.getString(prop), assistValue == null ? null : assistValue.toString())) {
                    continue;
                }
            }
            return info;
        }
        return null;
    }
}
