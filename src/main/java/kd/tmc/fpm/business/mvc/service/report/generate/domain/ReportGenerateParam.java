/*
 * Parameters of a report generation run for a report preparation: the preparation (or only its
 * id, to be loaded), the fund plan system if already loaded, and optionally the history period
 * members to generate for instead of the preparation's own schedule.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.domain;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;

public class ReportGenerateParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long reportPrepareId;

    private ReportPrepare reportPrepare;

    private FundPlanSystem fundPlanSystem;

    /**
     * 指定的历史期间成员id，空则按编报准备的频率生成
     */
    private List<Long> historyPeriodMemberIds;

    public ReportGenerateParam(ReportPrepare reportPrepare, FundPlanSystem fundPlanSystem) {
        this.reportPrepare = reportPrepare;
        this.fundPlanSystem = fundPlanSystem;
        this.reportPrepareId = reportPrepare.getId();
    }

    private ReportGenerateParam(Long reportPrepareId, List<Long> historyPeriodMemberIds) {
        this.reportPrepareId = reportPrepareId;
        this.historyPeriodMemberIds = historyPeriodMemberIds;
    }

    /**
     * By preparation id only; the preparation and its system are loaded by the generator.
     */
    public static ReportGenerateParam getInstance(Long reportPrepareId, List<Long> historyPeriodMemberIds) {
        return new ReportGenerateParam(reportPrepareId, historyPeriodMemberIds);
    }

    public Long getReportPrepareId() {
        return reportPrepareId;
    }

    public ReportPrepare getReportPrepare() {
        return reportPrepare;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public List<Long> getHistoryPeriodMemberIds() {
        return historyPeriodMemberIds;
    }
}
