/*
 * What ReportCreator needs to create one report: the period to generate (with its dates and
 * exchange rate settings) and the report org with the template it uses.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.domain;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * Holds only the references given to the constructor and has getters but no setters, so the period
 * and the org-template pair stay fixed once the object is built.
 */
public class ReportGenerateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private ReportGeneratePeriod reportGeneratePeriod;

    private ReportOrgTemplateInfo reportOrgTemplateInfo;

    /**
     * Neither argument is checked, so a null period or org-template pair is stored as given.
     */
    public ReportGenerateInfo(ReportGeneratePeriod reportGeneratePeriod, ReportOrgTemplateInfo reportOrgTemplateInfo) {
        this.reportGeneratePeriod = reportGeneratePeriod;
        this.reportOrgTemplateInfo = reportOrgTemplateInfo;
    }

    public ReportGeneratePeriod getReportGeneratePeriod() {
        return reportGeneratePeriod;
    }

    public ReportOrgTemplateInfo getReportOrgTemplateInfo() {
        return reportOrgTemplateInfo;
    }

    /**
     * 编报组织及其使用的模板
     */
    public static class ReportOrgTemplateInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private OrgMember orgMember;

        private ReportTemplate reportTemplate;

        /**
         * In ReportGenerateServiceImpl, the template passed here is always the main planning
         * template, even when the report is for one of its sub templates; the sub template reaches
         * ReportCreator separately as the backed-up template.
         */
        public ReportOrgTemplateInfo(OrgMember orgMember, ReportTemplate reportTemplate) {
            this.orgMember = orgMember;
            this.reportTemplate = reportTemplate;
        }

        public OrgMember getOrgMember() {
            return orgMember;
        }

        public ReportTemplate getReportTemplate() {
            return reportTemplate;
        }
    }
}
