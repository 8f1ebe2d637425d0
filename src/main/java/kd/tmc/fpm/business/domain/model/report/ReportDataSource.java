/*
 * What a report-like object offers to the index tree, the formulas and the check rules: its
 * template, its period settings and members, its rows and its dimension index tree. The defaults
 * give the template's dimension scope, a row lookup by dimension values and the tree overloads.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

import org.apache.commons.lang3.tuple.Pair;

public interface ReportDataSource extends Serializable {

    ReportTemplate getTemplate();

    List<ReportData> getReportDataList();

    ReportPeriodType getReportPeriodType();

    List<PeriodMember> getPeriodMemberList();

    /**
     * The report orgs of the source; a source that keeps none has none.
     */
    default List<OrgMember> getCompanyMemberList() {
        return Collections.emptyList();
    }

    /**
     * The period members the report currently covers (the report periods, or their detail
     * periods when the report has them).
     */
    List<PeriodMember> getCurrentAllPeriodMembers();

    DimensionIndexTree getIndexTree(FundPlanSystem system, boolean buildSummaryReference, List<MemberInfo> filterPageMember);

    default DimensionIndexTree getIndexTree(FundPlanSystem system) {
        return getIndexTree(system, false);
    }

    default DimensionIndexTree getIndexTree(FundPlanSystem system, boolean buildSummaryReference) {
        return getIndexTree(system, buildSummaryReference, null);
    }

    /**
     * A tree with summary references; the summary dimension id is not needed to build it.
     */
    default DimensionIndexTree getIndexTree(FundPlanSystem system, Long summaryDimId) {
        return getIndexTree(system, true);
    }

    /**
     * Template dimension ids (detail dimensions left out) and, for each, the member ids in scope:
     * the template scope, except the period dimension, which takes the current period members.
     */
    default Pair<List<Long>, List<List<Long>>> getTplDimAndValInfo(FundPlanSystem system) {
        List<TemplateDim> templateDimList = getTemplate().getAllTemplateDim().stream()
                .filter(item -> item.getDimType() != DimensionType.DETAILDIM).collect(Collectors.toList());
        List<Long> dimIdList = new ArrayList<>(templateDimList.size());
        List<List<Long>> dimValList = new ArrayList<>(templateDimList.size());
        for (TemplateDim templateDim : templateDimList) {
            dimIdList.add(templateDim.getDimensionId());
            if (templateDim.getDimType() == DimensionType.PERIOD) {
                dimValList.add(getCurrentAllPeriodMembers().stream().map(DimMember::getId).collect(Collectors.toList()));
            } else {
                dimValList.add(new ArrayList<>(templateDim.getMemberScope()));
            }
        }
        return Pair.of(dimIdList, dimValList);
    }

    /**
     * Rows of the report whose value for each given dimension equals the value at the same position.
     */
    default List<ReportData> getReportDataByDimInfo(List<Long> dimIdList, List<?> dimValList) {
        return getReportDataByDimInfo(dimIdList, dimValList, getReportDataList());
    }

    /**
     * Rows of the given list whose value for each given dimension equals the value at the same
     * position.
     */
    default List<ReportData> getReportDataByDimInfo(List<Long> dimIdList, List<?> dimValList, List<ReportData> reportDataList) {
        return reportDataList.stream().filter(rd -> {
            for (int i = 0; i < dimIdList.size(); i++) {
                if (!Objects.equals(rd.getDimValByDimensionId(dimIdList.get(i)), dimValList.get(i))) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
    }
}
