/*
 * Audit operation of the plan change (adjustment) bill fpm_reportplan_adjust: each bill's
 * adjustments are written into its reports, recalculated and rolled up through the plan change
 * service. A failed audit throws with its messages joined, which stops the remaining bills.
 */
package kd.tmc.fpm.business.opservice.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IPlanChangeBizService;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeBizServiceImpl;

public class PlanChangeAuditService extends AbstractTmcBizOppService {

    private final IPlanChangeBizService planChangeBizService = new PlanChangeBizServiceImpl();

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject bill : dataEntities) {
            FpmOperateResult<?> result = planChangeBizService.audit((Long) bill.getPkValue());
            if (!result.isSuccess()) {
                throw new KDBizException(String.join(";", result.getMessageList()));
            }
        }
    }
}
