/*
 * Before an occupy or occupy-cancel validation, this decorator builds period-aggregate report data
 * for control params that matched a detail dimension exactly. It skips params whose strategy is
 * DETAIL_PERIOD_CONTROL. A first pass picks the eligible params and gathers one shared set of
 * query dimension values. doQueryAndFill then runs one cross-system query and indexes the rows per
 * system. For each param it sums the matching child-period rows into a new ReportData placed on
 * the report period, and registers that row in the param's detail bitmap and data lists.
 * super.validate runs only after this, so the wrapped strategies see the generated rows.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.DetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * <p>
 *     按明细维度控，并且按当期控（每月都控），并且匹配到了明细维度的情况下
 *     对填充逻辑的装饰
 * </p>
 * <p>
 *     责任链执行逻辑：
 *     装饰类自定义逻辑->其他策略的装饰类->不带装饰的控制逻辑
 *     循环执行
 * </p>
 */
public class DetailCurrentControlDataFillControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy {

    /**
     * Read from the control context in the constructor and used in both passes to look up each
     * param's DetailControlInfo.
     */
    private ControlStrategyDetailControlInfo controlStrategyDetailControlInfo;

    public DetailCurrentControlDataFillControlExecuteStrategy (AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
        controlStrategyDetailControlInfo = controlContext.getControlStrategyDetailControlInfo();
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        PlanExecuteOpType planExecuteOpType = controlContext.getPlanExecuteOpType();
        // Filling runs only for occupy and occupy-cancel; every other operation goes straight to
        // the wrapped strategy.
        if (planExecuteOpType.isOccupy() || planExecuteOpType.isOccupyCancel()) {
            detailCurrentControlDataFillIfNeed();
        }
        return super.validate();
    }

    private void detailCurrentControlDataFillIfNeed() {
        logger.info("预占或取消预占，如果匹配到了明细表中的明细维度，并且控制策略按当期控，填充当期数据。。。。");
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        // 维度全列表
        Map<Long, Dimension> dimensionMap = controlContext.getAllFundPlanSystem().stream().map(FundPlanSystem::getDimList)
                .filter(Objects::nonNull).flatMap(Collection::stream)
                .collect(Collectors.toMap(Dimension::getId, Function.identity(), (k1, k2) -> k1));
        // 所有的期间成员
        Set<Long> reportPeriodIds = controlExecuteParamList.stream().map(ControlExecuteParam::getReportData)
                .map(ReportData::getReportPeriodId).collect(Collectors.toSet());
        // Keeps only period members that are the report period of at least one param, and casts
        // them to PeriodMember so their child periods can be read.
        Map<Long, PeriodMember> periodMemberMap = dimensionMap.values().stream()
                .filter(dimension -> dimension.getDimType().isPeriodDim())
                .map(Dimension::getAllDimMemberList)
                .filter(Objects::nonNull).flatMap(Collection::stream)
                .filter(dimMember -> reportPeriodIds.contains(dimMember.getId()))
                .map(PeriodMember.class::cast)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (k1, k2) -> k1));

        // One instance is shared by all eligible params, so the single query below asks for the
        // union of their values; each param gets its own rows back later through the per-system
        // index.
        DimValueListInfo dimValueListInfo = new DimValueListInfo();
        //参与查询的报表id
        Set<Long> reportIds = new HashSet<>(10);
        List<ControlExecuteParam> needQueryList = new ArrayList<>(controlExecuteParamList.size());

        // A param is skipped if it lacks an accurate detail match, has no strategy, uses
        // DETAIL_PERIOD_CONTROL, or has no detail dimensions for its subject. It is also skipped
        // if its bitmap finds none of those dimensions or its report period has no child periods.
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            // 是否匹配到了明细控和，精准匹配，如果不是，则不需要
            if (!controlExecuteParam.matchedDetail() || !controlExecuteParam.isAccurateMatch()) {
                continue;
            }
            Long reportOrgId = controlExecuteParam.getReportOrgId();
            Long reportTypeId = controlExecuteParam.getReportTypeId();
            // 控制策略是否按当期控
            ControlStrategy controlStrategy = controlContext.getControlStrategy(controlExecuteParam.getSystemId(), reportTypeId, reportOrgId);
            if (Objects.isNull(controlStrategy)) {
                continue;
            }
            PeriodControlStrategyType periodControlStrategyType = controlStrategy.getPeriodControlStrategyType();
            if (periodControlStrategyType == PeriodControlStrategyType.DETAIL_PERIOD_CONTROL) {
                continue;
            }
            ReportData reportData = controlExecuteParam.getReportData();
            Long subjectId = controlExecuteParam.getSubjectId();

            // 获取所有的可填充维度
            DetailControlInfo detailControlInfo = this.controlStrategyDetailControlInfo.getDetailControlInfo(controlExecuteParam);
            if (EmptyUtil.isEmpty(detailControlInfo)) {
                continue;
            }
            Set<Long> detailControlDimIds = detailControlInfo.getDetailDimIds(subjectId);
            if (EmptyUtil.isEmpty(detailControlDimIds)) {
                continue;
            }
            // 找本次匹配到的明细维度
            BitMap<Long, Long> detailDimBitMap = controlExecuteParam.getDetailDimBitMap();
            // findOne is given the subject's detail dimension ids; an empty result skips the
            // param.
            Long one = detailDimBitMap.findOne(detailControlDimIds);
            if (EmptyUtil.isEmpty(one)) {
                continue;
            }
            PeriodMember periodMember = periodMemberMap.get(reportData.getReportPeriodId());
            List<DimMember> children = periodMember.getChildren();
            if (EmptyUtil.isEmpty(children)) {
                continue;
            }
            // 初始化用于查询的维度值
            DimensionInfoBean dimensionInfoBean = controlExecuteParam.getDimensionInfoBean();
            //业务维度id列表
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            //业务维度值列表
            List<Object> memberIdList = dimensionInfoBean.getMemberIdList();

            //补齐其他维度值
            //可参与控制的明细维度id列表
            Set<Long> optionalDimIds = detailControlInfo.getOptionalDimIds(subjectId);
            // dimensionIdList and memberIdList are parallel by index. The period dimension gets
            // every child period id, so a report period with three child months adds three ids. A
            // system dimension adds its own value. Any other dimension is added only when it is
            // optional for the subject, and the rest are left out, which widens the query.
            for (int i = 0; i < dimensionIdList.size(); i++) {
                Dimension dimension = dimensionMap.get(dimensionIdList.get(i));
                DimensionType dimType = dimension.getDimType();
                //期间维度默认为报表所在期间下的所有子期间
                if (dimType.isPeriodDim()) {
                    //期间维度
                    dimValueListInfo.addDimensionListValue(dimension, children.stream().map(DimMember::getId).collect(Collectors.toList()));
                } else if (dimType.isSystemDim()) {
                    //体系维度值
                    dimValueListInfo.addDimensionValue(dimension, memberIdList.get(i));
                } else {
                    if (optionalDimIds.contains(dimension.getId())) {
                        dimValueListInfo.addDimensionValue(dimension, memberIdList.get(i));
                    }
                }
            }
            // Only params that reach this point are queried and filled; their report ids restrict
            // the query to those reports.
            needQueryList.add(controlExecuteParam);
            reportIds.add(reportData.getReportId());
        }
        // Called even when no param qualified; doQueryAndFill then returns because
        // dimValueListInfo is empty.
        doQueryAndFill(needQueryList, reportIds, dimValueListInfo, periodMemberMap);
        logger.info("填充当期数据完毕....");
    }

    private void doQueryAndFill(List<ControlExecuteParam> needQueryList, Set<Long> reportIds, DimValueListInfo dimValueListInfo, Map<Long, PeriodMember> periodMemberMap) {
        // Empty means no param qualified in the first pass, so no query is made.
        if (dimValueListInfo.isEmpty()) {
            return;
        }
        IReportDataQueryService bizService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
        List<ReportData> reportDataList = bizService.queryReportDataForAllSystem(t -> {
            t.setDimValList(dimValueListInfo.getDimValueList());
            t.setDimIdList(dimValueListInfo.getDimensionList());
            t.setReportIdS(new ArrayList<>(reportIds));
        });
        logger.info("存在按明细维度控，并且按当期控的数据，查询到的所有当期数据条数：{}", reportDataList.size());
        // Rows are grouped by system, and each system's index is built lazily once through
        // computeIfAbsent and reused by every param of that system.
        Map<Long, List<ReportData>> systemReportDataMap = reportDataList.stream().collect(Collectors.groupingBy(ReportData::getSystemId));
        Map<Long, QueryIndexInfo<Long, ReportData>> queryIndexInfoMap = new HashMap<>(systemReportDataMap.size());
        // Ids are generated in advance, one per param, and each filled param polls the next one;
        // ids of params that are skipped stay unused.
        Deque<Long> idDeque = CommonUtils.batchGenerateIds(needQueryList.size());
        for (ControlExecuteParam controlExecuteParam : needQueryList) {
            // 先过滤出当前体系的数据
            Long systemId = controlExecuteParam.getSystemId();
            List<ReportData> systemReportDataList = systemReportDataMap.get(systemId);
            if (EmptyUtil.isEmpty(systemReportDataList)) {
                continue;
            }
            // Works on a copy so that removing and replacing values does not change the param's
            // own bean, which the log below prints unchanged.
            DimensionInfoBean dimensionInfoBean = controlExecuteParam.getDimensionInfoBean().copy();
            ReportData reportData = controlExecuteParam.getReportData();
            // 获取当前实际执行业务实际所在的报表期间
            PeriodMember periodMember = periodMemberMap.get(reportData.getReportPeriodId());

            DetailControlInfo detailControlInfo = this.controlStrategyDetailControlInfo.getDetailControlInfo(controlExecuteParam);
            Long subjectId = controlExecuteParam.getSubjectId();
            // 可参与控制的明细维度id列表
            Set<Long> optionalDimIds = detailControlInfo.getOptionalDimIds(subjectId);
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            // Keeps the first four dimensions plus any optional detail dimensions after them. For
            // example, with ids A to F where only F is optional, E is removed, leaving A, B, C, D
            // and F for the index lookup.
            if (dimensionIdList.size() > 4) {
                // 只保留4个业务维度和高级维度
                List<Long> waitDelete = dimensionIdList.subList(4, dimensionIdList.size()).stream().filter(id -> !optionalDimIds.contains(id)).collect(Collectors.toList());
                waitDelete.forEach(dimensionInfoBean::removeDimensionInfo);
            }

            // 查询条件的索引
            QueryIndexInfo<Long, ReportData> queryIndexInfo = queryIndexInfoMap.computeIfAbsent(systemId,
                    k -> QueryIndexInfoMapGenerator.buildReportDataIndex(systemReportDataList, controlContext.getSystem(systemId)));
            List<DimMember> children = periodMember.getChildren();
            // The aggregate starts as a copy of the param's report data with its amounts cleared
            // and a fresh id, and the matching child-period rows are added into it.
            ReportData result = new ReportData(reportData);
            result.clearAmt();
            result.setId(idDeque.poll());
            int count = 0;
            List<Long> sourceIds = new ArrayList<>();
            // Each child period of the report period is looked up in the index; children with no
            // hit are skipped.
            for (DimMember dimMember : children) {
                dimensionInfoBean.replaceValueIfContains(dimMember.getDimensionId(), dimMember.getId());
                List<ReportData> list = queryIndexInfo.findList(dimensionInfoBean);
                if (EmptyUtil.isEmpty(list)) {
                    continue;
                }
                // 明细维度，需要匹配明细维度上的字段，0是没有，其他是实际值
                final Map<Long, Object> detailDimValueMap = DimensionInfoHelper.getDetailDimValueMap(reportData, detailControlInfo.getDetailDimIds(subjectId));
                final Predicate<ReportData> predicate = DimensionInfoHelper.getDetailFieldMatchFilter(detailDimValueMap);
                final List<ReportData> dataList = list.stream().filter(predicate).collect(Collectors.toList());
                if (EmptyUtil.isEmpty(dataList)) {
                    continue;
                }
                // count totals the matching rows across all child periods and is used only in the
                // log line below.
                count += dataList.size();
                dataList.forEach(result::add);
                sourceIds.addAll(dataList.stream().map(ReportData::getId).collect(Collectors.toList()));
                result.setSourceIdList(sourceIds.stream().distinct().collect(Collectors.toList()));
            }
            logger.info("业务单据：{}，体系：{}，匹配到的维度组合：{}，按明细维度：{}控，生成的大期间数据id：{}，计划额度总金额：{}，符合条件的总记录：{}",
                    controlExecuteParam.getBillBizInfo().getBillNo(),
                    controlContext.getSystem(systemId).getName(),
                    controlExecuteParam.getDimensionInfoBean(),
                    result.getId(), result.getPlanAmt(), count);
            // 处理大期间数据
            List<TemplateDim> dimList = result.getDimList();
            // Only the first period dimension is rewritten, from a child period to the report
            // period, so the aggregate sits on the larger period.
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                if (templateDim.getDimType().isPeriodDim()) {
                    result.getDimValList().set(i, result.getReportPeriodId());
                    break;
                }
            }
            // 刷新bitMap
            BitMap<Long, Long> detailDimBitMap = controlExecuteParam.getDetailDimBitMap();
            // The new row is added under the same bitmap keys as the original report data, so
            // lookups that hit the original also find the aggregate.
            Set<Long> detailDimIds = detailDimBitMap.getKeys(reportData.getId());
            detailDimBitMap.addValue(detailDimIds, result.getId());

            // 放入备选的可能交集中
            controlExecuteParam.getOptionalMaybeNeedReportDataList().add(result);
            // 取消预占时，当期数据也加入关联数据列表
            if (controlContext.getPlanExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_DELETE) {
                controlExecuteParam.getRelateReportDataList().add(result);
            }
        }
    }

}
