/*
 * Copies the dimension members (fpm_member) and subject members (fpm_membersubject) of the source
 * fund plan system onto the new system, with their dimensions, parents and each other pointed at
 * the copies.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import kd.bos.orm.query.QFilter;

/**
 * 维度成员复制处理器
 */
public class DimMemberCopyHandler extends SystemBaseDataCopyHandler {

    @Override
    public void handler() {
        Long oldSystemId = getFundSysInfo().getOldId();
        copy("fpm_member", new QFilter("bodysystem", "=", oldSystemId), "bodysystem");
        copy("fpm_membersubject", new QFilter("bodysystem", "=", oldSystemId), "bodysystem", "bodysysmanage");
    }
}
