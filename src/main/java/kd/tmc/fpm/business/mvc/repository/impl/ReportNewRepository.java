/*
 * Builds Report models from fpm_report rows through ReportPoNewConverter. For a batch of report ids
 * it reads the header rows, the backed-up templates the reports use and the parent templates, and
 * preloads what the converter looks up: org members, the report periods of each report with the
 * system's period members and report types, the summed-report records (sumentry)
 * and, when data is wanted, each report's main and detail entry rows with their source ids and
 * auxiliary values. Reports are returned in header-row order.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.converter.ReportPoNewConverter;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportBatchDataMapDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionMappingHelper;

/**
 * Only static access is offered; the private constructor below stops instances.
 */
public class ReportNewRepository {

    private static final String ENTITY = "fpm_report";

    /**
     * The converter reads head rows by these names and aliases, e.g. "templatebak.id" here and
     * "reportperiod" for the period id, so renaming one here breaks those reads.
     */
    private static final String HEAD_FIELDS = String.join(",", "id", "name", "billno", "bodysys.id", "exratetable.id",
            "exchangeratedate", "initflag", "billstatus", "planstatus", "summaryconfigsnp", "zeroreport",
            "reportplantype", "auditor.id", "informant.id", "parenttemplate.id", "isinneroffset", "reportorg.id",
            "reportperiod.id as reportperiod", "referenceperiod.id", "declarestartdate", "declaredeadline",
            "attachinfo.id", "changestatus", "templatebak.id");

    /**
     * Querying fpm_report with maindimentry fields gives one row per main entry row of the report.
     */
    private static final String MAIN_ENTRY_FIELDS = String.join(",", "id", "maindimentry.id", "maindimentry.amountunit",
            "maindimentry.planreferenceamt", "maindimentry.reportplanamt", "maindimentry.orgplanamt",
            "maindimentry.planamt", "maindimentry.offsetamt", "maindimentry.realamt", "maindimentry.lockamt",
            "maindimentry.entryreportperiod", "maindimentry.maintable", "maindimentry.system",
            "maindimentry.effectflag", "maindimentry.smartgelflag", "maindimentry.precalcrealamt",
            "maindimentry.version", "maindimentry.origindatarow", "maindimentry.origindatacol",
            "maindimentry.orgmem", "maindimentry.currencymem", "maindimentry.periodmem", "maindimentry.subjectmem",
            "maindimentry.companymem", "maindimentry.settletypemem", "maindimentry.extmem1", "maindimentry.extmem2",
            "maindimentry.extmem3");

    private ReportNewRepository() {
    }

    public static List<Report> loadReport(Set<Long> reportIds) {
        return load(reportIds, ReportNeedPropDTO.buildAll(), true);
    }

    /**
     * Same call as loadReport: full data with every property.
     */
    public static List<Report> loadReportWithAllDimension(Set<Long> reportIds) {
        return load(reportIds, ReportNeedPropDTO.buildAll(), true);
    }

    /**
     * Takes the simple converter path, so no main or detail entry rows are read.
     */
    public static List<Report> loadSimpleReport(Collection<Long> reportIds, ReportNeedPropDTO needPropDTO) {
        return load(reportIds, needPropDTO, false);
    }

    private static List<Report> load(Collection<Long> reportIds, ReportNeedPropDTO needPropDTO, boolean withData) {
        // Null or empty ids return an empty list without querying.
        if (reportIds == null || reportIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<Row> headRows = new ArrayList<>();
        // The DataSet is closed by try-with-resources, so every head row is gathered into a list
        // first.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ReportNewRepository.class.getName(), ENTITY, HEAD_FIELDS,
                new QFilter("id", "in", reportIds).toArray(), null)) {
            while (dataSet.hasNext()) {
                headRows.add(dataSet.next());
            }
        }
        // Ids that match no report give an empty list before any template or batch data is loaded.
        if (headRows.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Reports without a backed-up template are left out of the set, and a template shared by
        // many reports is loaded once.
        Set<Long> templateBakIds = headRows.stream().map(row -> row.getLong("templatebak.id")).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Long, ReportTemplate> templateMap = new TemplateRepository().loadTemplateBak(new ArrayList<>(templateBakIds)).stream()
                .collect(Collectors.toMap(ReportTemplate::getId, t -> t, (a, b) -> a));

        ReportBatchDataMapDTO batchDataMap = buildBatchDataMap(headRows, templateMap, withData);
        List<Report> reports = new ArrayList<>(headRows.size());
        for (Row headRow : headRows) {
            // A report whose template was not loaded gets null as its template.
            ReportTemplate template = templateMap.get(headRow.getLong("templatebak.id"));
            reports.add(withData ? ReportPoNewConverter.convertToReport(headRow, template, needPropDTO, batchDataMap)
                    : ReportPoNewConverter.convertToSimpleReport(headRow, template, needPropDTO, batchDataMap));
        }
        return reports;
    }

    private static ReportBatchDataMapDTO buildBatchDataMap(List<Row> headRows, Map<Long, ReportTemplate> templateMap, boolean withData) {
        ReportBatchDataMapDTO batchDataMap = new ReportBatchDataMapDTO();
        List<Long> reportIds = headRows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());

        // Null and 0 both mean no parent template and are skipped. Only id and amountunit of each
        // parent template are loaded.
        Set<Long> parentTemplateIds = headRows.stream().map(row -> row.getLong("parenttemplate.id"))
                .filter(id -> id != null && id != 0L).collect(Collectors.toSet());
        Map<Long, DynamicObject> parentTemplates = new HashMap<>(parentTemplateIds.size());
        if (!parentTemplateIds.isEmpty()) {
            for (DynamicObject template : BusinessDataServiceHelper.load("fpm_template", "id,amountunit",
                    new QFilter("id", "in", parentTemplateIds).toArray())) {
                parentTemplates.put(template.getLong("id"), template);
            }
        }
        batchDataMap.setTemplateMap(parentTemplates);

        IDimensionRepository dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(4);
        // Each system is loaded once however many reports share it: 10 reports over 2 systems make
        // 2 loadSystem calls.
        for (Row row : headRows) {
            Long systemId = row.getLong("bodysys.id");
            if (systemId != null && !systemMap.containsKey(systemId)) {
                systemMap.put(systemId, dimensionRepository.loadSystem(systemId));
            }
        }
        // the report org from the system's org tree (with its parent links); a summary template whose org scope is
        // the direct sub level reports on the org and its direct children
        Map<Long, List<OrgMember>> orgMap = new HashMap<>(headRows.size());
        for (Row row : headRows) {
            FundPlanSystem system = systemMap.get(row.getLong("bodysys.id"));
            // A report whose system or org member cannot be found gets no entry in the org map.
            DimMember org = system == null ? null : system.getMainDimensionByDimType(DimensionType.ORG).getDimMemberById(row.getLong("reportorg.id"));
            if (org != null) {
                ReportTemplate template = templateMap.get(row.getLong("templatebak.id"));
                // The list is mutable because the org's children may be appended to it.
                List<OrgMember> orgs = new ArrayList<>(Collections.singletonList((OrgMember) org));
                if (template != null && template.getTemplateUse() == TemplateUseType.SUMMARY && template.getAllTemplateDim().stream()
                        .anyMatch(dim -> dim.getDimType() == DimensionType.ORG && dim.getScopeType() == TemplateDimMemScopeType.DIRECT_SUB_LEVEL)) {
                    org.getChildren().forEach(child -> orgs.add((OrgMember) child));
                }
                // The map is keyed by org id, so when two reports share an org, the list built for
                // the later head row replaces the earlier one.
                orgMap.put(org.getId(), orgs);
            }
        }
        batchDataMap.setOrgDimMemberMap(orgMap);

        Map<Long, List<DimMember>> systemPeriodMemberMap = new HashMap<>(systemMap.size());
        Map<Long, ReportPeriodType> reportPeriodTypeMap = new HashMap<>(16);
        for (FundPlanSystem system : systemMap.values()) {
            List<DimMember> periodMembers = system.getMainDimensionByDimType(DimensionType.PERIOD).getMemberList();
            systemPeriodMemberMap.put(system.getId(), periodMembers);
            // Period types are collected over getAllDimMemberList, keyed by period member id.
            // Members whose period type id matches no type of the system are left out.
            for (DimMember member : system.getMainDimensionByDimType(DimensionType.PERIOD).getAllDimMemberList()) {
                ReportPeriodType periodType = system.getPeriodTypeByPeriodTypeId(((PeriodMember) member).getPeriodTypeId());
                if (periodType != null) {
                    reportPeriodTypeMap.put(member.getId(), periodType);
                }
            }
        }
        batchDataMap.setSystemPeriodMemberMap(systemPeriodMemberMap);
        batchDataMap.setReportPeriodTypeMap(reportPeriodTypeMap);

        Map<Long, Set<Long>> periodListMap = new HashMap<>(reportIds.size());
        // The period field holds many values, so the query returns one row per selected period.
        // Each value may be a row or a bare id, and both are reduced to a Long.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,periodmember.fbasedataid as periodid",
                new QFilter("id", "in", reportIds).toArray())) {
            Object periodId = row.get("periodid");
            // The set is created before the null check, so a report whose period value is null
            // still gets an empty set rather than no entry.
            Set<Long> periods = periodListMap.computeIfAbsent(row.getLong("id"), k -> new HashSet<>());
            if (periodId instanceof DynamicObject) {
                periods.add(((DynamicObject) periodId).getLong("id"));
            } else if (periodId != null) {
                periods.add(Long.valueOf(periodId.toString()));
            }
        }
        batchDataMap.setPeriodListMap(periodListMap);
        batchDataMap.setSumRecordMap(loadSumRecords(reportIds));

        if (withData) {
            Map<Long, ReportBatchDataMapDTO.ReportDataMap> reportDataMapMap = new HashMap<>(reportIds.size());
            for (Row headRow : headRows) {
                Long reportId = headRow.getLong("id");
                reportDataMapMap.put(reportId, buildReportDataMap(reportId, systemMap.get(headRow.getLong("bodysys.id"))));
            }
            batchDataMap.setReportDataMapMap(reportDataMapMap);
        }
        return batchDataMap;
    }

    private static Map<Long, List<SumPlanReport.SunReportSumRecord>> loadSumRecords(List<Long> reportIds) {
        Map<Long, List<SumPlanReport.SunReportSumRecord>> sumRecordMap = new HashMap<>(reportIds.size());
        for (DynamicObject row : QueryServiceHelper.query(ENTITY,
                "id,sumentry.id as recordid,sumentry.sumorgreportid as subreportid,sumentry.sumstatus as sumstatus",
                new QFilter("id", "in", reportIds).toArray())) {
            // Rows without a summed-report record (null or 0 id) are skipped, so a report with
            // none gets no entry in the map; null is checked before getLong reads the value.
            if (row.get("recordid") == null || row.getLong("recordid") == 0L) {
                continue;
            }
            SumPlanReport.SunReportSumRecord record = new SumPlanReport.SunReportSumRecord();
            record.setId(row.getLong("recordid"));
            record.setSunReportId(row.getLong("subreportid"));
            record.setSumStatus(ITypeEnum.getByNumber(row.getString("sumstatus"), SunReportSumStatus.class));
            sumRecordMap.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>()).add(record);
        }
        return sumRecordMap;
    }

    /**
     * The main and detail entry rows of one report (the detail rows in the same order as the main
     * rows they belong to), the detail dimension columns, source ids and auxiliary values by report
     * data id.
     */
    private static ReportBatchDataMapDTO.ReportDataMap buildReportDataMap(Long reportId, FundPlanSystem system) {
        ReportBatchDataMapDTO.ReportDataMap reportDataMap = new ReportBatchDataMapDTO.ReportDataMap();
        QFilter[] byReport = new QFilter("id", "=", reportId).toArray();
        // Without a system, a copy of the default detail mapping is used; otherwise the system's
        // own mapping is used.
        Map<String, String> detailMapping = system == null ? new LinkedHashMap<>(ReportDataQueryService.DETAILDIM_ENTRY_MAPPING_MAP)
                : DimensionMappingHelper.getReportPlanDetailMappingWithEntry(system.getId());
        // The HashSet drops field names mapped from more than one dimension, so a column is not
        // queried twice. Their order is not fixed, and the remark is put first.
        List<String> detailFieldList = new ArrayList<>(new HashSet<>(detailMapping.values()));
        detailFieldList.add(0, "detailentry.remark");
        String detailFields = String.join(",", detailFieldList);
        // Both DataSets are left open and handed to the map, main first and detail second.
        DataSet mainDataSet = QueryServiceHelper.queryDataSet(ReportNewRepository.class.getName(), ENTITY, MAIN_ENTRY_FIELDS, byReport, null);
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(ReportNewRepository.class.getName(), ENTITY, detailFields, byReport, null);
        reportDataMap.setDataSets(new DataSet[]{mainDataSet, detailDataSet});
        reportDataMap.setDetailMapping(detailMapping);
        reportDataMap.setDetailDimList(system == null ? new ArrayList<>(0) : system.getDetailDimList());
        // The exchange-rate map starts empty.
        reportDataMap.setExchangeRateMap(new HashMap<>(4));

        Map<Long, List<Long>> sourceIdMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY,
                "sourceidentry.rdi_reportdataid as rdid,sourceidentry.sourcedocid as docid", byReport)) {
            // Rows with no report data id (null or 0) are skipped. Source document ids are listed
            // per report data id in query order, and repeats are kept.
            if (row.get("rdid") != null && row.getLong("rdid") != 0L) {
                sourceIdMap.computeIfAbsent(row.getLong("rdid"), k -> new ArrayList<>()).add(row.getLong("docid"));
            }
        }
        reportDataMap.setReportDataSourceIdMap(sourceIdMap);

        Map<Long, Map<Long, String>> auxMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY,
                "auxentry.aux_reportdataid as rdid,auxentry.aux_bdtype.id as bdtype,auxentry.aux_content as content", byReport)) {
            if (row.get("rdid") != null && row.getLong("rdid") != 0L) {
                // A repeated auxiliary type for the same report data id overwrites the earlier
                // content.
                auxMap.computeIfAbsent(row.getLong("rdid"), k -> new HashMap<>()).put(row.getLong("bdtype"), row.getString("content"));
            }
        }
        reportDataMap.setReportDataAuxMap(auxMap);
        return reportDataMap;
    }
}
