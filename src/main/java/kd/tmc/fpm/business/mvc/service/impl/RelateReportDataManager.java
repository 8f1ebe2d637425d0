/*
 * Finds and recalculates the report data related to source report data. buildManager loads the
 * reports of the sources with their data; a row of such a report is related to a source when it
 * is another row whose member in every dimension is the source's member or one of its parents
 * (a summary row above it). Recalculation sets each related row's plan, original plan, lock,
 * actual and offset amounts to the sums over the source rows it covers.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * Lookups depend on buildManager having run first: it fills reportMap and system, and until then
 * no source finds a report, so no related rows are returned.
 */
public class RelateReportDataManager implements IRelateReportDataManager {

    protected List<ReportData> sourceReportDataList = new ArrayList<>();

    /**
     * Keyed by report id and kept in load order, so getRelateReports lists reports as the
     * repository returned them.
     */
    protected final Map<Long, Report> reportMap = new LinkedHashMap<>();

    /**
     * Taken from the context in buildManager; when it is null, isParent is false for every pair,
     * so covers is false for any two rows and no row is ever found related.
     */
    protected FundPlanSystem system;

    /**
     * Whether rows of rolling periods take part; callers set it, nothing here reads it yet.
     */
    private boolean calculateRollData;

    public void setCalculateRollData(boolean calculateRollData) {
        this.calculateRollData = calculateRollData;
    }

    public void buildManager(List<ReportData> sourceReportDataList, ControlContext controlContext) {
        this.sourceReportDataList = sourceReportDataList;
        this.system = controlContext.getAllFundPlanSystem().stream().findFirst().orElse(null);
        // Sources without a report id are left out of the load; if none has one, the method
        // returns before the repository is called and reportMap keeps whatever it held.
        Set<Long> reportIds = sourceReportDataList.stream().map(ReportData::getReportId)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        if (reportIds.isEmpty()) {
            return;
        }
        IReportRepository reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
        for (Report report : reportRepository.loadReport(reportIds)) {
            reportMap.put(report.getId(), report);
        }
    }

    @Override
    public List<Report> getRelateReports() {
        return new ArrayList<>(reportMap.values());
    }

    @Override
    public List<ReportData> getRelateReportDataListBySource(List<ReportData> sourceList) {
        // Rows that are sources themselves are never returned as related, even when they cover
        // another source.
        Set<Long> sourceIds = sourceList.stream().map(ReportData::getId).collect(Collectors.toSet());
        // Keyed by id, so a row covering several sources is returned once, at the place it was
        // first found.
        Map<Long, ReportData> related = new LinkedHashMap<>();
        for (ReportData source : sourceList) {
            Report report = reportMap.get(source.getReportId());
            // A source whose report was not loaded, or whose report has no data list, adds
            // nothing.
            if (report == null || report.getReportDataList() == null) {
                continue;
            }
            for (ReportData candidate : report.getReportDataList()) {
                // Example with two dimensions: for source (A1, B1) where A is a parent of A1,
                // candidate (A, B1) is related; candidate (A, B2) is not, as B2 is not a parent of
                // B1.
                if (!sourceIds.contains(candidate.getId()) && !related.containsKey(candidate.getId()) && covers(candidate, source)) {
                    related.put(candidate.getId(), candidate);
                }
            }
        }
        return new ArrayList<>(related.values());
    }

    @Override
    public List<ReportData> getRelateReportDataListBySourceCanDiff(List<ReportData> sourceList) {
        // Each related row is turned into a new ReportData object, so reCalculateRelateDataByDAG()
        // sets amounts on these objects rather than on the ones held in reportMap.
        return getRelateReportDataListBySource(sourceList).stream().map(ReportData::new).collect(Collectors.toList());
    }

    @Override
    public List<ReportData> getRelateReportDataListBySourceIfExclude(List<ReportData> sourceList, List<Long> excludeMemberIds) {
        // A source is dropped when any of its dimension values equals an excluded id; with
        // excludeMemberIds [7], a source with values [3, 7] is dropped and its related rows are
        // found only if another kept source leads to them.
        List<ReportData> kept = sourceList.stream()
                .filter(source -> source.getDimValList().stream().noneMatch(excludeMemberIds::contains))
                .collect(Collectors.toList());
        return getRelateReportDataListBySource(kept);
    }

    @Override
    public List<ReportData> reCalculateRelateDataByDAG() {
        // Sources come first, followed by the new objects for their related rows; the
        // recalculation below works on this combined list.
        List<ReportData> all = new ArrayList<>(sourceReportDataList);
        all.addAll(getRelateReportDataListBySourceCanDiff(sourceReportDataList));
        return reCalculateRelateDataByDAG(all);
    }

    @Override
    public List<ReportData> reCalculateRelateDataByDAG(List<ReportData> reportDataList) {
        // A leaf is a row of the list that covers no other row of the list; sums come only from
        // leaves, so a middle row is filled from the bottom rows directly, not from other summary
        // rows, and the list order does not matter.
        List<ReportData> leaves = reportDataList.stream()
                .filter(rd -> reportDataList.stream().noneMatch(other -> other != rd && covers(rd, other)))
                .collect(Collectors.toList());
        Set<ReportData> leafSet = new HashSet<>(leaves);
        for (ReportData reportData : reportDataList) {
            // Leaves keep their own amounts and are only read.
            if (leafSet.contains(reportData)) {
                continue;
            }
            // Example: leaves L1 with plan 10 and L2 with plan null, and a row covering both,
            // gives plan 10, since null counts as zero.
            BigDecimal plan = BigDecimal.ZERO;
            BigDecimal original = BigDecimal.ZERO;
            BigDecimal lock = BigDecimal.ZERO;
            BigDecimal act = BigDecimal.ZERO;
            BigDecimal offset = BigDecimal.ZERO;
            for (ReportData leaf : leaves) {
                if (!covers(reportData, leaf)) {
                    continue;
                }
                plan = plan.add(zeroIfNull(leaf.getPlanAmt()));
                original = original.add(zeroIfNull(leaf.getOriginalPlanAmt()));
                lock = lock.add(zeroIfNull(leaf.getLockAmt()));
                act = act.add(zeroIfNull(leaf.getActAmt()));
                offset = offset.add(zeroIfNull(leaf.getOffsetAmt()));
            }
            // All five amounts are overwritten on the row itself, and the same list object is
            // returned with these rows changed.
            reportData.setPlanAmt(plan);
            reportData.setOriginalPlanAmt(original);
            reportData.setLockAmt(lock);
            reportData.setActAmt(act);
            reportData.setOffsetAmt(offset);
        }
        return reportDataList;
    }

    /**
     * Same as reCalculateRelateDataByDAG(list); rows of the sources' reports that lie between a
     * recalculated row and its sources are not added.
     */
    public List<ReportData> reCalculateRelateDataByDAGAndCompletionIndex(List<ReportData> reportDataList) {
        return reCalculateRelateDataByDAG(reportDataList);
    }

    /**
     * True when upper is another row of the same report whose member in every dimension is the
     * lower row's member or one of its parents.
     */
    protected boolean covers(ReportData upper, ReportData lower) {
        // A row never covers itself, a row of another report, or a row with the same id.
        if (upper == lower || !Objects.equals(upper.getReportId(), lower.getReportId())
                || Objects.equals(upper.getId(), lower.getId())) {
            return false;
        }
        List<TemplateDim> dimList = lower.getDimList();
        List<Object> lowerValues = lower.getDimValList();
        List<Object> upperValues = upper.getDimValList();
        // Rows with missing dimension lists or a different number of values are never related.
        if (dimList == null || lowerValues == null || upperValues == null || upperValues.size() != lowerValues.size()) {
            return false;
        }
        // Stays false when every value is equal, so a row with the same members as the lower one
        // does not count as covering it.
        boolean differs = false;
        for (int i = 0; i < lowerValues.size(); i++) {
            Object lowerValue = lowerValues.get(i);
            Object upperValue = upperValues.get(i);
            if (Objects.equals(lowerValue, upperValue)) {
                continue;
            }
            // The dimension is read by position from the lower row's template dims. Example: at
            // position 0, upper 5 and lower 8 pass only if 5 is one of 8's parents; any other
            // differing position must pass the same way.
            if (!isParent(dimList.get(i).getDimensionId(), upperValue, lowerValue)) {
                return false;
            }
            differs = true;
        }
        return differs;
    }

    private boolean isParent(Long dimensionId, Object parentValue, Object childValue) {
        // Only Long values are compared; differing values of any other type never count as a
        // parent.
        if (system == null || !(childValue instanceof Long) || !(parentValue instanceof Long)) {
            return false;
        }
        Dimension dimension = system.getMainDimensionByDimensionId(dimensionId);
        DimMember child = dimension == null ? null : dimension.getDimMemberById((Long) childValue);
        if (child == null) {
            return false;
        }
        // Matches against every member in the child's getAllParentMember list, not only its direct
        // parent.
        return child.getAllParentMember().stream().anyMatch(parent -> Objects.equals(parent.getId(), parentValue));
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
