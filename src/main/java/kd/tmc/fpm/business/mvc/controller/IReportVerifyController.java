/*
 * Controller of report verification: prepares the verify checks of reports and runs them.
 */
package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckParamDTO;

public interface IReportVerifyController {

    List<ReportRuleCheckDTO> loadRule(ReportRuleCheckParamDTO checkParam);

    Boolean loadRule(ReportRuleCheckDTO checkDTO, BeforeDoOperationEventArgs args);

    void ruleCheck(ReportRuleCheckDTO checkDTO, BeforeDoOperationEventArgs args);
}
