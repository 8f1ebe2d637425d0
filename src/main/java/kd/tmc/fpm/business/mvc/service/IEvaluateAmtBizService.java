/*
 * Amount approval of summary plans: loads approval records and the amounts waiting for approval,
 * saves approved amounts into report data, and updates unfinished approval records.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecordMore;
import kd.tmc.fpm.business.domain.model.sumplan.MainSubReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.dto.EvalDetailParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.EvalLoadParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtInfoResultDTO;

/**
 * Declares the approval-amount operations without implementing them. The three load overloads
 * differ in what selects the data: a summary report with report data ids and a detail-entry flag,
 * a summary record with an approval id and a detail flag, or a single load DTO.
 */
public interface IEvaluateAmtBizService {

    ApprovedAmountRecord load(Long sumReportId, List<String> reportDataIdList, boolean needDetailEntry);

    List<ApprovedAmountAmtDetailInfo> load(Long sumRecordId, Long approvalId, Boolean isDetail);

    ApprovedAmountRecordMore load(EvalLoadParamDTO evalLoadParamDTO);

    /**
     * The result carries no payload (Void), so callers read only the outcome of the update.
     */
    FpmOperateResult<Void> updateUnCompleteApprovedRecord(ApprovedAmountRecord approvedAmountRecord, SumPlanRecord sumPlanRecord, FundPlanSystem fundPlanSystem, List<Long> approvalIds);

    /**
     * Unlike the update, this returns a raw FpmOperateResult, so the signature does not fix its
     * payload type.
     */
    FpmOperateResult save(ApprovedAmountRecord approvedAmountRecord);

    List<WaitApprovedAmountAmtInfoResultDTO> loadWaitApprovedAmountAmtInfo(WaitApprovedAmountAmtDTO waitApprovedAmountAmtDTO);

    List<ApprovedAmountAmtDetailInfo> queryDirectionDownLevel(Long sumRecordId, List<Long> downReportDataIdList);

    /**
     * Batch form: one call takes every detail param DTO, plus a boolean switch passed with them.
     */
    List<WaitApprovedAmountAmtInfoResultDTO> loadWaitApprovedAmountDetailInfo(List<EvalDetailParamDTO> evalDetailParamDTO, boolean enable);

    List<MainSubReport> groupMainSubReport(List<Report> reportList, ApprovedAmountRecord approvedAmountRecord);
}
