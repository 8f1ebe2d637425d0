/*
 * Context passed along the inspection chain: the plan system, the report data matched by the
 * execution records with the amounts those records add up to (by report data id), and what the
 * steps found: the overall result and the raw error of each differing row.
 */
package kd.tmc.fpm.business.mvc.service.inspection.compare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public class InspectChainContext {

    private FundPlanSystem system;

    private List<ReportData> matchedReportDataList = new ArrayList<>();

    private Map<Long, ControlAmountCache.AmountInfo> amountInfoMap = new HashMap<>();

    private InspectionExecResult execResult;

    private final List<RawErrorInfo> rawErrorInfoList = new ArrayList<>();

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public List<ReportData> getMatchedReportDataList() {
        return matchedReportDataList;
    }

    public void setMatchedReportDataList(List<ReportData> matchedReportDataList) {
        this.matchedReportDataList = matchedReportDataList;
    }

    public Map<Long, ControlAmountCache.AmountInfo> getAmountInfoMap() {
        return amountInfoMap;
    }

    public void setAmountInfoMap(Map<Long, ControlAmountCache.AmountInfo> amountInfoMap) {
        this.amountInfoMap = amountInfoMap;
    }

    public InspectionExecResult getExecResult() {
        return execResult;
    }

    public void setExecResult(InspectionExecResult execResult) {
        this.execResult = execResult;
    }

    public List<RawErrorInfo> getRawErrorInfoList() {
        return rawErrorInfoList;
    }

    /**
     * One difference found on a report data row, with its message.
     */
    public static class RawErrorInfo {

        private final ReportData reportData;

        private final String errorInfo;

        public RawErrorInfo(ReportData reportData, String errorInfo) {
            this.reportData = reportData;
            this.errorInfo = errorInfo;
        }

        public ReportData getReportData() {
            return reportData;
        }

        public String getErrorInfo() {
            return errorInfo;
        }
    }
}
