/*
 * Fills the shared control context before params are assembled. It records every param's match
 * rule and loads the fund plan systems those rules reference. For pre-occupy write or delete
 * operations it also loads control strategies, and for positive operations it stores the current
 * minimum request id. Later processors, such as the currency fill-back, read the systems it adds.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IControlRequestUpdateInfoRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * 组装前，准备执行管控的上下文，即规则、方案体系等
 */
public class ControlContextFillBackPostProcessor implements IControlExecuteParamPostProcessor {


    /**
     * The repositories are looked up once per processor instance through FpmServiceFactory when
     * the object is created.
     */
    private IDimensionRepository dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
    private IControlRepository controlRepository = FpmServiceFactory.getBizService(IControlRepository.class);
    private IControlRequestUpdateInfoRepository controlRequestUpdateInfoRepository = FpmServiceFactory.getBizService(IControlRequestUpdateInfoRepository.class);

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> paramDTOList) {
        if (EmptyUtil.isEmpty(paramDTOList)) {
            return;
        }
        // 准备规则
        List<BillMatchRule> billMatchRules = paramDTOList.stream()
                .map(ControlExecuteParam::getMatchRule)
                .collect(Collectors.toList());
        controlContext.addBillMatchRule(billMatchRules);
        // 准备体系
        Set<Long> systemIds = billMatchRules.stream()
                .map(BillMatchRule::getSystemId)
                .collect(Collectors.toSet());
        List<FundPlanSystem> systemList = dimensionRepository.loadSystems(systemIds);
        for (FundPlanSystem system : systemList) {
            controlContext.addSystem(system);
        }
        // 准备预占策略
        PlanExecuteOpType planExecuteOpType = controlContext.getPlanExecuteOpType();
        // Strategies are needed only for the two pre-occupy operation types. The early return
        // below also skips getAndFillMaxRequestId.
        if (planExecuteOpType == PlanExecuteOpType.PRE_OCCUPY_WRITE || planExecuteOpType == PlanExecuteOpType.PRE_OCCUPY_DELETE) {
            if (EmptyUtil.isEmpty(systemIds)) {
                return;
            }
            List<ControlStrategy> controlStrategies = controlRepository.loadStrategy(systemIds, true);
            controlContext.addControlStrategy(controlStrategies);
        }
        getAndFillMaxRequestId(controlContext);
    }

    /**
     * For positive operations only, reads getCurrentInitMinRequestId from the request-update
     * repository and stores it as the context's current minimum request id.
     */
    private void getAndFillMaxRequestId(ControlContext controlContext) {
        if (!controlContext.getPlanExecuteOpType().isPositiveOp()) {
            return;
        }
        Long currentConsumedMaxRequestId = controlRequestUpdateInfoRepository.getCurrentInitMinRequestId();
        controlContext.setCurrentMinRequestId(currentConsumedMaxRequestId);
    }

    @Override
    public int getOrder() {
        // 需要优先执行
        return -90;
    }

}
