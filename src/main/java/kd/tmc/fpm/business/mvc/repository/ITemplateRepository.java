/*
 * Reads report templates (fpm_template) and their backups (fpm_template_bak), and backs templates
 * up; generated reports point at the backup of the template they were made from.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public interface ITemplateRepository {

    List<ReportTemplate> loadTemplate(List<Long> templateIds);

    /**
     * The templates of the plan system that may be used for the report type.
     */
    List<ReportTemplate> loadTemplateByPeriodType(Long systemId, Long reportPeriodId);

    /**
     * Copies the templates into new backups and returns the backups (each with copyId naming the
     * template it copies).
     */
    List<ReportTemplate> backupTemplateList(List<Long> templateIds);

    List<ReportTemplate> loadTemplateBak(List<Long> templateBakIds);
}
