/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.fundsys.copy;

public class DimMemberCopyHandler extends BaseDataCopyHandler {

    @Override
    public void handler() {
    }
}
