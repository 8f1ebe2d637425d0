/*
 * Carries one bill's matching context against a fund plan system: the rule, bill data, report org,
 * subject, currency, period members and the values matched for optional and detail dimensions.
 * getInstance builds one instance per MatchParam. It then runs two mapping passes over the whole
 * batch, the optional-dimension pass first and the detail-dimension pass second, and each pass
 * receives every instance as its business DTO. splitWithReportType separates an instance by the
 * period type of its period members, using copy to make siblings that share most references.
 * getDimensionByType reads a type-to-dimension cache that is built from the fund plan system's
 * main dimensions.
 */
package kd.tmc.fpm.business.domain.model.match;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.DimensionMemberMappingParam;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.mvc.service.dimmapping.impl.DetailDimensionMappingManager;
import kd.tmc.fpm.business.mvc.service.dimmapping.impl.DimensionMemberMappingManager;

import org.apache.commons.collections4.MapUtils;

/**
 * @description: 匹配对象元数据信息
 **/
public class MatchInfo {
    private BillMatchRule matchRule;
    private BillBizInfo billBizInfo;
    private FundPlanSystem fundPlanSystem;

    private Long reportOrgId;

    /**
     * Starts as an empty set and can be replaced by setSumReportOrgIds; copy gives each copy its
     * own set.
     */
    private Set<Long> sumReportOrgIds = new HashSet<>(8);

    private Long subjectId;

    private Long currencyId;

    /**
     * splitWithReportType groups these ids by period type; copy shares this set object rather than
     * duplicating it.
     */
    private Set<Long> periodMemIds = new HashSet<>(8);

    /**
     * copy puts these values in a new list, but the MatchValue elements are shared with the
     * original.
     */
    private List<MatchValue> optionalDimMatchValues = new ArrayList<>(8);

    private List<MatchValue> detailDimMatchValues = new ArrayList<>(8);

    private String uniqueId;

    private String mergeKey;

    /**
     * Set by splitWithReportType to the period type id, or to 0 when no period member was found;
     * copy does not carry it over.
     */
    private Long reportTypeId;

    /**
     * Cache filled on the first getDimensionByType call; copy does not carry it, so each copy
     * builds its own.
     */
    private Map<DimensionType, Dimension> dimensionTypeDimensionMap = new HashMap<>(8);

    public BillMatchRule getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(BillMatchRule matchRule) {
        this.matchRule = matchRule;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public void setSumReportOrgIds(Set<Long> sumReportOrgIds) {
        this.sumReportOrgIds = sumReportOrgIds;
    }

    public void addSumReportOrgId(Long reportOrgId) {
        this.sumReportOrgIds.add(reportOrgId);
    }

    public void clearSumReportOrgIds() {
        this.sumReportOrgIds.clear();
    }

    public Set<Long> getSumReportOrgIds() {
        return sumReportOrgIds;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Set<Long> getPeriodMemIds() {
        return periodMemIds;
    }

    public void setPeriodMemIds(Set<Long> periodMemIds) {
        this.periodMemIds = periodMemIds;
    }

    public List<MatchValue> getOptionalDimMatchValues() {
        return optionalDimMatchValues;
    }

    public void setOptionalDimMatchValues(List<MatchValue> optionalDimMatchValues) {
        this.optionalDimMatchValues = optionalDimMatchValues;
    }

    public List<MatchValue> getDetailDimMatchValues() {
        return detailDimMatchValues;
    }

    public void setDetailDimMatchValues(List<MatchValue> detailDimMatchValues) {
        this.detailDimMatchValues = detailDimMatchValues;
    }

    public String getMergeKey() {
        return mergeKey;
    }

    public void setMergeKey(String mergeKey) {
        this.mergeKey = mergeKey;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    /**
     * Custom dimension types are rejected with UnsupportedOperationException. Other types are
     * looked up in the cache, which gives null when the system has no main dimension of that type.
     */
    public Dimension getDimensionByType(DimensionType dimensionType) {
        if (dimensionType.isCustomDim()) {
            throw new UnsupportedOperationException();
        }

        // 转换
        if (MapUtils.isEmpty(dimensionTypeDimensionMap)) {
            // Needs fundPlanSystem to be set. When two main dimensions share a type, the merge
            // function keeps the first in list order. If the system has no main dimensions, the
            // map stays empty and is rebuilt on every call.
            dimensionTypeDimensionMap = this.fundPlanSystem.getMainDimList().stream()
                    .collect(Collectors.toMap(Dimension::getDimType, Function.identity(), (a, b) -> a));
        }

        return dimensionTypeDimensionMap.get(dimensionType);
    }

    /**
     * The output keeps the order of matchParamList. The two parameter lists hold one entry per
     * input, each pointing back to the same MatchInfo, so whatever the passes record lands on the
     * returned objects.
     */
    public static List<MatchInfo> getInstance(List<MatchParam> matchParamList) {
        List<MatchInfo> matchInfoList = new ArrayList<>(matchParamList.size());
        List<DimensionMemberMappingParam<Long>> optionalDimensionMemberMappingParamList = new ArrayList<>(matchParamList.size());
        List<DimensionMemberMappingParam<Object>> detailDimensionMemberMappingParamList = new ArrayList<>(matchParamList.size());

        // One manager serves the whole batch, so dimension ids from every parameter collect in it
        // before process runs once.
        DimensionMemberMappingManager dimensionMemberMappingManager = new DimensionMemberMappingManager();
        for (MatchParam matchParam : matchParamList) {
            MatchInfo matchInfo = new MatchInfo();
            matchInfoList.add(matchInfo);
            matchInfo.setUniqueId(matchParam.getUniqueId());
            matchInfo.setMatchRule(matchParam.getMatchRule());
            FundPlanSystem fundPlanSystem = matchParam.getFundPlanSystem();
            matchInfo.setFundPlanSystem(fundPlanSystem);
            matchInfo.setBillBizInfo(matchParam.getBillBizInfo());
            matchInfo.setReportOrgId(matchParam.getReportOrgId());
            matchInfo.setSubjectId(matchParam.getSubjectId());

            DimensionMemberMappingParam.DimensionMemberMappingParamBuilder<Long> builder = DimensionMemberMappingParam.builder();
            optionalDimensionMemberMappingParamList.add(builder.billMatchRule(matchParam.getMatchRule())
                    .fundPlanSystem(fundPlanSystem)
                    .billBizInfo(matchParam.getBillBizInfo())
                    .businessDTO(matchInfo).build());

            // Registers each main dimension other than the org and subject dimensions with the
            // shared manager.
            fundPlanSystem.getMainDimList().stream()
                    .filter(dimension -> !dimension.getDimType().isOrgDim() && !dimension.getDimType().isSubjectDim())
                    .map(Dimension::getId)
                    .forEach(dimensionMemberMappingManager::addDimensionId);

            DimensionMemberMappingParam.DimensionMemberMappingParamBuilder<Object> detailBuilder = DimensionMemberMappingParam.builder();
            detailDimensionMemberMappingParamList.add(detailBuilder.billMatchRule(matchParam.getMatchRule())
                    .fundPlanSystem(fundPlanSystem)
                    .billBizInfo(matchParam.getBillBizInfo())
                    .businessDTO(matchInfo).build());
        }

        // 可选维度匹配
        dimensionMemberMappingManager.process(optionalDimensionMemberMappingParamList);
        // 明细成员匹配
        new DetailDimensionMappingManager()
                .matchAll()
                .process(detailDimensionMemberMappingParamList);

        // Returned only after both passes have run over the whole batch.
        return matchInfoList;
    }

    /**
     * Example: period members {10, 11, 20}, where 10 and 11 have period type 1 and 20 has type 2,
     * give two copies: {10, 11} with reportTypeId 1 and {20} with reportTypeId 2. If all members
     * share type 1, this instance itself is returned, tagged 1. If none are found, it is tagged 0.
     */
    public List<MatchInfo> splitWithReportType() {
        Dimension periodDim = this.getDimensionByType(DimensionType.PERIOD);

        // Keeps only period-dimension members whose id is in periodMemIds, so ids not among the
        // dimension's members drop out. The cast needs every such member to be a PeriodMember.
        Map<Long, Set<Long>> reportTypeMemberIdMap = periodDim.getAllDimMemberList().stream()
                .filter(dimMember -> periodMemIds.contains(dimMember.getId()))
                .map(PeriodMember.class::cast)
                .collect(Collectors.groupingBy(
                        PeriodMember::getPeriodTypeId,
                        Collectors.mapping(DimMember::getId, Collectors.toSet())));

        List<MatchInfo> matchInfoList = new ArrayList<>(reportTypeMemberIdMap.size());

        // With zero or one period type there is no split: this object is tagged and returned in an
        // immutable singleton list.
        if (reportTypeMemberIdMap.size() <= 1) {
            this.setReportTypeId(reportTypeMemberIdMap.isEmpty() ? Long.valueOf(0L) : reportTypeMemberIdMap.keySet().iterator().next());
            return Collections.singletonList(this);
        }

        for (Map.Entry<Long, Set<Long>> entry : reportTypeMemberIdMap.entrySet()) {
            // Each copy then gets its own period set, which replaces the set it shares with the
            // original.
            MatchInfo copy = this.copy();
            copy.setPeriodMemIds(entry.getValue());
            copy.setReportTypeId(entry.getKey());
            matchInfoList.add(copy);
        }

        return matchInfoList;
    }

    /**
     * Shallow copy. Rule, bill info and fund plan system are shared references. sumReportOrgIds
     * and the two match value lists get new containers that hold the same elements. mergeKey,
     * reportTypeId and the dimension cache are not copied.
     */
    public MatchInfo copy() {
        MatchInfo matchInfo = new MatchInfo();
        matchInfo.setMatchRule(this.matchRule);
        matchInfo.setBillBizInfo(this.billBizInfo);
        matchInfo.setFundPlanSystem(this.fundPlanSystem);
        matchInfo.setReportOrgId(this.reportOrgId);
        matchInfo.setSumReportOrgIds(new HashSet<>(this.sumReportOrgIds));
        matchInfo.setSubjectId(this.subjectId);
        matchInfo.setCurrencyId(this.currencyId);
        // The same set object as the original, so changing it in place affects both unless a new
        // set is set, as splitWithReportType does.
        matchInfo.setPeriodMemIds(this.periodMemIds);

        matchInfo.setOptionalDimMatchValues(new ArrayList<>(this.optionalDimMatchValues));
        matchInfo.setDetailDimMatchValues(new ArrayList<>(this.detailDimMatchValues));
        matchInfo.setUniqueId(this.uniqueId);

        return matchInfo;
    }

}
