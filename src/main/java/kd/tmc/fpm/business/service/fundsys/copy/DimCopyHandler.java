/*
 * Copies the dimensions (fpm_dimension) of the source fund plan system onto the new system.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import kd.bos.orm.query.QFilter;

/**
 * 维度复制处理器
 */
public class DimCopyHandler extends SystemBaseDataCopyHandler {

    @Override
    public void handler() {
        Long oldSystemId = getFundSysInfo().getOldId();
        copy("fpm_dimension", new QFilter("bodysystem", "=", oldSystemId), "bodysystem");
    }
}
