/*
 * Base of the control match strategies that decorate another strategy: by default both steps are
 * handed on to the wrapped strategy.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.mvc.service.match.strategy.IControlMatchStrategy;

public abstract class AbstractControlMatchStrategy implements IControlMatchStrategy {

    protected final IControlMatchStrategy controlMatchStrategy;

    protected AbstractControlMatchStrategy(IControlMatchStrategy controlMatchStrategy) {
        this.controlMatchStrategy = controlMatchStrategy;
    }

    @Override
    public List<MatchInfo> getMatchInfoList(List<MatchParam> matchParamList) {
        return controlMatchStrategy.getMatchInfoList(matchParamList);
    }

    @Override
    public List<GroupReportData> getGroupReportDataList(List<MatchInfo> matchInfoList) {
        return controlMatchStrategy.getGroupReportDataList(matchInfoList);
    }
}
