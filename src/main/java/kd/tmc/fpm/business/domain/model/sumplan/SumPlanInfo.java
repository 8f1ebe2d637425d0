/*
 * What summing a summary plan works on: the header, the summary report, the summary org, the
 * system, the currency rates, the last approved-amount record, inner-cancel records, related rows
 * and an index over the report's rows. Built with builder(); rebuildIndex re-indexes the report's
 * rows after they change.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;

/**
 * 汇总信息
 */
public class SumPlanInfo implements Serializable {

    private SumPlanHeader sumPlanHeader;

    /**
     * The summary report. rebuildIndex reads its rows, so it must be set before build() or
     * rebuildIndex is called, or getReportDataList throws on a null report.
     */
    private Report report;

    private DimMember sumOrgMember;

    /**
     * System handed to the index builder together with the rows.
     */
    private FundPlanSystem system;

    /**
     * Rates as a map of maps keyed by Long ids. Only the builder sets it, and it is held as given.
     */
    private Map<Long, Map<Long, BigDecimal>> currencyRateMap;

    /**
     * Unlike the builder-set fields it has a setter, so it can be filled in after build().
     */
    private ApprovedAmountRecord approvedAmountRecord;

    private List<InnerCancelRecord> innerCancelRecordList;

    private List<ReportData> relationDataList;

    /**
     * Index over the report's rows as they stood at the last rebuildIndex. If rows are added to or
     * removed from the report, lookups stay stale until rebuildIndex runs again.
     */
    private QueryIndexInfo<Long, ReportData> queryIndexInfo;

    /**
     * The usual way to build one: the class has only the default constructor, and Builder.build()
     * also builds the index.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Indexes the report's rows again, auxiliary rows left out.
     */
    public void rebuildIndex() {
        // Replaces any earlier index, including one set through setQueryIndexInfo. Needs report
        // and system already set.
        this.queryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(report.getReportDataList(), system, rd -> !rd.isAuxiliaryInfo());
    }

    public SumPlanHeader getSumPlanHeader() {
        return sumPlanHeader;
    }

    public Report getReport() {
        return report;
    }

    public DimMember getSumOrgMember() {
        return sumOrgMember;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public Map<Long, Map<Long, BigDecimal>> getCurrencyRateMap() {
        return currencyRateMap;
    }

    public ApprovedAmountRecord getApprovedAmountRecord() {
        return approvedAmountRecord;
    }

    public void setApprovedAmountRecord(ApprovedAmountRecord approvedAmountRecord) {
        this.approvedAmountRecord = approvedAmountRecord;
    }

    public List<InnerCancelRecord> getInnerCancelRecordList() {
        return innerCancelRecordList;
    }

    public void setInnerCancelRecordList(List<InnerCancelRecord> innerCancelRecordList) {
        this.innerCancelRecordList = innerCancelRecordList;
    }

    public List<ReportData> getRelationDataList() {
        return relationDataList;
    }

    public void setRelationDataList(List<ReportData> relationDataList) {
        this.relationDataList = relationDataList;
    }

    public QueryIndexInfo<Long, ReportData> getQueryIndexInfo() {
        return queryIndexInfo;
    }

    /**
     * Lets a caller put in an index built elsewhere; the next rebuildIndex overwrites it.
     */
    public void setQueryIndexInfo(QueryIndexInfo<Long, ReportData> queryIndexInfo) {
        this.queryIndexInfo = queryIndexInfo;
    }

    /**
     * Builds a SumPlanInfo from its header, report, summary org, system and currency rates, with the
     * index over the report's rows.
     */
    public static class Builder {

        /**
         * The builder writes straight into this one instance and build() returns it. Calling
         * build() twice therefore returns the same object, indexed again.
         */
        private final SumPlanInfo info = new SumPlanInfo();

        public Builder sumPlanHeader(SumPlanHeader sumPlanHeader) {
            info.sumPlanHeader = sumPlanHeader;
            return this;
        }

        public Builder report(Report report) {
            info.report = report;
            return this;
        }

        public Builder sumOrgMember(DimMember sumOrgMember) {
            info.sumOrgMember = sumOrgMember;
            return this;
        }

        public Builder system(FundPlanSystem system) {
            info.system = system;
            return this;
        }

        public Builder currencyRateMap(Map<Long, Map<Long, BigDecimal>> currencyRateMap) {
            info.currencyRateMap = currencyRateMap;
            return this;
        }

        /**
         * Indexing is the last step, so report and system must be set before build(). Changing
         * them later through this builder alters the returned object but leaves its index stale.
         */
        public SumPlanInfo build() {
            info.rebuildIndex();
            return info;
        }
    }
}
