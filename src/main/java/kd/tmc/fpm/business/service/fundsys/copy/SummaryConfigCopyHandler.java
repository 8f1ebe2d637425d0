/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.fundsys.copy;

public class SummaryConfigCopyHandler extends BaseDataCopyHandler {

    @Override
    public void handler() {
    }
}
