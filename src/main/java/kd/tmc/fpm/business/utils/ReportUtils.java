/*
 * Helpers on reports.
 */
package kd.tmc.fpm.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;

public class ReportUtils {

    /**
     * Maps each report period of the report, and every period below it, to that report period.
     * Example: report periods [Q1, Q2] with months give Jan, Feb, Mar and Q1 -> Q1 and Apr, May,
     * Jun and Q2 -> Q2.
     */
    public static Map<Long, PeriodMember> getPeriodMemberIdReportPeriodMap(Report report) {
        List<PeriodMember> periodMemberList = report.getPeriodMemberList();
        Map<Long, PeriodMember> result = new HashMap<>(16);
        if (periodMemberList == null) {
            return result;
        }
        for (PeriodMember periodMember : periodMemberList) {
            result.putIfAbsent(periodMember.getId(), periodMember);
            for (DimMember child : periodMember.getAllChildMember()) {
                result.putIfAbsent(child.getId(), periodMember);
            }
        }
        return result;
    }
}
