/*
 * Copies the report templates (fpm_template) of the source fund plan system onto the new system,
 * with their dimensions, members and sub templates pointed at the copies.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import kd.bos.orm.query.QFilter;

/**
 * 模板复制处理器
 */
public class TemplateCopyHandler extends SystemBaseDataCopyHandler {

    @Override
    public void handler() {
        Long oldSystemId = getFundSysInfo().getOldId();
        copy("fpm_template", new QFilter("model", "=", oldSystemId), "model");
    }
}
