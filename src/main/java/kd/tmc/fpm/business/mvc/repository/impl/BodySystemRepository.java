/*
 * Loads fund plan body system records from the "fpm_bodysysmanage" cache and builds FundPlanSystem
 * models from them. The lookups by id and by code both end in loadSystems. That method loads the
 * raw records, then collects dimensions from two sources (DimensionRepository and the detail plan
 * fields) and the auxiliary fields for all requested ids in one pass. It then splits these in
 * memory per system before calling the converter. The class holds no fields, so every call works
 * only from the cache.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.business.mvc.repository.IBodySystemRepository;

public class BodySystemRepository implements IBodySystemRepository {

    @Override
    public DynamicObject loadBodySystem(long systemId) {
        return TmcDataServiceHelper.loadSingleFromCache(systemId, "fpm_bodysysmanage");
    }

    @Override
    public Map<Object, DynamicObject> loadBodySystems(Collection<Long> systemIds) {
        return TmcDataServiceHelper.loadFromCache(systemIds.toArray(), "fpm_bodysysmanage");
    }

    @Override
    public FundPlanSystem loadSystem(long systemId) {
        List<FundPlanSystem> systemList = this.loadSystems(Collections.singleton(systemId));
        // Returns null when no record matched the id; otherwise returns the single built system.
        return !systemList.isEmpty() ? systemList.get(0) : null;
    }

    @Override
    public FundPlanSystem loadSystem(String systemCode) {
        // Only the id is selected here, and the full model is then built by the id lookup. If
        // several records share the code, the record the map yields first is used.
        Map<Object, DynamicObject> systemMap = BusinessDataServiceHelper.loadFromCache("fpm_bodysysmanage", "id", new QFilter[]{new QFilter("number", "=", systemCode)});
        return Objects.nonNull(systemMap) && !systemMap.isEmpty() ? this.loadSystem(((DynamicObject)(new ArrayList(systemMap.values())).get(0)).getLong("id")) : null;
    }

    @Override
    public List<FundPlanSystem> loadSystems(Collection<Long> systemIds) {
        List<FundPlanSystem> systemList = new ArrayList(systemIds.size());
        // A new instance is used here instead of this; the class has no fields, so the result is
        // the same.
        Map<Object, DynamicObject> fundSystemsMap = (new BodySystemRepository()).loadBodySystems(systemIds);
        List<Dimension> dimList = new ArrayList<>();
        dimList.addAll(DimensionRepository.loadDimensions(new QFilter("bodysystem", "in", systemIds)));
        dimList.addAll(new DetailPlanFieldsRepository().queryDetailDimenBySystemId(systemIds));
        List<AuxiliaryField> auxiliaryFields = AuxiliaryFieldsRepository.getAuxiliaryFieldBySystemId(systemIds);
        // The output follows the map's iteration order, not the order of systemIds. Ids with no
        // record are skipped, so the list can be shorter than the input. Each key is cast to Long.
        for (Map.Entry<Object, DynamicObject> entry : fundSystemsMap.entrySet()) {
            long systemId = (Long) entry.getKey();
            DynamicObject fundSystem = entry.getValue();
            List<Dimension> dimensions = dimList.stream().filter((d) -> {
                return d.getSystemId().equals(systemId);
            }).collect(Collectors.toList());
            FundPlanSystem system = DimensionPOConverter.convertToSystem(fundSystem, dimensions);
            // Each system gets only its own auxiliary fields, or an empty list when it has none.
            system.setAuxiliaryFieldList(auxiliaryFields.stream().filter((a) -> {
                return a.getSystemId().equals(systemId);
            }).collect(Collectors.toList()));
            systemList.add(system);
        }
        return systemList;
    }
}
