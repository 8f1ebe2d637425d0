/*
 * Works out, for each bill match parameter, which dimension members a bill maps to, and reports
 * each one through a callback and into a MatchInfo business object. The public doProcess first
 * gathers the dimension member mappings from every parameter's match rule into one
 * DimMappingBaseDataProvider. It then runs the private doProcess for each parameter, all sharing
 * that provider. For each dimension id, a member id resolved from the mapping wins. Otherwise the
 * dimension's members are filtered by a predicate on the bill's property value, and every hit is
 * reported. Non-system dimensions that match nothing are recorded as unmatched optional values.
 */
package kd.tmc.fpm.business.mvc.service.dimmapping.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.DimensionMemberMappingParam;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchValue;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.helper.StringHelper;

public class DimensionMemberMappingManager extends AbstractDimensionMemberMappingManager<Long> {

    /**
     * Batch entry point: null match rules, null mapping lists, null mappings and null dimension
     * mappings are dropped while collecting. A mapping is kept when matchAll is set or its dimId
     * is in dimensionIds.
     */
    @Override
    public void doProcess(List<DimensionMemberMappingParam<Long>> dimensionMemberMappingParamList) {

        //匹配规则的映射不为空，则先查询映射的基础数据信息
        List<DimMemberMapping> dimMemberMappingList = dimensionMemberMappingParamList.stream()
                .map(DimensionMemberMappingParam::getBillMatchRule).filter(Objects::nonNull)
                .map(BillMatchRule::getMappings).filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .filter(m -> matchAll || dimensionIds.contains(m.getDimId()))
                .map(MatchMapping::getDimMapping).filter(Objects::nonNull)
                .collect(Collectors.toList());
        // Built once, before the loop, so every parameter resolves its mappings against the same
        // provider instead of each building its own.
        DimMappingBaseDataProvider dimMappingBaseDataProvider = new DimMappingBaseDataProvider(dimMemberMappingList);
        for (DimensionMemberMappingParam<Long> dimensionMemberMappingParam : dimensionMemberMappingParamList) {
            this.doProcess(dimensionMemberMappingParam, dimMappingBaseDataProvider);
        }
    }

    /**
     * Returns without processing when the match rule or its mapping list is null.
     * Each resolved member is passed to the callback and recorded in the business object, in that
     * order.
     */
    private void doProcess(DimensionMemberMappingParam<Long> dimensionMemberMappingParam,
                           DimMappingBaseDataProvider dimMappingBaseDataProvider) {
        BillMatchRule matchRule = dimensionMemberMappingParam.getBillMatchRule();
        if (Objects.isNull(matchRule) || Objects.isNull(matchRule.getMappings())) {
            return;
        }
        List<MatchMapping> mappings = matchRule.getMappings();
        FundPlanSystem system = dimensionMemberMappingParam.getFundPlanSystem();
        BiConsumer<Dimension, Long> callBack = dimensionMemberMappingParam.getCallBack();
        Object businessDTO = dimensionMemberMappingParam.getBusinessDTO();
        // Driven by dimensionIds rather than by the rule's mappings, so a mapping whose dimension
        // is not listed here is never processed, even if matchAll let it into the provider.
        for (Long dimensionId : dimensionIds) {
            Dimension dimension = system.getMainDimensionByDimensionId(dimensionId);
            // If the rule has several mappings for one dimension, only the first is used.
            Optional<MatchMapping> option = mappings.stream().filter(mapping -> Objects.equals(mapping.getDimId(), dimensionId)).findFirst();
            if (!option.isPresent()) {
                logger.info("维度：{}，为其他体系的维度", dimensionId);
                //未找到对应的映射,则跳过
                continue;
            }
            MatchMapping dimensionMatchMapping = option.get();
            // Rebuilt for each dimension; when two bill properties share a key, the first value is
            // kept.
            Map<String, Object> billBizPropMap = dimensionMemberMappingParam.getBillBizInfo().getBizProps()
                    .stream().collect(HashMap<String, Object>::new, (m, p) -> {
                        if (!m.containsKey(p.getBizProp())) {
                            m.put(p.getBizProp(), p.getValue());
                        }
                    }, HashMap::putAll);
            // The mapping lookup is tried first; the member filter below runs only when no member
            // id comes back from it.
            Long memberId = getDimMappingMemberId(dimensionMatchMapping, billBizPropMap, dimMappingBaseDataProvider);
            String bizProp = dimensionMatchMapping.getBizProp();
            Object bizPropValue = billBizPropMap.get(bizProp);
            if (EmptyUtil.isNoEmpty(memberId)) {
                logger.info("体系：{}，匹配规则：{}，维度：{}，通过维度成员映射匹配到了编报主体", system.getName(), matchRule.getNumber(), dimension.getName(), memberId);
                //有获取到编报主体维度成员，则回调
                processCallBack(callBack, dimension, memberId);
                recordBusinessInfo(businessDTO, dimension, memberId, dimensionMatchMapping);
                // Passes success true, which recordOptionalMatchInfo ignores, so nothing is
                // recorded as unmatched for this dimension.
                recordOptionalMatchInfo(true, businessDTO, dimension, StringHelper.getStringValue(bizPropValue), dimensionMatchMapping);
                continue;
            }
            // The predicate comes from the mapping's match settings together with the bill's value
            // for the mapped property.
            Predicate<DimMember> reportOrgPredicate = getDimensionPredicate(dimensionMatchMapping, bizPropValue);
            List<DimMember> dimMemberList = dimension.getAllDimMemberList().stream()
                    .filter(reportOrgPredicate)
                    .collect(Collectors.toList());
            // No member passes the filter, so the dimension is logged and recorded as unmatched,
            // then the loop moves to the next dimension.
            if (EmptyUtil.isEmpty(dimMemberList)) {
                logger.info("体系：{}，匹配规则：{}，维度：{}对应的成员中，属性:{}匹配到底字段值：{}找不到按：{}匹配的成员", system.getName(), matchRule.getNumber(),
                        dimension.getName(), bizProp, bizPropValue, CommonUtils.getEnumNumberOrDefault(dimensionMatchMapping.getMatchPropType(),""));
                recordOptionalMatchInfo(false, businessDTO, dimension, StringHelper.getStringValue(bizPropValue), dimensionMatchMapping);
                continue;
            }
            // Every matching member is reported, so one dimension can trigger several callbacks.
            // For a currency dimension each call overwrites the currency id, so the last member
            // wins.
            for (DimMember dimMember : dimMemberList) {
                logger.info("体系：{}，匹配规则：{}，维度：{}匹配到成员:{},id:{}", system.getName(), matchRule.getNumber(), dimension.getName(), dimMember.getName(), dimMember.getId());
                processCallBack(callBack, dimension, dimMember.getId());
                recordBusinessInfo(businessDTO, dimension, dimMember.getId(), dimensionMatchMapping);
            }
            recordOptionalMatchInfo(true, businessDTO, dimension, StringHelper.getStringValue(bizPropValue), dimensionMatchMapping);

        }
    }

    /**
     * A null callback is skipped, so parameters without one still get their matches recorded.
     */
    private void processCallBack(BiConsumer<Dimension, Long> callback,
                                 Dimension dimension, Long value) {
        if (Objects.nonNull(callback)) {
            callback.accept(dimension, value);
        }
    }

    /**
     * Acts only when the business object is a MatchInfo. Currency is checked before period: a
     * currency member replaces the single currency id, a period member is appended to the period
     * list, and any other dimension adds a MatchValue carrying the mapping's skip-null flag.
     */
    private void recordBusinessInfo(Object businessDTO,
                                    Dimension dimension, Long value, MatchMapping matchMapping) {
        if (Objects.nonNull(businessDTO) && businessDTO instanceof MatchInfo) {
            MatchInfo matchInfo = (MatchInfo) businessDTO;
            if (dimension.getDimType().isCurrencyDim()) {
                matchInfo.setCurrencyId(value);
                return;
            }
            if (dimension.getDimType().isPeriodDim()) {
                matchInfo.getPeriodMemIds().add(value);
                return;
            }
            //过滤下跳过空位的场景
            MatchValue controlMatchVal = new MatchValue(dimension, value, matchMapping.isSkipNullVal());
            matchInfo.getOptionalDimMatchValues().add(controlMatchVal);
        }
    }

    /**
     * 记录一些可以跳过或者先不强制要求填值的匹配消息
     */
    private void recordOptionalMatchInfo(boolean success, Object businessDTO,
                                         Dimension dimension, String originalStringValue, MatchMapping matchMapping) {
        if (Objects.isNull(businessDTO) || !(businessDTO instanceof MatchInfo)) {
            return;
        }
        MatchInfo matchInfo = (MatchInfo) businessDTO;
        // System dimensions are never recorded as unmatched; only other dimension types get an
        // unmatched entry.
        if(!success){
            if(!dimension.getDimType().isSystemDim()){
                //过滤下跳过空位的场景
                MatchValue controlMatchVal = new MatchValue(dimension,"", originalStringValue, null, matchMapping.isSkipNullVal());
                //标记没有匹配到
                controlMatchVal.setMatched(false);
                matchInfo.getOptionalDimMatchValues().add(controlMatchVal);
            }
        }

    }

}
