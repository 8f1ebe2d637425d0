/*
 * Supplies the authority-upgrade mapping rows for the collect log entity to
 * AbstractAuthUpgradeService, pairing fpm_collectlog with fpm_log_collectlog, each alongside its
 * app id string.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Arrays;
import java.util.List;

import kd.tmc.fbp.service.common.AbstractAuthUpgradeService;

/**
 * 采集日志 权限升级方案
 */
public class CollectLogAuthUpgradeService extends AbstractAuthUpgradeService {

    @Override
    protected List<Object[]> getAppIdEntNumMapObjList() {
        List<Object[]> objectsList = Arrays.asList(new Object[][]{
                {"fpm_collectlog", "47150e89000000ac", "fpm_log_collectlog", "47150e89000000ac", new Long[0]},
                new Object[0]
        });
        return objectsList;
    }
}
