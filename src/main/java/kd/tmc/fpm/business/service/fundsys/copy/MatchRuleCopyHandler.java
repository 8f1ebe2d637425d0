/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.fundsys.copy;

public class MatchRuleCopyHandler extends BaseDataCopyHandler {

    @Override
    public void handler() {
    }
}
