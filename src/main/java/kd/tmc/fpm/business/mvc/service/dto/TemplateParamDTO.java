/*
 * Template parameter types. RelationTemplate ties a summary (main) template to its child detail
 * templates and to the org user it was found for.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public class TemplateParamDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 关联模板
     */
    public static class RelationTemplate implements Serializable {

        private static final long serialVersionUID = 1L;

        private ReportTemplate mainTemplate;

        /**
         * 明细填报的子模板
         */
        private List<ReportTemplate> subTemplateList;

        /**
         * 关联到的组织用户id
         */
        private Long userId;

        public RelationTemplate(ReportTemplate mainTemplate, List<ReportTemplate> subTemplateList, Long userId) {
            this.mainTemplate = mainTemplate;
            this.subTemplateList = subTemplateList;
            this.userId = userId;
        }

        public ReportTemplate getMainTemplate() {
            return mainTemplate;
        }
    }
}
