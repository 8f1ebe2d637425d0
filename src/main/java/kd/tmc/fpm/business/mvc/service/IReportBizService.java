/*
 * Declares the service for fund plan reports. It generates reports from a prepare ID, loads them,
 * changes their status and fills or recalculates their values. The load overloads differ in
 * whether referenced auxiliary data and roll-over data are included, so each caller picks the
 * variant for its scenario, as the per-method notes list. Status changes cover audit, unaudit,
 * unsubmit, save and batch submit. Values are filled through a BillMatchRule or recalculated from
 * a parameter DTO.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.dto.RecalculateReportPlanAmtParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportQueryParamDTO;

public interface IReportBizService {

    /**
     * Returns the generated report IDs as a list wrapped in the result, for the single prepare ID
     * given.
     */
    FpmOperateResult<List<Long>> generateReportByPrepareId(Long prepare);

    /**
     * 仅加载单个报表，不加载引用辅助核算项数据，不加载滚转源报表数据
     * 接口使用场景：
     * 1、加载报表/填报
     * @param reportId
     * @return
     */
    FpmOperateResult<Report> loadReport(Long reportId);

    /**
     * 加载单个报表，根据是否加载引用值、滚转数据，加载方式不同
     * 接口使用场景：
     * 1、编辑、查看报表
     * @param reportId
     * @param fundPlanSystem, 若需要加载滚转值则传，不需要则不传
     * @param loadRollData，是否加载滚转数
     * @return
     */
    FpmOperateResult<Report> loadReport(Long reportId, FundPlanSystem fundPlanSystem, boolean loadRollData);

    /**
     *  加载固定表头的报表
     *  1、加载报表
     * @param queryParamDTO
     * @return
     */
    FpmOperateResult<Report> loadReportContainRefData(ReportQueryParamDTO queryParamDTO);

    /**
     * 查询报表引用值
     * @param reportTemplate
     * @param fundPlanSystem
     * @param periodMember
     * @return
     */
    List<ReportData> queryRefAuxData(ReportTemplate reportTemplate, FundPlanSystem fundPlanSystem, PeriodMember periodMember);

    /**
     * 加载报表
     * 1、编辑、查看报表
     * 2、资金支付单出账（不加载报表引用核算项数据）
     * @param reportId
     * @param metricHeader,可不传，则按模板默认值加载
     * @return
     */
    FpmOperateResult<Report> loadReportNotContRefData(Long reportId, MetricHeader metricHeader);

    /**
     * 1、填报
     * @param reportId
     * @param isUpdate cur为true，即为更新行，查询新值
     * @param metricHeader
     * @return
     */
    FpmOperateResult<Report> loadReportNotContRefData(Long reportId, boolean isUpdate, MetricHeader metricHeader);

    /**
     * 1、填报，此接口用于展开行时，只查询需要展开的辅助核算项
     * @param paramDTO
     * @return
     */
    FpmOperateResult<Report> loadReportByParam(ReportQueryParamDTO paramDTO);

    /**
     * 填报和编辑报表时
     * 1、编辑报表时，调用此接口查询本期滚转
     * 2、填报时，调用此接口查询本期和本年滚转
     * @param report
     * @param planSystem
     * @return
     */

    FpmOperateResult<List<ReportData>> loadRollReportData(Report report, FundPlanSystem planSystem);

    /**
     * @param report
     * @param planSystem
     * @param filter 是否过滤完结状态数据
     * @return
     */
    FpmOperateResult<List<ReportData>> loadRollReportData(Report report, FundPlanSystem planSystem, boolean filter);

    /**
     * Works on a record ID and a list of report IDs in one call. The isAudit flag and the callback
     * user ID are passed alongside them. The result type is raw, so callers get no typed payload.
     */
    FpmOperateResult auditReport(Long recordId, List<Long> reportIds, Long callBackUserId, boolean isAudit);

    /**
     * This method and unSubmitReport both take an already loaded Report rather than an ID. A
     * ReportOpType gives the kind of operation.
     */
    FpmOperateResult unAuditReport(Report report, ReportOpType opType);

    FpmOperateResult unSubmitReport(Report report, ReportOpType opType);

    /**
     * Needs the FundPlanSystem together with the report, and wraps a Boolean in the result.
     */
    FpmOperateResult<Boolean> saveReport(Report report, FundPlanSystem fundPlanSystem);

    /**
     * Takes the report IDs as a Set, so duplicates are merged before the call. It returns nothing.
     */
    void batchSubmitReport(Set<Long> reportIds);

    /**
     * 智能取数
     * @param matchRule
     * @param report
     * @param fundPlanSystem
     * @param dims 维度
     * @return
     */
    FpmOperateResult<Void> smartGetVal(BillMatchRule matchRule, Report report, FundPlanSystem fundPlanSystem, List<TemplateDim> dims, boolean skipOnEmpty);

    /**
     * All inputs for recalculating plan amounts travel in RecalculateReportPlanAmtParamDTO. The
     * result carries no payload.
     */
    FpmOperateResult<Void> recalculateReportPlanAmt(RecalculateReportPlanAmtParamDTO paramDTO);
}
