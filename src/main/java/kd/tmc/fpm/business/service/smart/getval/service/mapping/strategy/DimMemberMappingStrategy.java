/*
 * Smart value fetch: finds the dimension member mapping row that a business bill's values hit.
 * The bill's value of the mapped field (and of the assist field, for assist mappings) is compared
 * with the mapped base data by the rule's match property (number or name); only rows whose member
 * is in the template's member scope count (an empty scope allows all).
 */
package kd.tmc.fpm.business.service.smart.getval.service.mapping.strategy;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;

/**
 * 维度成员映射匹配
 */
public class DimMemberMappingStrategy {

    private final MatchMapping matchMapping;

    private final BillBizInfo billBizInfo;

    // 是否限定在模板成员范围内
    private final boolean checkMemberScope;

    private final Set<Long> tplMemberScope;

    private final DimMappingBaseDataProvider dimMappingBaseDataProvider;

    private MappingInfo result;

    public DimMemberMappingStrategy(MatchMapping matchMapping, BillBizInfo billBizInfo, boolean checkMemberScope,
                                    Set<Long> tplMemberScope, DimMappingBaseDataProvider dimMappingBaseDataProvider) {
        this.matchMapping = matchMapping;
        this.billBizInfo = billBizInfo;
        this.checkMemberScope = checkMemberScope;
        this.tplMemberScope = tplMemberScope;
        this.dimMappingBaseDataProvider = dimMappingBaseDataProvider;
    }

    public void process() {
        result = null;
        DimMemberMapping dimMapping = matchMapping.getDimMapping();
        if (dimMapping == null || dimMapping.getMappings() == null) {
            return;
        }
        DimMemberMapping scopedMapping = new DimMemberMapping();
        scopedMapping.setMainEntityType(dimMapping.getMainEntityType());
        scopedMapping.setAssistEntity(dimMapping.isAssistEntity());
        scopedMapping.setAssistEntityType(dimMapping.getAssistEntityType());
        scopedMapping.setMappings(dimMapping.getMappings().stream()
                .filter(info -> !checkMemberScope || tplMemberScope == null || tplMemberScope.isEmpty()
                        || tplMemberScope.contains(info.getMemberId()))
                .collect(Collectors.toList()));
        MatchPropType matchPropType = matchMapping.getMatchPropType() == null ? MatchPropType.NUMBER : matchMapping.getMatchPropType();
        result = dimMappingBaseDataProvider.findMappingInfo(scopedMapping, matchPropType.getProp(),
                getBizValue(matchMapping.getBizProp()), getBizValue(matchMapping.getAssistBizProp()));
    }

    /**
     * The matched mapping row; null when none matched.
     */
    public MappingInfo getResult() {
        return result;
    }

    private Object getBizValue(String bizProp) {
        if (bizProp == null || billBizInfo.getBizProps() == null) {
            return null;
        }
        return billBizInfo.getBizProps().stream()
                .filter(props -> Objects.equals(props.getBizProp(), bizProp))
                .map(BizProps::getValue)
                .findFirst().orElse(null);
    }
}
