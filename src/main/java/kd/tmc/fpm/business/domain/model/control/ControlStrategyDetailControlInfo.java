/*
 * Gives the detail-control settings (DetailControlInfo) of the control strategy that applies to a
 * control execute param or of a given strategy, building each strategy's settings once. A strategy
 * without any detail or optional dimension gives null. The strategy of a param is found through the
 * finder handed in by whoever builds this object (the control context).
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * 控制策略明细控制信息
 */
public class ControlStrategyDetailControlInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 控制参数 -> 适用的控制策略
     */
    private transient Function<ControlExecuteParam, ControlStrategy> controlStrategyFinder;

    /**
     * 控制策略id -> 明细控制信息
     */
    private Map<Long, DetailControlInfo> detailControlInfoMap = new HashMap<>(8);

    public ControlStrategyDetailControlInfo(Function<ControlExecuteParam, ControlStrategy> controlStrategyFinder) {
        this.controlStrategyFinder = controlStrategyFinder;
    }

    public DetailControlInfo getDetailControlInfo(ControlExecuteParam controlExecuteParam) {
        return getDetailControlInfo(controlStrategyFinder.apply(controlExecuteParam));
    }

    public DetailControlInfo getDetailControlInfo(ControlStrategy controlStrategy) {
        if (controlStrategy == null || controlStrategy.getControlStrategyDetails() == null) {
            return null;
        }
        DetailControlInfo info = detailControlInfoMap.computeIfAbsent(controlStrategy.getId(), id -> new DetailControlInfo(controlStrategy));
        return info.isEmpty() ? null : info;
    }
}
