/*
 * Copies the detail plan fields (fpm_detailplanfields) of the source fund plan system onto the new
 * system.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import kd.bos.orm.query.QFilter;

/**
 * 明细字段复制处理器
 */
public class DetailFieldsCopyHandler extends SystemBaseDataCopyHandler {

    @Override
    public void handler() {
        Long oldSystemId = getFundSysInfo().getOldId();
        copy("fpm_detailplanfields", new QFilter("bodysys", "=", oldSystemId), "bodysys");
    }
}
