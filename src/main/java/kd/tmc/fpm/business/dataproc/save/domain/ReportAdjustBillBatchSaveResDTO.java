/*
 * Result of a batch save: counts of requested, written and failed bills, plus the numbers of the
 * bills that were written.
 */
package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiParam;

public class ReportAdjustBillBatchSaveResDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The three counts are set separately and nothing here keeps them consistent. For 5 requested
     * bills with 3 written, a caller would set 5, 3 and 2.
     */
    @ApiParam(value =  "请求写入的调整单数量")
    private int totalSize;

    @ApiParam(value =  "成功写入的调整单数量")
    private int successSize;

    @ApiParam(value =  "失败写入的调整单数量")
    private int failSize;

    /**
     * Holds one entry per successfully written bill, so its size would match successSize, e.g. 3
     * numbers in the example above.
     */
    @ApiParam(value =  "成功写入的调整单编号集合")
    private List<String> adjustBillNoList;

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public int getSuccessSize() {
        return successSize;
    }

    public void setSuccessSize(int successSize) {
        this.successSize = successSize;
    }

    public int getFailSize() {
        return failSize;
    }

    public void setFailSize(int failSize) {
        this.failSize = failSize;
    }

    public List<String> getAdjustBillNoList() {
        return adjustBillNoList;
    }

    public void setAdjustBillNoList(List<String> adjustBillNoList) {
        this.adjustBillNoList = adjustBillNoList;
    }
}
