/*
 * Counts of summary plan records, as the repository reports them.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

/**
 * 汇总记录统计
 */
public class SumPlanRecordCount implements Serializable {

    /**
     * All four counts are Integer, so each is null until set rather than zero. Unboxing an unset
     * count into an int throws.
     */
    private Integer subPlanNum;

    private Integer subSumPlanNum;

    /**
     * Set separately from the other counts; this class checks no total across them.
     */
    private Integer reportedPlanNum;

    private Integer unReportedPlanNum;

    public Integer getSubPlanNum() {
        return subPlanNum;
    }

    public Integer getSubSumPlanNum() {
        return subSumPlanNum;
    }

    public Integer getReportedPlanNum() {
        return reportedPlanNum;
    }

    public Integer getUnReportedPlanNum() {
        return unReportedPlanNum;
    }

    public void setSubPlanNum(Integer subPlanNum) {
        this.subPlanNum = subPlanNum;
    }

    public void setSubSumPlanNum(Integer subSumPlanNum) {
        this.subSumPlanNum = subSumPlanNum;
    }

    public void setReportedPlanNum(Integer reportedPlanNum) {
        this.reportedPlanNum = reportedPlanNum;
    }

    public void setUnReportedPlanNum(Integer unReportedPlanNum) {
        this.unReportedPlanNum = unReportedPlanNum;
    }
}
