/*
 * Extends a wrapped match strategy so that it also picks up summary plan data of the orgs above
 * each report org. getMatchInfoList first records summary org ids on every match info: either all
 * ancestors in the org tree, or only the ancestors flagged as summary audit nodes in a summary
 * config snapshot. getGroupReportDataList then queries effective summary plan data for those orgs
 * and periods. It keeps only records whose period lies inside their report period, and returns
 * them together with the wrapped strategy's data as one group, deduplicated by id.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.domain.model.match.MatchValue;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.service.dto.ReportSumConfigSnapDTO;
import kd.tmc.fpm.business.mvc.service.match.strategy.IControlMatchStrategy;
import kd.tmc.fpm.business.mvc.service.report.query.IReportQueryService;
import kd.tmc.fpm.business.mvc.service.report.query.impl.ReportQueryServiceImpl;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.service.sumreport.service.impl.SummaryConfigServiceImpl;
import kd.tmc.fpm.business.utils.CommonUtils;

/**
 * 汇总组织匹配
 */
public class SumReportControlMatchStrategy extends AbstractControlMatchStrategy {
    /**
     * The given strategy is handed to the base class; the summary config service is created here,
     * while the other services are set by field initializers.
     */
    public SumReportControlMatchStrategy(IControlMatchStrategy controlMatchStrategy) {
        super(controlMatchStrategy);
        summaryConfigService = new SummaryConfigServiceImpl();
    }

    protected IReportDataQueryService reportDataQueryService = new ReportDataQueryService();

    private ISummaryConfigService summaryConfigService;
    /**
     * 汇总报告配置快照表读取
     */
    private IReportQueryService reportQueryService = new ReportQueryServiceImpl();

    @Override
    public List<MatchInfo> getMatchInfoList(List<MatchParam> matchParamList) {
        // The base class builds the match infos; this method only adds summary org ids to them,
        // which getGroupReportDataList reads later.
        List<MatchInfo> matchInfoList = super.getMatchInfoList(matchParamList);
        // The finder indexes the org and period members of every system once, before the loop, and
        // then caches the ancestor set for each report org.
        SumOrgFind sumOrgFind = new SumOrgFind(matchInfoList);
        // 读取汇总配置快照，按体系分组
        Map<Long, List<SumPlanParamConfigInfo>> systemSnapConfigMap = getSnapInfo(matchInfoList);
        for (MatchInfo matchInfo : matchInfoList) {
            // This holds the report org's ancestors in the org tree, excluding the org itself.
            Set<Long> allSumOrg = sumOrgFind.findAllSumOrg(matchInfo);
            if (EmptyUtil.isEmpty(allSumOrg)) {
                // 没有上级组织
                continue;
            }
            // Once any snapshot was loaded, the tree ancestors are replaced by the
            // snapshot-derived set. That set stays empty when the org's system has no snapshot or
            // the org is not a node in it, and then no summary org is added. Example: tree
            // ancestors {A, B} with only B flagged as an audit node gives {B}.
            if (EmptyUtil.isNoEmpty(systemSnapConfigMap)) {
                Set<Long> historyOrgSet = new HashSet<>();
                // 存在汇总配置快照时，按快照中的上级汇总审批节点确定汇总组织
                fillHistoryVersionParentOrg(systemSnapConfigMap, matchInfo, historyOrgSet);
                allSumOrg = historyOrgSet;
            }

            // 补充数据到信息，后续使用
            allSumOrg.forEach(matchInfo::addSumReportOrgId);
        }
        return matchInfoList;
    }

    /**
     * 读取汇总配置快照
     *
     * @param matchInfoList
     */
    private Map<Long, List<SumPlanParamConfigInfo>> getSnapInfo(List<MatchInfo> matchInfoList) {
        // Null systems are skipped and ids are deduplicated, so each system is queried once.
        List<Long> systemIds = matchInfoList.stream()
                .map(MatchInfo::getFundPlanSystem)
                .filter(Objects::nonNull)
                .map(FundPlanSystem::getId)
                .distinct()
                .collect(Collectors.toList());

        // All requested periods of all match infos are merged into one list for a single snapshot
        // query.
        List<Long> periodIds = matchInfoList.stream()
                .map(MatchInfo::getPeriodMemIds)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        // An empty map tells getMatchInfoList to keep the tree ancestors.
        if (EmptyUtil.isEmpty(systemIds) || EmptyUtil.isEmpty(periodIds)) {
            return new HashMap<>(0);
        }
        // 读取汇总配置快照
        List<ReportSumConfigSnapDTO> reportSumConfigSnapDTOS =
                this.reportQueryService.loadSummarySnapConfigIdByParam(systemIds, periodIds);
        if (EmptyUtil.isEmpty(reportSumConfigSnapDTOS)) {
            return new HashMap<>(0);
        }

        List<Long> snapIdList = reportSumConfigSnapDTOS.stream()
                .map(ReportSumConfigSnapDTO::getSnapId)
                .collect(Collectors.toList());

        List<SumPlanParamConfigInfo> sumPlanParamConfigInfos =
                this.summaryConfigService.loadConfigInfoByIdList(snapIdList);
        if (EmptyUtil.isEmpty(sumPlanParamConfigInfos)) {
            return new HashMap<>(0);
        }

        // Config rows are grouped by their id, and the snapshot id is used as the key when reading
        // them back below.
        Map<Long, List<SumPlanParamConfigInfo>> configInfoBySnapId = sumPlanParamConfigInfos.stream()
                .collect(Collectors.groupingBy(SumPlanParamConfigInfo::getId));

        Map<Long, List<SumPlanParamConfigInfo>> systemSnapConfigMap = new HashMap<>(reportSumConfigSnapDTOS.size());

        // Config lists are keyed by system id; if two snapshots belong to the same system, the one
        // later in the list is the one stored.
        for (ReportSumConfigSnapDTO reportSumConfigSnapDTO : reportSumConfigSnapDTOS) {
            Long systemId = reportSumConfigSnapDTO.getSystemId();
            Long snapId = reportSumConfigSnapDTO.getSnapId();
            List<SumPlanParamConfigInfo> configInfos = configInfoBySnapId.get(snapId);
            if (EmptyUtil.isEmpty(configInfos)) {
                continue;
            }
            systemSnapConfigMap.put(systemId, configInfos);
        }
        return systemSnapConfigMap;
    }

    /**
     * This fills allSumOrg with the report org's snapshot parents that are flagged as summary
     * audit nodes. It leaves the set unchanged when the system has no configs or the report org is
     * not a node.
     */
    private void fillHistoryVersionParentOrg(Map<Long, List<SumPlanParamConfigInfo>> systemSnapConfigMap, MatchInfo matchInfo, Set<Long> allSumOrg) {
        FundPlanSystem system = matchInfo.getFundPlanSystem();
        Long systemId = system.getId();
        Long reportOrgId = matchInfo.getReportOrgId();
        List<SumPlanParamConfigInfo> configInfos = systemSnapConfigMap.get(systemId);

        if (EmptyUtil.isEmpty(configInfos)) {
            return;
        }

        List<SumPlanParamConfigInfo> currentNode = configInfos.stream()
                .filter(i -> Objects.equals(i.getOrgMemberId(), reportOrgId))
                .collect(Collectors.toList());

        if (EmptyUtil.isEmpty(currentNode)) {
            return;
        }

        // Nodes are keyed by org member id so the parent chain can be walked; for a duplicate org,
        // the first node is kept.
        Map<Long, SumPlanParamConfigInfo> nodeMap = configInfos.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> a));

        // If the report org appears in several nodes, only the first is used as the start of the
        // walk.
        SumPlanParamConfigInfo currentOrgNode = currentNode.get(0);
        // 递归收集属于汇总审批节点的上级组织
        fillParentId(allSumOrg, currentOrgNode.getParentId(), nodeMap);
    }

    /**
     * The walk stops at an empty id or an id with no node. Unflagged nodes are passed through, so
     * flagged nodes higher up are still found. Example: org → P1 (not audit) → P2 (audit) → no
     * parent gives {P2}.
     */
    private void fillParentId(Set<Long> allSumOrg, Long orgId, Map<Long, SumPlanParamConfigInfo> nodeMap) {
        if (EmptyUtil.isEmpty(orgId)) {
            return;
        }
        SumPlanParamConfigInfo parentNode = nodeMap.get(orgId);
        if (EmptyUtil.isEmpty(parentNode)) {
            return;
        }
        if (parentNode.isSumAuditNode()) {
            allSumOrg.add(orgId);
        }
        fillParentId(allSumOrg, parentNode.getParentId(), nodeMap);
    }

    /**
     * This is a per-call index of the org and period members of all systems in the match infos,
     * plus a cache of ancestor sets keyed by report org id.
     */
    static class SumOrgFind {
        private Map<Long, Set<Long>> sumOrgCache;
        private List<MatchInfo> matchInfoList;
        private Map<Long, Map<Long, Dimension>> systemDimensionMap;
        /**
         * Members of all systems share one map keyed by member id, and a later member with the
         * same id replaces the earlier one.
         */
        private Map<Long, DimMember> memberMap;

        public SumOrgFind(List<MatchInfo> matchInfoList) {
            this.matchInfoList = matchInfoList;
            this.systemDimensionMap = new HashMap<>(matchInfoList.size());
            this.memberMap = new HashMap<>(512);
            this.sumOrgCache = new HashMap<>(matchInfoList.size());
            init();
        }

        /**
         * Repeated report orgs get the cached set itself, not a new one.
         */
        public Set<Long> findAllSumOrg(MatchInfo matchInfo) {
            Set<Long> parentsId = new HashSet<>(4);
            Long reportOrgId = matchInfo.getReportOrgId();
            if (sumOrgCache.containsKey(reportOrgId)) {
                return sumOrgCache.get(reportOrgId);
            }

            // A report org missing from the index yields a null member, so an empty set is cached
            // for it.
            DimMember orgMember = memberMap.get(reportOrgId);
            getAllParents(parentsId, orgMember, false);
            sumOrgCache.putIfAbsent(reportOrgId, parentsId);
            return parentsId;
        }

        /**
         * The first call passes hasSelf false, so the starting member is left out. Each later call
         * adds its member and moves up to the parent until the parent is empty. Example: C → B → A
         * started from C gives {B, A}.
         */
        private void getAllParents(Set<Long> parentsId, DimMember dimMember, boolean hasSelf) {
            if (EmptyUtil.isEmpty(dimMember)) {
                return;
            }
            if (hasSelf) {
                parentsId.add(dimMember.getId());
            }
            dimMember = dimMember.getParent();
            getAllParents(parentsId, dimMember, true);
        }

        private void init() {
            initDimInfo();
        }

        private void initDimInfo() {
            for (MatchInfo matchInfo : matchInfoList) {
                FundPlanSystem fundPlanSystem = matchInfo.getFundPlanSystem();
                List<Dimension> dimensionList = fundPlanSystem.getDimList();
                Long systemId = fundPlanSystem.getId();
                // Each system is indexed only once, even when several match infos share it.
                if (systemDimensionMap.containsKey(systemId) || memberMap.containsKey(systemId)) {
                    continue;
                }
                for (Dimension dimension : dimensionList) {
                    // Only org and period dimensions are indexed, because ancestors are looked up
                    // only for orgs.
                    if (!dimension.getDimType().isOrgDim() && !dimension.getDimType().isPeriodDim()) {
                        continue;
                    }
                    Long dimensionId = dimension.getId();
                    Map<Long, Dimension> dimensionMap = systemDimensionMap.computeIfAbsent(systemId, key -> new HashMap<>(8));
                    dimensionMap.put(dimensionId, dimension);

                    List<DimMember> memberList = dimension.getAllDimMemberList();
                    for (DimMember dimMember : memberList) {
                        memberMap.put(dimMember.getId(), dimMember);
                    }
                }
            }
        }
    }

    @Override
    public List<GroupReportData> getGroupReportDataList(List<MatchInfo> matchInfoList) {
        // When the base strategy returns no groups or no records, its result is passed back
        // unchanged and no summary query is made.
        List<GroupReportData> groupReportDataList = super.getGroupReportDataList(matchInfoList);
        if (EmptyUtil.isEmpty(groupReportDataList)) {
            return groupReportDataList;
        }
        List<ReportData> reportDataList = groupReportDataList.stream()
                .map(GroupReportData::getReportDataList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(reportDataList)) {
            return groupReportDataList;
        }
        // 收集报告数据中存在的组织
        Set<Object> reportOrgIds = reportDataList.stream()
                .map(rd -> {
                    List<TemplateDim> dimList = rd.getDimList();
                    for (int i = 0; i < dimList.size(); i++) {
                        if (dimList.get(i).getDimType().isOrgDim()) {
                            return rd.getDimValList().get(i);
                        }
                    }
                    return 0L;
                })
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());
        // A report org with no record in the base data loses its summary orgs here, so it adds no
        // org values to the query below.
        for (MatchInfo matchInfo : matchInfoList) {
            // 报告数据中不存在的编报主体，清除其汇总组织
            if (!reportOrgIds.contains((matchInfo.getReportOrgId()))) {
                matchInfo.clearSumReportOrgIds();
            }
        }
        // A single value list collects the values of every match info, so the query below covers
        // all of them at once.
        DimValueListInfo dimValueListInfo = new DimValueListInfo();
        for (MatchInfo matchInfo : matchInfoList) {
            // 填报组织装配
            Dimension org = matchInfo.getDimensionByType(DimensionType.ORG);
            dimValueListInfo.addDimensionListValue(org, new ArrayList<>(matchInfo.getSumReportOrgIds()));
            // 填报期间装配
            Dimension period = matchInfo.getDimensionByType(DimensionType.PERIOD);
            dimValueListInfo.addDimensionListValue(period, new ArrayList<>(matchInfo.getPeriodMemIds()));
            // 科目单独处理：加入本级、同级及上一级科目
            fillSubjectDimValue(matchInfo, dimValueListInfo);

            // 其它可选维度
            fillOptionalDimValue(matchInfo, dimValueListInfo);
        }
        // 找到汇总主体下的所有汇总数据
        List<ReportData> maybeMatchReportData = reportDataQueryService.queryReportDataForAllSystem(t -> {
            t.setDimIdList(dimValueListInfo.getDimensionList());
            t.setDimValList(dimValueListInfo.getDimValueList());
            t.setNeedDimIfValueIsNotEmpty(true);
            t.setEffectFlag(true);
            // 需要找到汇总的数据
            t.setReportPlanType(ReportPlanType.SUMPLAN);
        });

        // The period filter runs before the base records are appended, so base records are never
        // dropped by it.
        maybeMatchReportData = filterRollData(maybeMatchReportData, matchInfoList);
        maybeMatchReportData.addAll(reportDataList);
        // 去重后合并为一个分组返回
        GroupReportData copy = groupReportDataList.get(0).copy();
        copy.setReportDataList(CommonUtils.getDistinctList(maybeMatchReportData, ReportData::getId));
        return Collections.singletonList(copy);
    }

    /**
     * This adds the match info's subject, then its siblings and its parent. Example: parent P with
     * children S1, S2 and S3 and subject S2 gives S2, S1, S3 and P. An only child, or a subject
     * with no parent, adds just the subject. A subject that is already in the list was handled by
     * an earlier match info and is skipped.
     */
    public void fillSubjectDimValue(MatchInfo matchInfo, DimValueListInfo dimValueListInfo) {
        Dimension subjectDim = matchInfo.getDimensionByType(DimensionType.SUBJECTS);
        if (dimValueListInfo.contains(subjectDim.getId(), matchInfo.getSubjectId())) {
            return;
        }
        Map<Long, DimMember> dimMemberMap = subjectDim.getAllDimMemberList()
                .stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        DimMember dimMember = dimMemberMap.get(matchInfo.getSubjectId());
        dimValueListInfo.addDimensionValue(subjectDim, matchInfo.getSubjectId());
        // 找到父级成员
        DimMember parent = dimMember.getParent();
        if (Objects.isNull(parent)) {
            return;
        }
        // 获取父级成员下的所有成员
        List<DimMember> children = parent.getChildren();
        if (children.size() == 1) {
            return;
        }
        // 同级科目，跳过科目自身
        List<Object> brotherIds = children
                .stream()
                .map(DimMember::getId)
                .filter(subjectId -> !Objects.equals(subjectId, matchInfo.getSubjectId()))
                .collect(Collectors.toList());
        // 添加父级成员
        brotherIds.add(parent.getId());
        dimValueListInfo.addDimensionListValue(subjectDim, brotherIds);
    }

    /**
     * Only optional values that matched and are not marked skip-if-empty are used, and the match
     * info's currency is always appended as an extra value.
     */
    private void fillOptionalDimValue(MatchInfo matchInfo, DimValueListInfo dimValueListInfo) {
        List<MatchValue> matchValueList = matchInfo.getOptionalDimMatchValues()
                .stream()
                .filter(MatchValue::isMatched)
                .filter(matchValue -> !matchValue.isSkipIfEmpty())
                .collect(Collectors.toList());
        Dimension currencyDim = matchInfo.getDimensionByType(DimensionType.CURRENCY);
        matchValueList.add(new MatchValue(currencyDim, matchInfo.getCurrencyId()));
        for (MatchValue matchValue : matchValueList) {
            Dimension dimension = matchValue.getDimension();
            dimValueListInfo.addDimensionValue(dimension, matchValue.getMatchValue());
            // 系统维度不添加0，非系统维度添加0
            if (dimension.getDimType().isSystemDim()) {
                continue;
            }
            dimValueListInfo.addDimensionValue(dimension, 0L);
        }
    }

    private List<ReportData> filterRollData(List<ReportData> reportDataList, List<MatchInfo> matchInfoList) {
        List<ReportData> realReportDataList = new ArrayList<>(reportDataList.size());
        // 期间成员map
        Map<Long, PeriodMember> periodMemberMap = matchInfoList.stream()
                .map(MatchInfo::getFundPlanSystem)
                .filter(Objects::nonNull)
                .map(system -> system.getMainDimensionByDimType(DimensionType.PERIOD))
                .filter(Objects::nonNull)
                .map(Dimension::getAllDimMemberList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(PeriodMember.class::cast)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        for (ReportData reportData : reportDataList) {
            int periodIndex = getPeriodIndex(reportData);
            // 数据没有期间维度，跳过
            if (periodIndex == -1) {
                // Records without a period dimension are not added to the result, so they are
                // dropped.
                continue;
            }
            // 取出报告维度的期间成员
            Long periodMemberId = (Long) reportData.getDimValList().get(periodIndex);
            // 当前汇总数据的属期期间
            PeriodMember currentPeriodMember = periodMemberMap.get(periodMemberId);
            // 当前汇总数据的报告期间
            PeriodMember currentReportPeriod = periodMemberMap.get(reportData.getReportPeriodId());

            // 属期开始时间
            Date startDate = currentPeriodMember.getStartDate();
            // 属期结束时间
            Date endDate = currentPeriodMember.getEndDate();
            // 报告开始时间
            Date reportStartDate = currentReportPeriod.getStartDate();
            // 报告结束时间
            Date reportEndDate = currentReportPeriod.getEndDate();
            // A record is kept when its period lies inside its report period, with both ends
            // inclusive. Example: a period from Feb 1 to Feb 28 inside a report period from Jan 1
            // to Mar 31 is kept; a period from Mar 1 to Apr 30 is dropped.
            if ((startDate.after(reportStartDate) || startDate.compareTo(reportStartDate) == 0)
                    && (endDate.before(reportEndDate) || endDate.compareTo(reportEndDate) == 0)) {
                // 属期在报告期间范围内，保留
                realReportDataList.add(reportData);
            }
        }
        return realReportDataList;
    }

    /**
     * This returns the position of the first period-type template dimension, or -1 when the record
     * has none.
     */
    private int getPeriodIndex(ReportData reportData) {
        List<TemplateDim> dimList = reportData.getDimList();
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            if (templateDim.getDimType().isPeriodDim()) {
                return i;
            }
        }
        return -1;
    }
}
