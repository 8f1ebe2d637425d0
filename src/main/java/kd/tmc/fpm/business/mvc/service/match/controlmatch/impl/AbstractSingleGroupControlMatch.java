/*
 * Control match step that narrows each report data group on its own: every group goes through
 * doMatch and its result takes the group's place. A dimension that finds no data marks the group's
 * result with a match exception naming that dimension.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;
import kd.tmc.fpm.business.domain.model.match.MatchValue;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;

public abstract class AbstractSingleGroupControlMatch extends AbstractControlMatch {

    @Override
    MatchResultInfo doMatch(MatchInfo matchInfo, List<GroupReportData> groupReportDataList) {
        List<GroupReportData> result = new ArrayList<>(groupReportDataList.size());
        for (GroupReportData groupReportData : groupReportDataList) {
            result.add(doMatch(matchInfo, groupReportData));
        }
        return success(result);
    }

    protected abstract GroupReportData doMatch(MatchInfo matchInfo, GroupReportData groupReportData);

    /**
     * Called by DimMatch when a match value finds no data: the result group gets a match exception
     * for the value's dimension.
     */
    protected void processIfNotMatch(DimMatch dimMatch, MatchValue matchValue) {
        dimMatch.getResult().setMatchException(new MatchException(dimMatch.getMatchInfo(), matchValue.getDimension()));
    }
}
