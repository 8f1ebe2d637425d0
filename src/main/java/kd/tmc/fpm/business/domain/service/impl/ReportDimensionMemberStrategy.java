/*
 * Dimension member strategy bound to one report: the org dimension covers the report's company
 * members and the period dimension the report's periods with their detail periods (just its
 * periods when it has no report type). Other dimensions get no answer here.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;

public class ReportDimensionMemberStrategy implements IDimensionMemberStrategy {

    private final Report report;

    public ReportDimensionMemberStrategy(Report report) {
        this.report = report;
    }

    @Override
    public List<?> getMemberScope(Dimension dimension, TemplateDim templateDim) {
        if (templateDim.getDimType() == DimensionType.ORG) {
            return report.getCompanyMemberList().stream().map(DimMember::getId).collect(Collectors.toList());
        }
        if (templateDim.getDimType() == DimensionType.PERIOD) {
            if (report.getReportPeriodType() == null) {
                return report.getPeriodMemberList().stream().map(DimMember::getId).collect(Collectors.toList());
            }
            return report.getDetailPeriodMemberScope();
        }
        return null;
    }
}
