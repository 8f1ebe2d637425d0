/*
 * What a plan change record saves: the record id, its change reports and its adjustment totals.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

/**
 * 计划调整报表列表
 */
public class ListPlanChangeReport implements Serializable {

    /**
     * Id of the plan change record that the reports and totals belong to.
     */
    private Long recordId;

    /**
     * Change reports of the record, kept as the very list passed in.
     */
    private List<PlanChangeReport> reportList;

    /**
     * Adjustment totals of the record, each keyed by currency and two custom page members. Null
     * until set.
     */
    private List<AdjustAmtInfo> adjustAmtInfoList;

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public List<PlanChangeReport> getReportList() {
        return reportList;
    }

    public void setReportList(List<PlanChangeReport> reportList) {
        this.reportList = reportList;
    }

    public List<AdjustAmtInfo> getAdjustAmtInfoList() {
        return adjustAmtInfoList;
    }

    public void setAdjustAmtInfoList(List<AdjustAmtInfo> adjustAmtInfoList) {
        this.adjustAmtInfoList = adjustAmtInfoList;
    }
}
