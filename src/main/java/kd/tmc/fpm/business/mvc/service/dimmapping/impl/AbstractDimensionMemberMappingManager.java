/*
 * Base of the dimension member mapping managers: they resolve, for bills matched by a match rule,
 * the dimension members the bills' field values map to. A manager covers the dimensions added to
 * it, or all of them after matchAll. Members are found through the rule's member mapping table
 * first, otherwise by comparing the bill value with the members' number or name.
 */
package kd.tmc.fpm.business.mvc.service.dimmapping.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.ControlMatchType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.control.DimensionMemberMappingParam;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;

public abstract class AbstractDimensionMemberMappingManager<T> {

    protected final Log logger = LogFactory.getLog(getClass());

    protected final Set<Long> dimensionIds = new HashSet<>(8);

    protected boolean matchAll;

    public AbstractDimensionMemberMappingManager<T> addDimensionId(Long dimensionId) {
        dimensionIds.add(dimensionId);
        return this;
    }

    public AbstractDimensionMemberMappingManager<T> matchAll() {
        this.matchAll = true;
        return this;
    }

    public void process(List<DimensionMemberMappingParam<T>> dimensionMemberMappingParamList) {
        doProcess(dimensionMemberMappingParamList);
    }

    protected abstract void doProcess(List<DimensionMemberMappingParam<T>> dimensionMemberMappingParamList);

    /**
     * The member the mapping table gives for the bill's values, or null when the mapping has no
     * table or no row of it fits.
     */
    protected Long getDimMappingMemberId(MatchMapping matchMapping, Map<String, Object> billBizPropMap,
                                        DimMappingBaseDataProvider dimMappingBaseDataProvider) {
        DimMemberMapping dimMapping = matchMapping.getDimMapping();
        if (dimMapping == null || dimMapping.getMappings() == null) {
            return null;
        }
        MatchPropType matchPropType = matchMapping.getMatchPropType() == null ? MatchPropType.NUMBER : matchMapping.getMatchPropType();
        MappingInfo mappingInfo = dimMappingBaseDataProvider.findMappingInfo(dimMapping, matchPropType.getProp(),
                billBizPropMap.get(matchMapping.getBizProp()), billBizPropMap.get(matchMapping.getAssistBizProp()));
        return mappingInfo == null ? null : mappingInfo.getMemberId();
    }

    /**
     * Members whose number (or name) equals the bill value, or, for CONTAIN matching, is contained
     * in it.
     */
    protected Predicate<DimMember> getDimensionPredicate(MatchMapping matchMapping, Object bizPropValue) {
        String value = bizPropValue == null ? null : bizPropValue.toString();
        boolean byName = matchMapping.getMatchPropType() == MatchPropType.NAME;
        boolean contain = matchMapping.getMatchType() == ControlMatchType.CONTAIN;
        return member -> {
            String memberValue = byName ? member.getName() : member.getNumber();
            if (value == null || memberValue == null) {
                return false;
            }
            return contain ? value.contains(memberValue) : Objects.equals(value, memberValue);
        };
    }
}
