/*
 * A report page's data manager: the calc model on show, with the template and fund plan system it
 * was built from.
 */
package kd.tmc.fpm.business.spread.datamanager;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public interface IReportDataManager {

    ReportCalcModel getCurrCalcModel();

    ReportTemplate getReportTemplate();

    FundPlanSystem getSystem();
}
