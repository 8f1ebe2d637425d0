/*
 * Reads detail plan field records ("fpm_detailplanfields") by body system id through cached loads
 * and converts them into Dimension models. The result comes back either as a flat list or grouped
 * by system id. Two static helpers give raw cached access and a map from detail dimension type to
 * record id.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.business.mvc.repository.IDetailPlanFieldsRepository;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.common.property.DetailPlanFieldsProp;

public class DetailPlanFieldsRepository implements IDetailPlanFieldsRepository {

    @Override
    public List<Dimension> queryDetailDimenBySystemId(Collection<Long> systemIds) {
        // An empty id collection returns at once without a load. The returned
        // Collections.emptyList cannot be modified, so callers must not add to it.
        if (EmptyUtil.isEmpty(systemIds)) {
            return Collections.emptyList();
        }
        QFilter filter = new QFilter("bodysys", "in", systemIds);
        Map<Object, DynamicObject> obj = TmcDataServiceHelper.loadFromCache("fpm_detailplanfields", DetailPlanFieldsProp.CONVERT_FIELDS, filter.toArray());
        if (obj != null && !obj.isEmpty()) {
            return DimensionPOConverter.convertToDetailDimension(obj.values().toArray(new DynamicObject[0]));
        }
        return Collections.emptyList();
    }

    @Override
    public Map<Long, List<Dimension>> queryDetailDimensionMapBySystemId(Collection<Long> systemIds) {
        if (EmptyUtil.isEmpty(systemIds)) {
            return Collections.emptyMap();
        }
        QFilter filter = new QFilter("bodysys", "in", systemIds);
        Map<Object, DynamicObject> obj = TmcDataServiceHelper.loadFromCache("fpm_detailplanfields", DetailPlanFieldsProp.CONVERT_FIELDS, filter.toArray());
        if (obj != null && !obj.isEmpty()) {
            List<Dimension> dimensionList =  DimensionPOConverter.convertToDetailDimension(obj.values().toArray(new DynamicObject[0]));
            // Systems that have no detail fields are absent from the grouped map rather than
            // mapped to an empty list.
            return dimensionList.stream().collect(Collectors.groupingBy(Dimension::getSystemId));
        }
        return Collections.emptyMap();
    }

    @Override
    public Map<Long, List<Dimension>> getDetailDimensionGroupBySystemId(Collection<Long> systemIds) {
        // This builds the same grouping as queryDetailDimensionMapBySystemId, but on top of the
        // list query. Empty input yields a new empty map from the collector.
        List<Dimension> dimensions = queryDetailDimenBySystemId(systemIds);
        return dimensions.stream().collect(Collectors.groupingBy(Dimension::getSystemId));
    }

    public static Map<Object, DynamicObject> loadFromCache(String selectProps, QFilter[] filters) {
        return FpmDataServiceHelper.loadFromCache("fpm_detailplanfields", selectProps, filters);
    }

    public static Map<String, Long> getDetailDimtypeIdMap(Long systemId) {
        Map<Object, DynamicObject> detailDimMap = FpmDataServiceHelper.loadFromCache("fpm_detailplanfields", "id,detaildimtype",
                new QFilter[]{new QFilter("bodysys", "=", systemId)});
        // When two records share a detaildimtype, the merge function keeps the id met first; for
        // example, ids 5 and 9 of one type map to whichever comes first. Without the merge
        // function, toMap would throw IllegalStateException on the duplicate key.
        return detailDimMap.values().stream().collect(Collectors.toMap(item -> item.getString("detaildimtype"), item -> item.getLong("id"), (a, b) -> a));
    }

}
