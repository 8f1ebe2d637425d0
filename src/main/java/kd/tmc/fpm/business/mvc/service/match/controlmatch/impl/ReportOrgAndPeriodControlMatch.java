/*
 * For one match info, this looks up report data for each incoming group under the report org and
 * each requested period, and keeps every non-empty result as a new group tagged with that org and
 * period. Whenever the report org has data for a period, the same period is also looked up for
 * each summary org recorded on the match info. Those summary groups carry org id 0 and store the
 * summary org separately. If nothing is found at all, an error is returned whose localized message
 * names the system, the rule number, the org and the periods; otherwise all collected groups are
 * returned as a success.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.helper.ReportPeriodHelper;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 编报主体 + 期间匹配
 **/
public class ReportOrgAndPeriodControlMatch extends AbstractControlMatch {
    @Override
    MatchResultInfo doMatch(MatchInfo matchInfo, List<GroupReportData> groupReportDataList) {
        // 获取所有匹配期间
        Set<Long> periodMemIds = matchInfo.getPeriodMemIds();

        FundPlanSystem fundPlanSystem = matchInfo.getFundPlanSystem();
        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        // Without any period to look up, no lookup can succeed, so the failure is raised against
        // the period dimension.
        if (EmptyUtil.isEmpty(periodMemIds)) {
            return error(new MatchException(matchInfo, periodDim));
        }

        Dimension orgDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);
        List<GroupReportData> groupReportDataListResult = new ArrayList<>(16);
        for (GroupReportData groupReportData : groupReportDataList) {
            // One index per group, built from the fund plan system, serves every report org and
            // summary org lookup for that group.
            QueryIndexInfo<Long, ReportData> queryIndexInfo = groupReportData.getQueryIndexInfo(fundPlanSystem);
            Set<Long> sumReportOrgIds = new HashSet<>(matchInfo.getSumReportOrgIds());
            for (final Long periodMemId : periodMemIds) {
                // Each lookup starts from a fresh copy of the group's dimension values, so the org
                // and period added for one period never carry over to the next one, and the
                // group's own bean keeps its values.
                DimensionInfoBean copy = groupReportData.getDimensionInfoBean().copy();
                copy.addDimensionInfo(orgDim.getId(), matchInfo.getReportOrgId());
                copy.addDimensionInfo(periodDim.getId(), periodMemId);

                // If the report org has no data for this period, the period is skipped as a whole,
                // so summary orgs are only tried for periods where the report org itself has data.
                List<ReportData> reportDataList = queryIndexInfo.findList(copy);
                if (EmptyUtil.isEmpty(reportDataList)) {
                    continue;
                }
                groupReportDataListResult.add(new GroupReportData(matchInfo.getReportOrgId(), periodMemId, copy, reportDataList));
                // 再单独进行汇总组织数据匹配
                for (final Long sumReportOrgId : sumReportOrgIds) {
                    // This builds the same key as above, but with the summary org in place of the
                    // report org.
                    DimensionInfoBean sumCopy = groupReportData.getDimensionInfoBean().copy();
                    sumCopy.addDimensionInfo(orgDim.getId(), sumReportOrgId);
                    sumCopy.addDimensionInfo(periodDim.getId(), periodMemId);
                    List<ReportData> sumReportDataList = queryIndexInfo.findList(sumCopy);
                    if (EmptyUtil.isEmpty(sumReportDataList)) {
                        continue;
                    }
                    // The report org slot is set to 0L and the summary org is recorded through
                    // setSumReportOrgId, which is how these groups differ from the report org's
                    // own groups.
                    GroupReportData sumGroupReportData = new GroupReportData(0L, periodMemId, sumCopy, sumReportDataList);
                    // 标记对应的汇总组织
                    sumGroupReportData.setSumReportOrgId(sumReportOrgId);
                    groupReportDataListResult.add(sumGroupReportData);
                }
            }
        }

        // The period type of the first requested member picks the report period type, and only the
        // requested members of that type are named. For example, requested members M1 and M2 of
        // the same type yield "M1,M2".
        if (EmptyUtil.isEmpty(groupReportDataListResult)) {
            // 获取指定期间的所有期间成员
            List<PeriodMember> dimMemberList = periodDim.getAllDimMemberList().stream()
                    .filter(p -> matchInfo.getPeriodMemIds().contains(p.getId()))
                    .map(PeriodMember.class::cast)
                    .collect(Collectors.toList());
            PeriodMember periodMember = dimMemberList.get(0);
            ReportPeriodType reportType = fundPlanSystem.getReportTypeList()
                    .stream()
                    .filter(reportPeriodType -> Objects.equals(periodMember.getPeriodTypeId(), reportPeriodType.getReportPeriodId()))
                    .findFirst()
                    .get();
            // 获取指定期间中，和编报属期期间类型相同的期间名称
            String periodNames = dimMemberList.stream().
                    filter(p -> ReportPeriodHelper.periodTypeEqual(reportType, p.getPeriodType()))
                    .map(DimMember::getName)
                    .collect(Collectors.joining(","));
            // The placeholders are filled in order with the system name, the match rule number,
            // the report org member name and the joined period names.
            String msg = String.format(ResManager.loadKDString("体系“%1$s”业务取数规则“%2$s”业务单据对应编报主体“%3$s”计划期间“%4$s”无生效的资金计划，请检查计划编制情况。", "ReportOrgAndPeriodControlMatch_0", "tmc-fpm-business", new Object[0]),
                    fundPlanSystem.getName(),
                    matchInfo.getMatchRule().getNumber(),
                    orgDim.getDimMemberById(matchInfo.getReportOrgId()).getName(),
                    periodNames);
            return error(new MatchException(matchInfo, msg, MatchException.MatchErrorType.MATCH_NO_DATA));
        }

        return success(groupReportDataListResult);
    }
}
