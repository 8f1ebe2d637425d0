/*
 * Filters the param list in place before other processors run. It drops params whose system has no
 * control time in the context, and params whose operation name, bill entity type and op type are
 * not configured for that control time according to executeTimeService. The "inspect-repair"
 * operation keeps every param that has a control time without checking the configuration. Removals
 * of unconfigured params are logged, along with the before and after sizes.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.IExecuteTimeService;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class ControlTimeCheckProcessor implements IControlExecuteParamPostProcessor {

    private static final Log logger = LogFactory.getLog(ControlTimeCheckProcessor.class);
    private IExecuteTimeService executeTimeService = FpmServiceFactory.getBizService(IExecuteTimeService.class);


    @Override
    public int getOrder() {
        return -100;
    }

    /**
     * 移除未配置执行控制时机的参数
     */
    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        // Removing through the iterator allows deletion during the loop without
        // ConcurrentModificationException. The caller's list must support remove, because the
        // changes are seen by later processors.
        Iterator<ControlExecuteParam> iterator = controlExecuteParamList.iterator();
        // The size is captured before any removal so that the log below can compare the lengths.
        int paramSize = controlExecuteParamList.size();
        while (iterator.hasNext()) {
            ControlExecuteParam controlExecuteParam = iterator.next();
            Long systemId = controlExecuteParam.getSystemId();
            ControlTime controlTime = controlContext.getControlTime(systemId);
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
            // A param whose system has no control time is removed without logging, including for
            // inspect-repair.
            if (controlTime == null) {
                iterator.remove();
                continue;
            }
            if (Objects.equals(controlContext.getOpName(), "inspect-repair")) {
                continue;
            }
            boolean hasConfig = executeTimeService.hasConfig(controlTime, controlContext.getOpName(),
                    billBizInfo.getEntityType(), controlContext.getPlanExecuteOpType());
            if (!hasConfig) {
                logger.info("对应操作未配置执行控制时机:{},{}", controlExecuteParam, controlTime);
                iterator.remove();
            }
        }
        // Logs only when at least one param was removed.
        if (paramSize > controlExecuteParamList.size()) {
            logger.info("校验执行控制时机校验前后：原长度{}, 校验后长度:{}", paramSize, controlExecuteParamList.size());
        }
    }
}
