/*
 * Reads report verification rules (fpm_reportcheckrule).
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportVerifyRule;

public interface IReportVerifyRuleRepository {

    /**
     * The enabled rules of the plan system that apply to one of the report types.
     */
    List<ReportVerifyRule> load(Long systemId, List<Long> reportTypeIds);
}
