/*
 * Declares the service around summary plan records. A record can be loaded by itself, with its
 * fund plan system and header, without reference data, or together with its summary reports. It
 * can then be saved, submitted and audited, unsubmitted, or unaudited. Further methods fill the
 * summary reports into a record passed in, count records by ID, generate organization offset
 * amounts and build analysis and detail analysis reports from a template and header. A parameter
 * DTO drives the recalculation of summary plan amounts.
 */
package kd.tmc.fpm.business.mvc.service;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.dto.RecalculateSumPlanAmtParamDTO;

public interface ISumPlanBizService {
    /**
     * 加载汇总方案
     * @param recordId
     * @return
     */
    SumPlanRecord load(Long recordId);
    /**
     * 加载汇总方案
     * @param recordId
     * @param fundPlanSystem
     * @param sumPlanHeader
     * @return
     */
    FpmOperateResult<SumPlanRecord> load(Long recordId, FundPlanSystem fundPlanSystem, SumPlanHeader sumPlanHeader);

    /**
     * 加载汇总方案，不加载原始数据
     * @param recordId
     * @param fundPlanSystem
     * @param sumPlanHeader
     * @return
     */
    FpmOperateResult<SumPlanRecord> loadWithOutReference(Long recordId, FundPlanSystem fundPlanSystem, SumPlanHeader sumPlanHeader);

    /**
     * 加载汇总方案及汇总报表
     * @param recordId
     * @return
     */
    FpmOperateResult<SumPlanRecord> loadWithReport(Long recordId);

    /**
     * 保存汇总方案
     * @param record
     * @return
     */
    FpmOperateResult<Void> save(SumPlanRecord record);

    /**
     * 提交并审核
     * @param recordId
     * @param fundPlanSystem
     * @return
     */
    FpmOperateResult<Void> audit(Long recordId, FundPlanSystem fundPlanSystem);

    /**
     * 重新提交
     * @param id
     * @return
     */
    FpmOperateResult<Void> unSubmit(Long id);

    /**
     * 撤销
     * @param recordId
     * @param fundPlanSystem
     * @return
     */
    FpmOperateResult<Void> unAudit(Long recordId, FundPlanSystem fundPlanSystem);


    /**
     * 撤销汇总过程
     * 1、删除汇总报表
     * 2、删除颗粒值
     * @param id
     * @return
     */
    @Deprecated
    FpmOperateResult<SumPlanRecord> innerCancelAmt(Long id);

    /**
     * @param id
     * @param sumPlanRecord
     * @param sumPlanHeader
     */
    void getSumPlanReports(Long id, SumPlanRecord sumPlanRecord, SumPlanHeader sumPlanHeader);

    /**
     * Takes only the summary plan record ID and returns Void, so the caller receives the outcome
     * only through the result's status.
     */
    FpmOperateResult<Void> sumReportSumAllData(Long id);

    /**
     * Returns a SumPlanRecordCount directly rather than inside an FpmOperateResult, unlike most
     * methods here.
     */
    SumPlanRecordCount countSumPlan(Long id);

    /**
     * Takes only the record ID. The generated offset amounts are not returned, because the result
     * carries Void.
     */
    FpmOperateResult<Void> genSumOrgOffsetAmt(Long id);

    /**
     * 汇总分析报表
     * @param fundPlanSystem
     * @param reportTemplate
     * @param analysisHeader
     * @return
     */
    FpmOperateResult<Report> loadSumPlanAnalysisReport(FundPlanSystem fundPlanSystem, ReportTemplate reportTemplate, AnalysisHeader analysisHeader);


    /**
     * 汇总过程明细报表
     * @param fundPlanSystem
     * @param reportTemplate
     * @param analysisHeader
     * @return
     */
    FpmOperateResult<Report> loadSumPlanDetailAnalysisReport(FundPlanSystem fundPlanSystem, ReportTemplate reportTemplate, AnalysisHeader analysisHeader);

    /**
     * 重新计算汇总方案额度
     * @param paramDTO
     * @return
     */
    FpmOperateResult<Void> recalculateSumPlanAmt(RecalculateSumPlanAmtParamDTO paramDTO);
}
