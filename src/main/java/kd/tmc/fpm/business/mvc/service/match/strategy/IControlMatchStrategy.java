/*
 * Strategy that prepares a control match: it turns match params into match infos and loads the
 * report data groups those infos are matched against.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy;

import java.util.List;

import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchParam;

public interface IControlMatchStrategy {

    List<MatchInfo> getMatchInfoList(List<MatchParam> matchParamList);

    List<GroupReportData> getGroupReportDataList(List<MatchInfo> matchInfoList);
}
