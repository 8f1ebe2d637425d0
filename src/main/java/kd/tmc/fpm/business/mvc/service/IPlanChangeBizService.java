/*
 * Declares the business operations on plan change records. A record is created from a set of
 * report IDs or from an API save DTO, and is loaded with or without its original report data. It
 * is then saved together with its sub-reports and audited, either directly or asynchronously.
 * Further methods batch-save adjustment reports and check adjusted available amounts.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.dataproc.save.domain.FpmResponse;
import kd.tmc.fpm.business.dataproc.save.domain.ReportAdjustBillBatchSaveDTO;
import kd.tmc.fpm.business.dataproc.save.domain.ReportAdjustBillBatchSaveResDTO;
import kd.tmc.fpm.business.dataproc.save.domain.ReportAdjustBillSaveDTO;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

public interface IPlanChangeBizService {

    /**
     * Takes a whole set of report IDs but returns one Long ID in the result. Because the input is
     * a Set, duplicate report IDs are merged before the call.
     */
    FpmOperateResult<Long> create(Set<Long> reportIds);

    PlanChangeRecord load(Long id);

    PlanChangeRecord loadWithoutOriginalReportData(Long id);

    PlanChangeRecord load(Long id, Long reportId, FundPlanSystem system, PlanChangeHeader header);

    void save(PlanChangeRecord record, FundPlanSystem system, List<Report> subReportList);

    /**
     * Takes the ID of the user for the callback and returns Void. The direct audit method instead
     * returns a set of IDs.
     */
    FpmOperateResult<Void> asyncAudit(Long recordId, Long callBackUserId);

    FpmOperateResult<Set<Long>> audit(Long id);

    FpmOperateResult<Long> createByApi(ReportAdjustBillSaveDTO reportAdjustBillSaveDTO, FundPlanSystem system, List<Report> subReportList);

    FpmResponse<ReportAdjustBillBatchSaveResDTO> batchSaveAdjustReport(ReportAdjustBillBatchSaveDTO reportAdjustBillBatchSaveDTO);

    /**
     * Takes adjustment record IDs. IPlanChangeManageService declares a method with the same name
     * that takes report IDs instead.
     */
    FpmOperateResult<List<Long>> checkAdjustedAvailableAmt(List<Long> adjustRecordIds);
}
