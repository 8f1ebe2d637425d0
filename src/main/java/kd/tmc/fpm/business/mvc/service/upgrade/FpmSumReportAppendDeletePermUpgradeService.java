/*
 * Supplies the parent upgrade service with one permission row for fpm_reportplansum, pairing the
 * fixed code "47150e89000000ac" with a second permission code and an empty Long array.
 */
package kd.tmc.fpm.business.mvc.service.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.tmc.fbp.service.common.AbstractAuthUpgradeService;

/**
 * @Description 目标单据规划分解汇总表-升级加删除权限-权限项编码
 */


public class FpmSumReportAppendDeletePermUpgradeService extends AbstractAuthUpgradeService {

    @Override
    protected List<Object[]> getAppIdEntNumMapObjList() {
        // The rows follow the slot order that OpAuthUpgradeService.buildAuthObj uses: entity,
        // fixed code, entity again, added code, Long array.
        return Arrays.asList(
                // 目标单据规划分解汇总表
                new Object[]{"fpm_reportplansum", "47150e89000000ac", "fpm_reportplansum", "47"+"15e1f100"+"0000ac", new Long[]{}},
                new Object[0]
        );
    }
}
