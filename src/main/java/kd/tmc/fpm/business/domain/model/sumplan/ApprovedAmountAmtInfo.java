/*
 * One line of an approved-amount record: the summary report row it approves (and the ids of the
 * rows merged into it), the approved amount and its lower-level details.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 核定金额信息
 */
public class ApprovedAmountAmtInfo implements Serializable {

    private Long reportDataId;

    //合并的报表数据id
    private String reportDataIdStr;

    private BigDecimal approvedAmt;

    private List<ApprovedAmountAmtDetailInfo> amtDetailInfoList;

    public Long getReportDataId() {
        return reportDataId;
    }

    public String getReportDataIdStr() {
        return reportDataIdStr;
    }

    public void setReportDataIdStr(String reportDataIdStr) {
        this.reportDataIdStr = reportDataIdStr;
    }

    public BigDecimal getApprovedAmt() {
        return approvedAmt;
    }

    public void setApprovedAmt(BigDecimal approvedAmt) {
        this.approvedAmt = approvedAmt;
    }

    public List<ApprovedAmountAmtDetailInfo> getAmtDetailInfoList() {
        return amtDetailInfoList;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public void setAmtDetailInfoList(List<ApprovedAmountAmtDetailInfo> amtDetailInfoList) {
        this.amtDetailInfoList = amtDetailInfoList;
    }
}
