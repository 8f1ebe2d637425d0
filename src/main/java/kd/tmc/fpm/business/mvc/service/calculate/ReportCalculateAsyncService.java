/*
 * Declares a single deprecated call that recomputes opening and closing actual amounts for
 * modified report IDs under one template and one plan system.
 */
package kd.tmc.fpm.business.mvc.service.calculate;

import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

public interface ReportCalculateAsyncService {

    /**
     * 重新定义获取期初期末实报数的逻辑，这里在用户在保存或修改实报数时，是异步去计算期初期末实报数的，只需要计算填报表的实报数就行，
     * 而且是只需要计算修改的那个方案下的实报数就行
     * **/
    @Deprecated
    void updateBeginEndSubjectRealAmount(String reportResult, Set<Long> modifydReportIds, Long reportTemplateId, FundPlanSystem modulePlan);

}
