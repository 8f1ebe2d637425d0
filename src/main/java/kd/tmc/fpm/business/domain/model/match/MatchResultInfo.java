/*
 * Outcome of one control-match step: the report data groups still matching, or the match error
 * that ended the match.
 */
package kd.tmc.fpm.business.domain.model.match;

import java.util.List;

import kd.tmc.fpm.business.mvc.exception.match.MatchException;

/**
 * 匹配结果
 */
public class MatchResultInfo {

    private List<GroupReportData> groupReportDataList;

    private MatchException matchException;

    public static MatchResultInfo success(List<GroupReportData> groupReportDataList) {
        MatchResultInfo info = new MatchResultInfo();
        info.groupReportDataList = groupReportDataList;
        return info;
    }

    public static MatchResultInfo error(MatchException matchException) {
        MatchResultInfo info = new MatchResultInfo();
        info.matchException = matchException;
        return info;
    }

    public boolean isSuccess() {
        return matchException == null;
    }

    public List<GroupReportData> getGroupReportDataList() {
        return groupReportDataList;
    }

    public MatchException getMatchException() {
        return matchException;
    }
}
