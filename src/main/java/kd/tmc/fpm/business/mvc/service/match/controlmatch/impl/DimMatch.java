/*
 * Matches dimensions of a match info, one value at a time, against one report data group. The
 * result starts as a copy of the group; each value whose member finds rows (through the group's
 * index, with the value put into the group's dimension key) narrows the result to those rows and
 * is marked matched; a value that finds none is left to the owning step's processIfNotMatch.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchValue;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class DimMatch {

    private final AbstractSingleGroupControlMatch controlMatch;

    private final MatchInfo matchInfo;

    private final GroupReportData groupReportData;

    private final GroupReportData result;

    public DimMatch(AbstractSingleGroupControlMatch controlMatch, MatchInfo matchInfo, GroupReportData groupReportData) {
        this.controlMatch = controlMatch;
        this.matchInfo = matchInfo;
        this.groupReportData = groupReportData;
        this.result = groupReportData.copy();
    }

    public void matchDim(MatchValue matchValue) {
        Object value = matchValue.getMatchValue();
        if (value != null) {
            DimensionInfoBean key = result.getDimensionInfoBean().copy();
            putValue(key, matchValue.getDimension().getId(), value);
            List<ReportData> found = groupReportData.getQueryIndexInfo(matchInfo.getFundPlanSystem()).findList(key);
            if (found != null && !found.isEmpty()) {
                matchValue.setMatched(true);
                putValue(result.getDimensionInfoBean(), matchValue.getDimension().getId(), value);
                result.setReportDataList(found);
                return;
            }
        }
        controlMatch.processIfNotMatch(this, matchValue);
    }

    private static void putValue(DimensionInfoBean bean, Long dimensionId, Object value) {
        if (bean.getMemberByDimensionId(dimensionId) == null && !bean.getDimensionIdList().contains(dimensionId)) {
            bean.addDimensionInfo(dimensionId, value);
        } else {
            bean.replaceValueIfContains(dimensionId, value);
        }
    }

    public MatchInfo getMatchInfo() {
        return matchInfo;
    }

    public GroupReportData getGroupReportData() {
        return groupReportData;
    }

    public GroupReportData getResult() {
        return result;
    }
}
