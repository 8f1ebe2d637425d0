/*
 * An approved-amount record with what its evaluation needs around it: the system, the summary
 * config and report, the lower orgs, the currency mapping, the evaluation rows and the custom
 * dimension sequence.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.EvalReportData;
import kd.tmc.fpm.business.domain.model.report.Report;

/**
 * 核定记录及相关信息
 */
public class ApprovedAmountRecordMore implements Serializable {

    /**
     * The approved-amount record the rest of this object's fields surround.
     */
    private ApprovedAmountRecord record;

    //汇总表是否已生效
    private boolean enable;

    /**
     * Fund plan system of the record.
     */
    private FundPlanSystem fundPlanSystem;

    /**
     * Summary plan parameter configuration used with the record.
     */
    private SumPlanParamConfig sumPlanParamConfig;

    /**
     * The summary report, held as a plain Report.
     */
    private Report sumPlanReport;

    /**
     * Ids of the lower orgs under the summary org.
     */
    private List<Long> allSubOrgIds;

    //汇总币种 -> 下级币种
    private Map<Long, List<Long>> currencyListMap;

    /**
     * Evaluation rows of the report.
     */
    private List<EvalReportData> reportDataList;

    /**
     * Integer sequence number per Long key for the custom dimensions.
     */
    private Map<Long, Integer> customDimSeqMap;

    public ApprovedAmountRecord getRecord() {
        return record;
    }

    public void setRecord(ApprovedAmountRecord record) {
        this.record = record;
    }

    /**
     * False until setEnable(true) is called, since a boolean field defaults to false; the other
     * fields default to null.
     */
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    public SumPlanParamConfig getSumPlanParamConfig() {
        return sumPlanParamConfig;
    }

    public void setSumPlanParamConfig(SumPlanParamConfig sumPlanParamConfig) {
        this.sumPlanParamConfig = sumPlanParamConfig;
    }

    public Report getSumPlanReport() {
        return sumPlanReport;
    }

    public void setSumPlanReport(Report sumPlanReport) {
        this.sumPlanReport = sumPlanReport;
    }

    public List<Long> getAllSubOrgIds() {
        return allSubOrgIds;
    }

    public void setAllSubOrgIds(List<Long> allSubOrgIds) {
        this.allSubOrgIds = allSubOrgIds;
    }

    public Map<Long, List<Long>> getCurrencyListMap() {
        return currencyListMap;
    }

    public void setCurrencyListMap(Map<Long, List<Long>> currencyListMap) {
        this.currencyListMap = currencyListMap;
    }

    public List<EvalReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<EvalReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    public Map<Long, Integer> getCustomDimSeqMap() {
        return customDimSeqMap;
    }

    public void setCustomDimSeqMap(Map<Long, Integer> customDimSeqMap) {
        this.customDimSeqMap = customDimSeqMap;
    }
}
