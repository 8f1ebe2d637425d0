/*
 * Domain operations on analysis reports. An analysis report takes its template, its periods and
 * orgs from the header (the header's choices, otherwise all members) and the header's exchange rate
 * settings. The template of a summary plan's sub-report view has the summary org's lower orgs (from
 * the summary config) as org rows, subjects, currency and company as further rows and the chosen
 * periods as columns. Recalculating that view sums every lower org's data up the org tree and then
 * the formula cells of the report.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportService;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class AnalysisReportService implements IAnalysisReportService {

    @Override
    public FpmOperateResult<Report> generateAnalysisReport(ReportTemplate template, AnalysisHeader headerInfo) {
        Long systemId = template.getSystemId() != null ? template.getSystemId() : headerInfo.getBodySystemId();
        FundPlanSystem system = FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(systemId);
        AnalysisReport report = new AnalysisReport();
        report.setId(0L);
        report.setSystemId(systemId);
        report.setTemplate(template);
        report.setName(template.getName());
        // a header that names no type (the summary sub report) gives a single analysis
        report.setAnalysisReportType(headerInfo.getAnalysisReportType() == null ? AnalysisReportType.SINGLE : headerInfo.getAnalysisReportType());
        report.setPeriodMemberList(members(system, DimensionType.PERIOD, headerInfo.getPeriodId()).stream()
                .map(PeriodMember.class::cast).collect(Collectors.toList()));
        if (!report.getPeriodMemberList().isEmpty()) {
            report.setReportPeriodType(system.getPeriodTypeByPeriodTypeId(report.getPeriodMemberList().get(0).getPeriodTypeId()));
        }
        report.setCompanyMemberList(members(system, DimensionType.ORG, headerInfo.getOrg()).stream()
                .map(OrgMember.class::cast).collect(Collectors.toList()));
        report.setExchangeRateTableId(headerInfo.getExchangeRateTableId());
        report.setExchangeRateDate(headerInfo.getExchangeRateDate());
        return FpmOperateResult.success(report);
    }

    @Override
    public FpmOperateResult<ReportTemplate> generateSumPlanSubReportTemplate(FundPlanSystem system, SumPlanParamConfig sumPlanParamConfig,
                                                                             AnalysisHeader headerInfo, IFpmPageCacheService cacheService) {
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(headerInfo.getSumReportOrg());
        sumPlanParamConfig.getConfigInfoList().stream()
                .filter(info -> Objects.equals(info.getParentId(), headerInfo.getSumReportOrg()))
                .map(SumPlanParamConfigInfo::getOrgMemberId)
                .forEach(orgIds::add);
        ReportTemplate template = new ReportTemplate();
        template.setId(0L);
        template.setSystemId(system.getId());
        template.setTemplateType(TemplateType.FIXED);
        template.setTemplateUse(TemplateUseType.ANALYSIS);
        template.setMainTable(true);
        List<TemplateDim> rowDims = new ArrayList<>();
        rowDims.add(templateDim(system, DimensionType.ORG, DimLocation.ROW, orgIds));
        rowDims.add(templateDim(system, DimensionType.SUBJECTS, DimLocation.ROW, headerInfo.getSubjects()));
        rowDims.add(templateDim(system, DimensionType.CURRENCY, DimLocation.ROW, headerInfo.getCurrency()));
        rowDims.add(templateDim(system, DimensionType.COMPANY, DimLocation.ROW, headerInfo.getCompany()));
        template.setRowDimList(rowDims.stream().filter(Objects::nonNull).collect(Collectors.toList()));
        List<TemplateDim> colDims = new ArrayList<>();
        colDims.add(templateDim(system, DimensionType.PERIOD, DimLocation.COL, headerInfo.getPeriodId()));
        template.setColDimList(colDims.stream().filter(Objects::nonNull).collect(Collectors.toList()));
        template.setPageDimList(new ArrayList<>(0));
        return FpmOperateResult.success(template);
    }

    @Override
    public FpmOperateResult<Report> calculateSumPlanSubReport(SumPlanInfo sumPlanInfo, AnalysisHeader headerInfo) {
        Report report = sumPlanInfo.getReport();
        FundPlanSystem system = sumPlanInfo.getSystem();
        AbstractAnalysisReportDataBuildService base = new AbstractAnalysisReportDataBuildService(system, (AnalysisReport) report,
                report::getReportDataList) {
        };
        new AnalysisReportDataDimensionSumService(base)
                .addSumDimension(system.getMainDimensionByDimType(DimensionType.ORG).getId())
                .getAnalysisReport();
        IReportService reportService = FpmServiceFactory.getBizService(IReportService.class);
        reportService.calculateReport(report, system);
        reportService.reBuildReportData(report, system, true);
        return FpmOperateResult.success(report);
    }

    /**
     * The members of the system's dimension of that type with the given ids; all of them when no
     * id is given.
     */
    public static List<DimMember> members(FundPlanSystem system, DimensionType dimensionType, List<Long> ids) {
        Dimension dimension = system.getMainDimensionByDimType(dimensionType);
        if (dimension == null) {
            return new ArrayList<>(0);
        }
        return dimension.getAllDimMemberList().stream()
                .filter(member -> ids == null || ids.isEmpty() || ids.contains(member.getId()))
                .collect(Collectors.toList());
    }

    /**
     * A template dimension of the system's dimension of that type, with the chosen members as its
     * scope (all members when none is chosen); null when the system has no such dimension.
     */
    public static TemplateDim templateDim(FundPlanSystem system, DimensionType dimensionType, DimLocation location, List<Long> ids) {
        Dimension dimension = system.getMainDimensionByDimType(dimensionType);
        if (dimension == null) {
            return null;
        }
        TemplateDim templateDim = new TemplateDim();
        templateDim.setDimensionId(dimension.getId());
        templateDim.setDimensionName(dimension.getName());
        templateDim.setDimType(dimensionType);
        templateDim.setLocation(location);
        templateDim.setVisible(true);
        templateDim.setMemberScope(members(system, dimensionType, ids).stream().map(DimMember::getId).collect(Collectors.toList()));
        return templateDim;
    }
}
