/*
 * A copy of a report row as it is saved to the main entry, with the system's custom dimension
 * sequence (dimension id to storage column number).
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.util.Map;

import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 主分录数据
 */
public class MainEntryReportData extends ReportData {

    private static final long serialVersionUID = 1L;

    private Map<Long, Integer> customDimSeqMap;

    public MainEntryReportData(ReportData reportData, Map<Long, Integer> customDimSeqMap) {
        super(reportData);
        this.customDimSeqMap = customDimSeqMap;
    }

    public Map<Long, Integer> getCustomDimSeqMap() {
        return customDimSeqMap;
    }
}
