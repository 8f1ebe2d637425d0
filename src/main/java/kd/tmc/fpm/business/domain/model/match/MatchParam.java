/*
 * What a bill brings to be matched against a fund plan system: its unique id, the match rule, the
 * bill's business info, the system, and the report org and subject it maps to.
 */
package kd.tmc.fpm.business.domain.model.match;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * 匹配参数
 */
public class MatchParam {

    private String uniqueId;

    private BillMatchRule matchRule;

    private BillBizInfo billBizInfo;

    private FundPlanSystem fundPlanSystem;

    private Long reportOrgId;

    private Long subjectId;

    public String getUniqueId() {
        return uniqueId;
    }

    public BillMatchRule getMatchRule() {
        return matchRule;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public Long getSubjectId() {
        return subjectId;
    }
}
