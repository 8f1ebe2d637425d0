/*
 * Base of the control match steps. A step narrows the report data groups of a match info and
 * either hands the remaining groups on or ends the match with an error; match runs the step.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;

public abstract class AbstractControlMatch {

    public MatchResultInfo match(MatchInfo matchInfo, List<GroupReportData> groupReportDataList) {
        return doMatch(matchInfo, groupReportDataList);
    }

    abstract MatchResultInfo doMatch(MatchInfo matchInfo, List<GroupReportData> groupReportDataList);

    protected MatchResultInfo success(List<GroupReportData> groupReportDataList) {
        return MatchResultInfo.success(groupReportDataList);
    }

    protected MatchResultInfo error(MatchException matchException) {
        return MatchResultInfo.error(matchException);
    }
}
