/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.fundsys.copy;

public class DimCopyHandler extends BaseDataCopyHandler {

    @Override
    public void handler() {
    }
}
