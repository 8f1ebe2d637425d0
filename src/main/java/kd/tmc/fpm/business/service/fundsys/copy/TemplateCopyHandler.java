/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.fundsys.copy;

public class TemplateCopyHandler extends BaseDataCopyHandler {

    @Override
    public void handler() {
    }
}
