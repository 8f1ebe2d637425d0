/*
 * Loads dimension members by system, organization, metric or dimension ids, mostly through cached
 * loads. Period and organization members are turned into DimMember models by converters from
 * MemberConverterFactory. Metric members and members per dimension are returned as raw
 * DynamicObjects. The maps keyed by requested ids are filled with empty lists for ids that have no
 * members, so lookups by any requested id find a value.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.mvc.converter.MemberConverterFactory;
import kd.tmc.fpm.business.mvc.converter.member.IMemberConverter;
import kd.tmc.fpm.business.mvc.repository.IDimMemberRepository;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;
import kd.tmc.fpm.common.property.MetricMemberProp;
import kd.tmc.fpm.common.property.OrgMemProp;
import kd.tmc.fpm.common.property.PeriodMemberProp;

/**
 * @Description: 维度成员仓储实现类
 */
public class DimMemberRepository implements IDimMemberRepository {

    @Override
    public Map<Long, List<DimMember>> getPeriodDimMembers(Collection<Long> systemIds) {
        // systemIds.size() is called before the empty check, so systemIds must not be null.
        Map<Long, List<DimMember>> map = new HashMap<>(systemIds.size());
        if(EmptyUtil.isEmpty(systemIds)){
            return map;
        }
        // Restricts the load to members of the period dimension type within the given systems.
        QFilter qFilter = new QFilter("bodysystem","in", systemIds).and("dimtype", "=", DimsionEnums.PERIOD.getNumber());
        Map<Object, DynamicObject> dimMembersMap = TmcDataServiceHelper.loadFromCache(DimsionEnums.PERIOD.getMetadata(),
                PeriodMemberProp.CONVERT_FILEDS, qFilter.toArray());
        // Rows are grouped by system, and each group is turned into one list through
        // convertToMemberTree, so each system's members are converted separately.
        Map<Long, List<DynamicObject>> dimMemberMap = dimMembersMap.values().stream().collect(Collectors.groupingBy(d -> d.getLong("bodysystem.id")));
        IMemberConverter memberConverter = MemberConverterFactory.createMemberConverterByDimType(DimensionType.PERIOD);
        for(Map.Entry<Long, List<DynamicObject>> entry : dimMemberMap.entrySet()) {
            map.put(entry.getKey(), memberConverter.convertToMemberTree(entry.getValue()));
        }
        // For example, with input {1, 2} where only system 1 has period members, system 2 maps to
        // an empty list.
        systemIds.forEach(d -> map.putIfAbsent(d, Collections.emptyList()));
        return map;
    }

    @Override
    public Map<Long, DimMember> getOrgDimMembers(Collection<Long> reportOrgIds) {
        // The map is keyed by member id. Ids that match no record are left out and are not filled
        // in.
        Map<Long, DimMember> map = new HashMap<>(8);
        if (EmptyUtil.isEmpty(reportOrgIds)) {
            return map;
        }
        QFilter qFilter = new QFilter("id", "in", reportOrgIds);
        Map<Object, DynamicObject> dimMembersMap = TmcDataServiceHelper.loadFromCache("fpm_member",
                OrgMemProp.CONVERT_FILEDS, qFilter.toArray());
        IMemberConverter orgMemberConverter = MemberConverterFactory.createMemberConverterByDimType(DimensionType.ORG);
        for (DynamicObject dimMember : dimMembersMap.values()) {
            map.put(dimMember.getLong("id"), orgMemberConverter.convertToMember(dimMember));
        }
        return map;
    }

    @Override
    public DynamicObject[] loadMetricDimMembers(Collection<Long> systemIds) {
        // 指标类维度成员 传system ids
        if (EmptyUtil.isEmpty(systemIds)) {
            // Empty input returns a zero-length array instead of running an unfiltered load.
            return new DynamicObject[0];
        }
        Map<Object, DynamicObject> memberMap = TmcDataServiceHelper.loadFromCache("fpm_member", this.getMetricDimFilter(systemIds));
        return memberMap.values().toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObjectCollection queryMetricDimMembers(Collection<Long> systemIds) {
        // Unlike loadMetricDimMembers, there is no empty check here; systemIds goes straight into
        // the filter.
        return QueryServiceHelper.query("fpm_member", MetricMemberProp.CONVERT_FILEDS, this.getMetricDimFilter(systemIds));
    }

    /**
     * The filter selects the preset metric-dimension members of the given systems whose preset
     * type is any TemplateMetricType code except CUSTOM. A new enum constant is therefore included
     * automatically.
     */
    private QFilter[] getMetricDimFilter(Collection<Long> systemIds) {
        Set<String> metricCodeSet = Arrays.stream(TemplateMetricType.values())
                .filter(tm -> tm != TemplateMetricType.CUSTOM)
                .map(TemplateMetricType::getCode)
                .collect(Collectors.toSet());
        return new QFilter("metricpresettype", "in", metricCodeSet)
                .and("bodysystem", "in", systemIds)
                .and("preset", "=", Boolean.TRUE)
                .and("dimtype", "=", DimensionType.METRIC.getNumber())
                .toArray();
    }

    @Override
    public DynamicObjectCollection queryMetricDimMembers(Collection<Long> memberIds, Collection<Long> systemIds) {
        // A non-empty memberIds takes precedence, and systemIds is then ignored. When both are
        // empty, the method returns null rather than an empty collection.
        QFilter qFilter = null;
        if (!EmptyUtil.isEmpty(memberIds)) {
            qFilter = new QFilter("id", "in", memberIds);
        } else {
            if (EmptyUtil.isEmpty(systemIds)) {
                return null;
            }
            // Without member ids, only the base metric members of the given systems are selected.
            qFilter = new QFilter("dimtype", "=", DimensionType.METRIC.getNumber())
                    .and("bodysystem", "in", systemIds).and("metrictype", "=", MetricMemberTypeEnum.BASE.getValue());
        }
        return QueryServiceHelper.query("fpm_member", MetricMemberProp.CONVERT_FILEDS, qFilter.toArray());
    }

    @Override
    public Map<Long, List<DynamicObject>> queryDimMemberByDimesion(Collection<Long> dimensionIds) {
        if(EmptyUtil.isEmpty(dimensionIds)){
            return new HashMap<>(0);
        }
        QFilter qFilter = new QFilter("dimension","in", dimensionIds);
        Map<Object, DynamicObject> memberArrMap = TmcDataServiceHelper.loadFromCache("fpm_member", qFilter.toArray());
        // Rows are grouped by their dimension id, and every requested dimension with no members is
        // then given an empty list.
        Map<Long, List<DynamicObject>> map = memberArrMap.values().stream().collect(Collectors.groupingBy(item -> item.getLong("dimension.id")));
        dimensionIds.forEach(d -> map.putIfAbsent(d, Collections.emptyList()));
        return map;
    }
}
