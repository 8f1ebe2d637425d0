/*
 * Describes one adjustment bill in a batch save. The report type, period and organisation codes,
 * status and reason apply to the whole bill. adjustDataList holds its individual adjustment lines.
 * A transient map rides along in memory without being part of the serialized or API form.
 */
package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.common.enums.AdjustTypeEnum;

/**
 * 调整单保存信息DTO
 **/
public class ReportAdjustBillSaveDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiParam(value = "编报类型编码", required = true)
    private String reportTypeCode;

    @ApiParam(value = "编报期间编码", required = true)
    private String reportPeriodCode;

    @ApiParam(value = "编报主体编码", required = true)
    private String reportOrgCode;

    /**
     * Status and adjustType are enums, so an incoming value must match one of their constants to
     * be bound.
     */
    @ApiParam(value = "单据状态", required = true)
    private ReportProcessStatus billStatus;

    /**
     * Bill-level reason; each line in adjustDataList may also carry its own reason, and no code
     * here decides which one wins.
     */
    @ApiParam(value = "调整原因", required = true)
    private String adjustReason;

    /**
     * The only bill-level field not marked required, so it may be null.
     */
    @ApiParam(value = "调整类型")
    private AdjustTypeEnum adjustType;

    @ApiParam(value = "调整数据", required = true)
    private List<ReportAdjustDataSaveDTO> adjustDataList;

    private transient Map<Long, Integer> customDimSeqMap;

    public String getReportTypeCode() {
        return reportTypeCode;
    }

    public void setReportTypeCode(String reportTypeCode) {
        this.reportTypeCode = reportTypeCode;
    }

    public String getReportPeriodCode() {
        return reportPeriodCode;
    }

    public void setReportPeriodCode(String reportPeriodCode) {
        this.reportPeriodCode = reportPeriodCode;
    }

    public String getReportOrgCode() {
        return reportOrgCode;
    }

    public void setReportOrgCode(String reportOrgCode) {
        this.reportOrgCode = reportOrgCode;
    }

    public ReportProcessStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(ReportProcessStatus billStatus) {
        this.billStatus = billStatus;
    }

    public String getAdjustReason() {
        return adjustReason;
    }

    public void setAdjustReason(String adjustReason) {
        this.adjustReason = adjustReason;
    }

    public AdjustTypeEnum getAdjustType() {
        return adjustType;
    }

    public void setAdjustType(AdjustTypeEnum adjustType) {
        this.adjustType = adjustType;
    }

    public List<ReportAdjustDataSaveDTO> getAdjustDataList() {
        return adjustDataList;
    }

    public void setAdjustDataList(List<ReportAdjustDataSaveDTO> adjustDataList) {
        this.adjustDataList = adjustDataList;
    }

    public Map<Long, Integer> getCustomDimSeqMap() {
        return customDimSeqMap;
    }

    public void setCustomDimSeqMap(Map<Long, Integer> customDimSeqMap) {
        this.customDimSeqMap = customDimSeqMap;
    }
}
