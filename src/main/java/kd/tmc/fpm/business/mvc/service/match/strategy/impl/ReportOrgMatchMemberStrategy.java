/*
 * Matches the org dimension by the report org alone: the match info's report org id is added as
 * the value of its org dimension in the given dimension value list.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy.impl;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.mvc.service.match.strategy.IMatchMemberStrategy;

/**
 * 按编报主体匹配组织维度成员
 **/
public class ReportOrgMatchMemberStrategy implements IMatchMemberStrategy {
    @Override
    public void process(MatchInfo matchInfo, DimValueListInfo dimValueListInfo) {
        Dimension dimension = matchInfo.getDimensionByType(DimensionType.ORG);
        dimValueListInfo.addDimensionValue(dimension, matchInfo.getReportOrgId());
    }
}
