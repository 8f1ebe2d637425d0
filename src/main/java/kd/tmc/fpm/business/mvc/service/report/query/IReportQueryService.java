/*
 * Contract for loading summary-plan configuration snapshot ids, keyed by plan system, for given
 * systems and report periods.
 */
package kd.tmc.fpm.business.mvc.service.report.query;

import java.util.List;

import kd.tmc.fpm.business.mvc.service.dto.ReportSumConfigSnapDTO;

public interface IReportQueryService {
    /**
     * 根据体系ID列表和报表期间ID列表，加载汇总配置快照ID和体系ID
     * @param systemIds 体系ID列表
     * @param reportPeriodIds 报表期间ID列表
     * @return {@link ReportSumConfigSnapDTO} 列表
     */
    List<ReportSumConfigSnapDTO> loadSummarySnapConfigIdByParam(List<Long> systemIds, List<Long> reportPeriodIds);

}
