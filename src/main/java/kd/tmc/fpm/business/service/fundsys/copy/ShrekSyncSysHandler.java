/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.fundsys.copy;

public class ShrekSyncSysHandler extends BaseDataCopyHandler {

    @Override
    public void handler() {
    }
}
