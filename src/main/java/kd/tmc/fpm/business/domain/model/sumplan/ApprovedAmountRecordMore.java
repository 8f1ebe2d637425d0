/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.EvalReportData;
import kd.tmc.fpm.business.domain.model.report.Report;

public class ApprovedAmountRecordMore implements Serializable {
    /*GEN*/
    private List<Long> allSubOrgIds;
    private /*?*/Map<Long, List<Long>> currencyListMap;
    private boolean enable;
    private /*?*/FundPlanSystem fundPlanSystem;
    private ApprovedAmountRecord record;
    private List<EvalReportData> reportDataList;
    private SumPlanParamConfig sumPlanParamConfig;
    private Report sumPlanReport;

    private Map<Long, Integer> customDimSeqMap;

    private FundPlanSystem fundPlanSystem;

    private Map<Long, List<Long>> currencyListMap;

    public List<Long> getAllSubOrgIds() {
        return allSubOrgIds;
    }

    public void setAllSubOrgIds(List<Long> allSubOrgIds) {
        this.allSubOrgIds = allSubOrgIds;
    }

    public /*?*/Map<Long, List<Long>> getCurrencyListMap() {
        return currencyListMap;
    }

    public boolean isEnable() {
        return enable;
    }

    public /*?*/FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public ApprovedAmountRecord getRecord() {
        return record;
    }

    public void setRecord(ApprovedAmountRecord record) {
        this.record = record;
    }

    public void setReportDataList(List<EvalReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    public void setSumPlanParamConfig(SumPlanParamConfig sumPlanParamConfig) {
        this.sumPlanParamConfig = sumPlanParamConfig;
    }

    public void setSumPlanReport(Report sumPlanReport) {
        this.sumPlanReport = sumPlanReport;
    }
//OTHER method setCurrencyListMap(Map<Long,List<Long>>)  ||  approvedAmountRecordMore.setCurrencyListMap(currencyMap);

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setCustomDimSeqMap(Map<Long, Integer> customDimSeqMap) {
        this.customDimSeqMap = customDimSeqMap;
    }

    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    public void setCurrencyListMap(Map<Long, List<Long>> currencyListMap) {
        this.currencyListMap = currencyListMap;
    }
}
