/*
 * Request body for a batch save of adjustment bills: one system code shared by every bill in the
 * list.
 */
package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 调整单保存入参
 **/
public class ReportAdjustBillBatchSaveDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both fields are annotated as required, but nothing in this class checks them.
     */
    @ApiParam(value = "体系编码", required = true)
    private String systemCode;

    @ApiParam(value = "调整单据信息", required = true)
    private List<ReportAdjustBillSaveDTO> adjustBillInfoList;

    public String getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public List<ReportAdjustBillSaveDTO> getAdjustBillInfoList() {
        return adjustBillInfoList;
    }

    public void setAdjustBillInfoList(List<ReportAdjustBillSaveDTO> adjustBillInfoList) {
        this.adjustBillInfoList = adjustBillInfoList;
    }
}
