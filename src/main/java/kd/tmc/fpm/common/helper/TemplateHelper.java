/*
 * Template lookups on the report template entity (fpm_template).
 */
package kd.tmc.fpm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;

public class TemplateHelper {

    /**
     * The enabled statistic template of the plan system that is marked as the default query
     * template (id, number, name), or null when there is none.
     */
    public static DynamicObject getDefaultTemplateExist(Object systemId) {
        QFilter filter = new QFilter("model", "=", systemId)
                .and("enable", "=", "1")
                .and("dfquerytpl", "=", Boolean.TRUE)
                .and("templateuses", "=", TemplateUsesEnum.STATISTIC.getValue());
        return QueryServiceHelper.queryOne("fpm_template", "id,number,name", new QFilter[]{filter});
    }
}
