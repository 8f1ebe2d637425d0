/*
 * Domain operations on reports. generateReport turns report generation requests (org, period,
 * backed-up templates) into new reports through ReportCreator. genEmptyReportData adds a cell for
 * every member combination of a fixed template the report has no data for. calculateReport
 * rebuilds the report's index tree and recalculates every formula (summary and formula subjects)
 * cell from the cells it depends on. reBuildReportData puts the rows held by the tree back into the
 * report's data list. sumToParent writes, per metric, the totals of a child report's rows into the
 * cells of its parent report they fall into (a parent holding no rows takes its stored ones first).
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.formula.ReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportGenerateInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.report.generate.creator.ReportCreator;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGeneratePeriod;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class ReportService implements IReportService {

    /**
     * Each request names the org, the period member, the dates and the backed-up templates (main
     * template first, then its sub templates); every template gives one report.
     */
    @Override
    public FpmOperateResult<List<Report>> generateReport(FundPlanSystem system, List<ReportGenerateInfo> reportGenerateInfoList) {
        // One creator per report period id, reused by every request with that id.
        Map<Long, ReportCreator> creatorMap = new HashMap<>(2);
        // Each parent template is loaded once and shared by all requests that name it; the first
        // template the repository returns for that id is used.
        Map<Long, ReportTemplate> mainTemplateMap = new HashMap<>(8);
        // Period and org members by id, so each request finds its members without a scan; on
        // duplicate ids the first member is kept.
        Map<Long, DimMember> periodMap = system.getMainDimensionByDimType(DimensionType.PERIOD).getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        Map<Long, DimMember> orgMap = system.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        List<Report> reports = new ArrayList<>(reportGenerateInfoList.size());
        for (ReportGenerateInfo info : reportGenerateInfoList) {
            ReportCreator creator = creatorMap.computeIfAbsent(info.getReportPeriodId(), id -> new ReportCreator(system, id));
            ReportTemplate mainTemplate = mainTemplateMap.computeIfAbsent(info.getParentTemplateId(),
                    id -> new TemplateRepository().loadTemplate(Collections.singletonList(id)).get(0));
            ReportGeneratePeriod period = new ReportGeneratePeriod((PeriodMember) periodMap.get(info.getPeriodMemberId()));
            period.setStartDate(info.getStartDate());
            period.setEndDate(info.getCloseDate());
            period.setRateDate(info.getExchangeRateDate());
            period.setRateTableId(info.getExchangeRateTableId());
            // The creator takes its own request type (same simple name as the imported model
            // class, hence the full name), built from the period and the org with its main
            // template.
            kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateInfo creatorInfo =
                    new kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateInfo(period,
                            new kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateInfo.ReportOrgTemplateInfo(
                                    (OrgMember) orgMap.get(info.getReportOrgId()), mainTemplate));
            // A request with an empty template list adds no report; reports keep the order of the
            // requests and their templates.
            for (ReportTemplate backupTemplate : info.getTemplateList()) {
                reports.add(creator.createReport(creatorInfo, backupTemplate));
            }
        }
        return FpmOperateResult.success(reports);
    }

    @Override
    public void genEmptyReportData(Report report, FundPlanSystem system) {
        genEmptyReportData(report, system, true);
    }

    @Override
    public void genEmptyReportData(Report report, FundPlanSystem system, boolean onlyShow) {
        ReportTemplate template = report.getTemplate();
        // Detail templates have no fixed member grid, so they get no empty cells.
        if (template.getTemplateType().isDetail()) {
            return;
        }
        // Keys of the cells the report already has; a combination found here is skipped. Each
        // added cell's key goes in too (see below), so a combination listed twice adds only one
        // cell.
        Set<DimensionInfoBean> existing = report.getReportDataList().stream()
                .map(reportData -> DimensionInfoHelper.getDimensionInfoBean(reportData, template))
                .collect(Collectors.toSet());
        List<DimensionInfoBean> combinations = DimensionInfoHelper.getDimensionInfoBeanListFromTemplate(system, template,
                DimensionInfoHelper.getDimensionMemberStrategyList(report));
        // Template dimensions by dimension id, first kept on duplicates; a combination's dimension
        // id missing from the template maps to null, which the period scan below allows for.
        Map<Long, TemplateDim> templateDimMap = template.getAllTemplateDim().stream()
                .collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity(), (a, b) -> a));
        DimensionType periodType = DimensionType.PERIOD;
        for (DimensionInfoBean combination : combinations) {
            if (existing.contains(combination)) {
                continue;
            }
            ReportData reportData = new ReportData();
            // Every new cell gets its own global id, so the id-based de-duplication in
            // reBuildReportData keeps each of them.
            reportData.setId(DB.genGlobalLongId());
            reportData.setReportId(report.getId());
            reportData.setSystemId(report.getSystemId());
            List<TemplateDim> dimList = combination.getDimensionIdList().stream().map(templateDimMap::get).collect(Collectors.toList());
            reportData.setDimList(dimList);
            reportData.setDimValList(new ArrayList<>(combination.getMemberIdList()));
            // The report must have at least one period member: its first period is the default
            // when the combination has no period dimension.
            Long periodId = report.getPeriodMemberList().get(0).getId();
            // The member of the period dimension replaces the default; e.g. dimensions [org,
            // period, subject] with members [A, P, S] give period id P. If several period
            // dimensions occur, the last one wins.
            for (int i = 0; i < dimList.size(); i++) {
                if (dimList.get(i) != null && dimList.get(i).getDimType() == periodType) {
                    periodId = (Long) combination.getMemberIdList().get(i);
                }
            }
            reportData.setReportPeriodId(periodId);
            reportData.setAmountUnit(template.getAmountUnit());
            reportData.setMainTable(template.isMainTable());
            reportData.setPlanAmt(BigDecimal.ZERO);
            reportData.setLockAmt(BigDecimal.ZERO);
            reportData.setActAmt(BigDecimal.ZERO);
            reportData.setOriginalPlanAmt(BigDecimal.ZERO);
            reportData.setReportPlanAmt(BigDecimal.ZERO);
            reportData.setPlanReferenceAmt(BigDecimal.ZERO);
            reportData.setSourceIdList(new ArrayList<>(0));
            // Display-only cells are not in effect and not dirty; with onlyShow false they are in
            // effect and marked dirty so they are saved.
            reportData.setEffectFlag(!onlyShow);
            if (!onlyShow) {
                reportData.setDirty(Boolean.TRUE);
            }
            report.getReportDataList().add(reportData);
            existing.add(combination);
        }
        // The tree was built from the old list, so it is dropped to take in the added cells.
        report.clearIndexTree();
    }

    @Override
    public void calculateReport(Report report, FundPlanSystem system) {
        // The tree is rebuilt first so it holds the current data list, including cells added since
        // it was last built.
        DimensionIndexTree indexTree = report.rebuildTree(system);
        ReportTreeNodeFormulaManager formulaManager = report.getFormulaManager(system, true);
        // A report with no formula manager has nothing to calculate and is left as it is.
        if (formulaManager == null) {
            return;
        }
        // The manager recomputes formula cells from the tree's leaves; the new values stay on the
        // tree until reBuildReportData copies them back to the list.
        formulaManager.updateData(indexTree.getLeafList());
    }

    @Override
    public void reBuildReportData(Report report, FundPlanSystem system) {
        reBuildReportData(report, system, false);
    }

    /**
     * The data list becomes the rows held by the tree's leaves followed by the report's rows that
     * are not on the tree (auxiliary rows, rows of dimensions outside the template), each once.
     */
    @Override
    public void reBuildReportData(Report report, FundPlanSystem system, boolean clearTree) {
        // The report's tree (built on demand when it was cleared) holds the rows after a
        // calculation.
        DimensionIndexTree indexTree = report.getIndexTree(system);
        // Insertion order is kept: tree rows come before the report's own rows, so on the id clash
        // below the tree's object wins.
        Set<ReportData> rows = new LinkedHashSet<>();
        for (TreeNode leaf : indexTree.getLeafList()) {
            if (leaf.getDataList() == null) {
                continue;
            }
            // A leaf's data list may hold other objects; only report rows are taken.
            leaf.getDataList().stream().filter(ReportData.class::isInstance).map(ReportData.class::cast).forEach(rows::add);
        }
        rows.addAll(report.getReportDataList());
        Map<Object, ReportData> byId = new LinkedHashMap<>();
        for (ReportData row : rows) {
            // Keyed by id, first one kept: a list row with id 7 after a tree row with id 7 is
            // dropped. Rows without id are keyed by themselves, so each of them is kept.
            byId.putIfAbsent(row.getId() == null ? row : row.getId(), row);
        }
        report.setReportDataList(new ArrayList<>(byId.values()));
        if (clearTree) {
            report.clearIndexTree();
        }
    }

    @Override
    public void sumToParent(Report parentReport, Report report, FundPlanSystem system) {
        // All base metrics of the system are summed.
        sumToParent(parentReport, report, system, MetricValueUtils.listAllBaseMetricMember(system));
    }

    @Override
    public void sumToParent(Report parentReport, Report report, FundPlanSystem system, List<MetricMember> metricMembers) {
        // a parent loaded with its header only (as a sub report's save loads it) takes its stored rows
        if (parentReport.getReportDataList().isEmpty()) {
            // The whole stored row list replaces the empty one.
            parentReport.setReportDataList(new ReportRepository().loadReport(parentReport.getId()).getReportDataList());
        }
        ReportTemplate parentTemplate = parentReport.getTemplate();
        // Parent cells by their member key under the parent template; on duplicate keys the first
        // row is the target.
        Map<DimensionInfoBean, ReportData> parentCells = new HashMap<>();
        for (ReportData parentRow : parentReport.getReportDataList()) {
            parentCells.putIfAbsent(DimensionInfoHelper.getDimensionInfoBean(parentRow, parentTemplate), parentRow);
        }
        // Linked map, so parent cells are updated in the order their first child row is met.
        Map<ReportData, List<ReportData>> childRowsByParentCell = new LinkedHashMap<>();
        for (ReportData childRow : report.getReportDataList()) {
            DimensionInfoBean key = parentKey(childRow, parentTemplate);
            ReportData parentRow = parentCells.get(key);
            // Child rows whose key matches no parent cell add nothing anywhere.
            if (parentRow == null) {
                continue;
            }
            childRowsByParentCell.computeIfAbsent(parentRow, k -> new ArrayList<>()).add(childRow);
        }
        // Metrics without a template metric type are not summed.
        List<TemplateMetricType> metricTypes = metricMembers.stream().map(MetricMember::getTemplateMetricType)
                .filter(Objects::nonNull).collect(Collectors.toList());
        // Each matched parent cell is overwritten with the sum, not added to: child plan amounts
        // 100, 50 and null set the parent plan amount to 150 whatever it held. Parent cells no
        // child row falls into keep their values and are not marked dirty.
        childRowsByParentCell.forEach((parentRow, childRows) -> {
            for (TemplateMetricType metricType : metricTypes) {
                sumMetric(metricType, parentRow, childRows);
            }
            parentRow.setDirty(Boolean.TRUE);
        });
        // The parent's values changed, so its tree is dropped and rebuilt on next use.
        parentReport.clearIndexTree();
    }

    /**
     * The child row's members of the parent template's dimensions, in the parent template's order.
     */
    private static DimensionInfoBean parentKey(ReportData childRow, ReportTemplate parentTemplate) {
        DimensionInfoBean key = new DimensionInfoBean();
        for (TemplateDim templateDim : parentTemplate.getAllTemplateDim()) {
            // Detail and hidden dimensions are left out of the key, so child rows that differ only
            // in them fall into the same parent cell and are summed together.
            if (templateDim.isDetailDim() || !templateDim.isVisible()) {
                continue;
            }
            Object value = childRow.getDimValByDimensionId(templateDim.getDimensionId());
            // A dimension the child row has no member for is left out of the key.
            if (value != null) {
                key.addDimensionInfo(templateDim.getDimensionId(), value);
            }
        }
        return key;
    }

    private static void sumMetric(TemplateMetricType metricType, ReportData parentRow, List<ReportData> childRows) {
        // Metric types other than these six leave the parent cell's amounts unchanged.
        switch (metricType) {
            case PLANAMT:
                set(parentRow, childRows, ReportData::getPlanAmt, ReportData::setPlanAmt);
                break;
            case LOCKAMT:
                set(parentRow, childRows, ReportData::getLockAmt, ReportData::setLockAmt);
                break;
            case ACTMAT:
                set(parentRow, childRows, ReportData::getActAmt, ReportData::setActAmt);
                break;
            case PLANREFERENCEAMT:
                set(parentRow, childRows, ReportData::getPlanReferenceAmt, ReportData::setPlanReferenceAmt);
                break;
            case REPORTPLANAMT:
                set(parentRow, childRows, ReportData::getReportPlanAmt, ReportData::setReportPlanAmt);
                break;
            case ORIGINALPLANAMT:
                set(parentRow, childRows, ReportData::getOriginalPlanAmt, ReportData::setOriginalPlanAmt);
                break;
            default:
                break;
        }
    }

    private static void set(ReportData parentRow, List<ReportData> childRows,
                            Function<ReportData, BigDecimal> getter, BiConsumer<ReportData, BigDecimal> setter) {
        // Null amounts are skipped; with no child rows or only nulls the parent amount becomes
        // zero.
        setter.accept(parentRow, childRows.stream().map(getter).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
    }
}
