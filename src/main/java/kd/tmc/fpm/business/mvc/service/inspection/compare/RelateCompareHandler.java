/*
 * Chain step that recomputes, from the matched report data rows, the totals of every related plan
 * subject dimension combination and compares them with the stored lock and actual amounts of those
 * related rows. A manager chosen by RelateReportDataManagerFactory finds the related rows,
 * excluding opening and closing balance subject members. It then recalculates them by DAG together
 * with the matched rows. Stored values are read in batches through SimpleReportDataQueryService.
 * Each mismatch sets the context result to EXCEPTION and records a raw error per differing amount,
 * and the chain always continues.
 */
package kd.tmc.fpm.business.mvc.service.inspection.compare;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.InspectionCompareType;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.inspection.BatchDataSet;
import kd.tmc.fpm.business.domain.model.inspection.InspectQueryParam;
import kd.tmc.fpm.business.domain.model.inspection.SimpleReportData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.control.factory.RelateReportDataManagerFactory;
import kd.tmc.fpm.business.mvc.service.inspection.query.IInspectDataQueryService;
import kd.tmc.fpm.business.mvc.service.inspection.query.impl.SimpleReportDataQueryService;

/**
 * 与关联计划科目维度组合合计比较
 */
public class RelateCompareHandler extends AbstractCompareHandler {

    private final Log logger = LogFactory.getLog(RelateCompareHandler.class);

    @Override
    public void doHandle(InspectChainContext context, InspectHandlerChain chain) {
        // A skip bypasses only the comparison; the chain call below still runs.
        if (!isSkip(context)) {
            doCompare(context);
        }
        chain.doHandle(context);
    }

    private void doCompare(InspectChainContext context) {
        List<ReportData> correctReportDataList = context.getMatchedReportDataList();
        logger.info("[RelateCompareHandler] >>>> correctReportDataList size:[{}] ", correctReportDataList.size());
        // 工厂获取关联计划科目维度组合分析服务
        IRelateReportDataManager matchedReportDataManager = RelateReportDataManagerFactory.getRelateReportDataManager(correctReportDataList);

        // 体系下的主科目维度
        Dimension subjectDim = context.getSystem().getMainDimensionByDimType(DimensionType.SUBJECTS);

        // Every member is cast to AccountMember below, so the subject dimension must hold only
        // account members or the stream throws ClassCastException.
        List<DimMember> memberList = subjectDim.getAllDimMemberList();

        // 获取所有期初期末科目维度成员
        List<Long> beginEndAccountMemberList = memberList.stream().map(AccountMember.class::cast)
                  .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()))
                  .map(DimMember::getId)
                  .collect(Collectors.toList());

        // 根据正确的报表数据 获取所有与之相关的报表数据

        List<ReportData> relateReportDataList = matchedReportDataManager.getRelateReportDataListBySourceIfExclude(correctReportDataList, beginEndAccountMemberList);
        // IDs are taken before the matched rows are appended, so this list names only related
        // rows; it later limits both the comparison map and the database query to them.
        List<Long> relateReportDataIdList = relateReportDataList.stream().map(ReportData::getId).collect(Collectors.toList());
        logger.info("[RelateCompareHandler] >>>> relateReportDataList size:[{}] ", relateReportDataList.size());
        // Matched rows are added so the DAG recalculation has their source amounts to build the
        // related totals from.
        relateReportDataList.addAll(correctReportDataList);
        //  为所有的关联报表数据 重新计算  汇总值
        List<ReportData> allCorrectReportDataList = matchedReportDataManager.reCalculateRelateDataByDAG(relateReportDataList);

        // 关联的正确的报表数据 不包含自己
        Map<Long, ReportData> upperCorrectReportDataMap = allCorrectReportDataList.stream().filter(reportData ->
                relateReportDataIdList.contains(reportData.getId()))
                   .collect(Collectors.toMap(ReportData::getId, v -> v, (k1, k2) -> k1));

        //  查询关联报表数据的已存数据
        IInspectDataQueryService<SimpleReportData> inspectDataQueryService = new SimpleReportDataQueryService();

        // The query is limited to related row IDs, and try-with-resources closes the batch set
        // even if a comparison throws; batches are read until hasNext returns false.
        try (BatchDataSet<SimpleReportData> batchDataSet = inspectDataQueryService.query(null, new InspectQueryParam().addParam("reportDataIdList", relateReportDataIdList))) {
            while (batchDataSet.hasNext()) {
                List<SimpleReportData> batchData = batchDataSet.getBatchData();
                for (SimpleReportData dbReportData : batchData) {
                    // Stored rows with no recalculated counterpart are skipped, so only rows
                    // present in both the query result and the recalculated map are compared.
                    if (!upperCorrectReportDataMap.containsKey(dbReportData.getId())) {
                        continue;
                    }
                    ReportData correctReportData = upperCorrectReportDataMap.get(dbReportData.getId());
                    doCompareAndRecord(dbReportData, correctReportData, context);
                }
            }
        }
    }

    private void doCompareAndRecord(SimpleReportData dbRD, ReportData correctRD, InspectChainContext context) {
        // Recalculated and stored amounts are compared with compareTo, so scale differences are
        // ignored; error entries are attached to the recalculated row.
        boolean lockAmtIsEq = correctRD.getLockAmt().compareTo(dbRD.getLockAmt()) == 0;
        boolean actAmtIsEq = correctRD.getActAmt().compareTo(dbRD.getActAmt()) == 0;

        if (lockAmtIsEq && actAmtIsEq) {
            return;
        }

        context.setExecResult(InspectionExecResult.EXCEPTION);

        if (!lockAmtIsEq) {
            context.getRawErrorInfoList().add(new InspectChainContext.RawErrorInfo(correctRD, getErrorInfo(InspectionCompareType.PRE_OCCUPY, dbRD, correctRD)));
        }
        if (!actAmtIsEq) {
            context.getRawErrorInfoList().add(new InspectChainContext.RawErrorInfo(correctRD, getErrorInfo(InspectionCompareType.ACTUAL_OCCUPY, dbRD, correctRD)));
        }
    }

    /**
     * Both figures of the differing kind are logged with the row ID for diagnosis, while the
     * returned localized message carries only the compare type description.
     */
    private String getErrorInfo(InspectionCompareType compareType, SimpleReportData dbRD, ReportData correctRD) {
        String compareTypeDesc = Objects.isNull(compareType) ? null : compareType.getDesc();
        if (InspectionCompareType.PRE_OCCUPY == compareType) {
            logger.info("与关联计划科目维度组合的{}额度计算结果不一致，计划表额度{}；下级计算所得额度{}，reportDataId；[{}]",
                    compareTypeDesc,
                    dbRD.getLockAmt(),
                    correctRD.getLockAmt(), correctRD.getId());
        } else {
            logger.info("与关联计划科目维度组合的{}额度计算结果不一致，计划表额度{}；下级计算所得额度{}，reportDataId；[{}]",
                    compareTypeDesc,
                    dbRD.getActAmt(),
                    correctRD.getActAmt(), correctRD.getId());
        }
        return String.format(ResManager.loadKDString("与关联计划科目维度组合的%s额度计算结果不一致。",
                "AmountConsistencyInspectService_1", "tmc-fpm-business", new Object[0]),
                compareTypeDesc);
    }
}
