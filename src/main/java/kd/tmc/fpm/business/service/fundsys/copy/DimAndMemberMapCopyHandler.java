/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.fundsys.copy;

public class DimAndMemberMapCopyHandler extends BaseDataCopyHandler {

    @Override
    public void handler() {
    }
}
