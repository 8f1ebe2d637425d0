/*
 * Report verification: prepares the checks of reports, loads and filters the verify rules that
 * apply and evaluates them on report data.
 */
package kd.tmc.fpm.business.service.rules.reportcheck.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportVerifyRule;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;

/**
 * 报表校验规则检查
 */
public interface IReportRuleCheck {

    // 初始化校验（一个或多个报表）
    List<ReportRuleCheckDTO> initRuleCheck(ReportRuleCheckParamDTO checkParam);

    // 加载并过滤适用的规则
    List<ReportVerifyRule> loadRuleAndFilter(ReportRuleCheckDTO checkDTO);

    // 执行校验
    List<ReportVerifyRuleNotifyDTO> ruleCheck(ReportRuleCheckDTO checkDTO);

    // 按体系和编报类型加载规则
    List<ReportVerifyRule> loadRule(Long systemId, Long reportTypeId);
}
