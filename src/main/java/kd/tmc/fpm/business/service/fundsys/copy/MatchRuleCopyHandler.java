/*
 * Copies the match rules (fpm_matchrule) of the source fund plan system onto the new system.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import kd.bos.orm.query.QFilter;

/**
 * 匹配规则复制处理器
 */
public class MatchRuleCopyHandler extends SystemBaseDataCopyHandler {

    @Override
    public void handler() {
        Long oldSystemId = getFundSysInfo().getOldId();
        copy("fpm_matchrule", new QFilter("bodysys", "=", oldSystemId), "bodysys");
    }
}
