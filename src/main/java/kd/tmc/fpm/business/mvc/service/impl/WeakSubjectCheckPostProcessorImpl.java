/*
 * Moves every control execute parameter that has no subject ID out of the list and into the
 * context's failed list, but only for positive plan-execution operations. Each removed parameter
 * gets a localized message naming the bill number, the plan system and the match rule number. The
 * caller's list is edited in place, so later processors see only parameters that carry a subject
 * ID.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * 检查控制数据，是否有弱科目控制
 */
public class WeakSubjectCheckPostProcessorImpl implements IControlExecuteParamPostProcessor {

    private static final Log logger = LogFactory.getLog(WeakSubjectCheckPostProcessorImpl.class);

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        if (!controlContext.getPlanExecuteOpType().isPositiveOp()) {
            return;
        }
        // The size is captured before removal, so the log line below fires only when something was
        // dropped; for example, 10 in and 7 left logs 10 and 7.
        int paramSize = controlExecuteParamList.size();
        Iterator<ControlExecuteParam> iterator = controlExecuteParamList.iterator();
        while (iterator.hasNext()) {
            ControlExecuteParam controlExecuteParam = iterator.next();
            if (EmptyUtil.isNoEmpty(controlExecuteParam.getSubjectId())) {
                continue;
            }
            // The cause is set and the parameter is registered as failed before removal, so it is
            // recorded in the context rather than silently lost.
            String errorMsg = getErrorMsg(controlContext, controlExecuteParam);
            controlExecuteParam.setFailedCause(errorMsg);
            controlContext.addFailedControlExecuteParam(controlExecuteParam);
            // Removing through the iterator keeps the loop valid; removing through the list itself
            // would make the next iterator call throw ConcurrentModificationException.
            iterator.remove();
        }
        if (paramSize > controlExecuteParamList.size()) {
            logger.info("科目检验：原长度{}, 校验后长度:{}", paramSize, controlExecuteParamList.size());
        }
    }

    private static String getErrorMsg(ControlContext controlContext, ControlExecuteParam controlExecuteParam) {
        BillMatchRule matchRule = controlExecuteParam.getMatchRule();
        // The system looked up by the parameter's system ID is dereferenced without a check, so it
        // must be present in the context.
        FundPlanSystem system = controlContext.getSystem(controlExecuteParam.getSystemId());
        return String.format(ResManager.loadKDString("单据“%1$s”使用体系“%2$s”业务取数规则“%3$s”匹配不到对应的计划科目。","SubjectCheckPostProcessorImpl_0","tmc-fpm-business",new Object[0]),
                controlExecuteParam.getBillBizInfo().getBillNo(),
                system.getName(), matchRule.getNumber());
    }

    @Override
    public int getOrder() {
        return 5;
    }

}
