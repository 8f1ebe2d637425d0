/*
 * Copies the summary configurations (fpm_summaryconfig) of the source fund plan system onto the
 * new system, with their org members and templates pointed at the copies.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import kd.bos.orm.query.QFilter;

/**
 * 汇总配置复制处理器
 */
public class SummaryConfigCopyHandler extends SystemBaseDataCopyHandler {

    @Override
    public void handler() {
        Long oldSystemId = getFundSysInfo().getOldId();
        copy("fpm_summaryconfig", new QFilter("bodysys", "=", oldSystemId), "bodysys");
    }
}
