/*
 * Last step of a system copy: marks the new fund plan system as waiting for its sync to the
 * multidimensional cube (its sync status fields set to WAIT_SYNC, its cube data key cleared).
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.service.fundsys.exportandimport.config.BodySystemExportAndImportConfig;
import kd.tmc.fpm.olap.enums.ShrekSyncStatus;

/**
 * 多维同步处理器
 */
public class ShrekSyncSysHandler extends BaseDataCopyHandler {

    @Override
    public void handler() {
        Long newSystemId = context.getCopyBDInfoS("fpm_bodysysmanage").get(0).getNewId();
        DynamicObject newSystem = TmcDataServiceHelper.loadSingle(newSystemId, "fpm_bodysysmanage");
        for (String syncStatusProp : BodySystemExportAndImportConfig.getShrekSyncStatus()) {
            if (newSystem.containsProperty(syncStatusProp)) {
                newSystem.set(syncStatusProp, ShrekSyncStatus.WAIT_SYNC.name());
            }
        }
        if (newSystem.containsProperty("shrekdatakey")) {
            newSystem.set("shrekdatakey", "");
        }
        SaveServiceHelper.save(new DynamicObject[]{newSystem});
    }
}
