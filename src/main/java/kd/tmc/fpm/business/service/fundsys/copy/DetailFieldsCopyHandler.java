/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.fundsys.copy;

public class DetailFieldsCopyHandler extends BaseDataCopyHandler {

    @Override
    public void handler() {
    }
}
