/*
 * Strategy that picks, among the members of a dimension, the ones a control match uses.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy;

import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;

public interface IMatchMemberStrategy {

    void process(MatchInfo matchInfo, DimValueListInfo dimValueListInfo);
}
