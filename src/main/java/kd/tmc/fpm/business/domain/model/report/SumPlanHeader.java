/*
 * Options of a summary plan load: the data status (before or after inner offset), whether approved
 * amounts are shown, and the metric members to load.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

/**
 * 汇总表表头
 */
public class SumPlanHeader implements Serializable {

    private int dataStatus;

    private boolean showApprovedAmt;

    private List<Long> metricMemberIds;

    //内部抵消前
    public static final int DATA_STATUS_INNER_CANCEL_BEFORE = 1;

    //内部抵消后
    public static final int DATA_STATUS_INNER_CANCEL_AFTER = 2;

    public int getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(int dataStatus) {
        this.dataStatus = dataStatus;
    }

    public boolean isShowApprovedAmt() {
        return showApprovedAmt;
    }

    public void setShowApprovedAmt(boolean showApprovedAmt) {
        this.showApprovedAmt = showApprovedAmt;
    }

    public List<Long> getMetricMemberIds() {
        return metricMemberIds;
    }
}
