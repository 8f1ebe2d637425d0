/*
 * Carries the request for a balance query. The business object and bill codes are marked required,
 * while the plan org, system and report type codes are optional filters, and a flag asks for an
 * exact match. It is a plain value holder with no logic.
 */
package kd.tmc.fpm.business.dataproc.openapi.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 查询请求参数
 */
@ApiModel
public class BalanceQueryParam implements Serializable {

    /**
     * The required flag only appears in the API metadata; this class never checks it, so a missing
     * value arrives here as null.
     */
    @ApiParam(value = "业务对象.编码", required = true)
    private String bizObjectNo;

    @ApiParam(value = "业务单据.编码", required = true)
    private String bizBillNo;

    @ApiParam(value = "计划组织.编码")
    private String reportOrgNumber;

    @ApiParam(value = "体系.编码")
    private String bodySysNumber;

    @ApiParam(value = "编报类型.编码")
    private String reportTypeNumber;

    /**
     * A primitive boolean, so it is false whenever the request leaves it out.
     */
    @ApiParam(value = "是否精确查询")
    private boolean accurate;

    public String getBizObjectNo() {
        return bizObjectNo;
    }

    @SdkDeprecated
    public void setBizObjectNo(String bizObjectNo) {
        this.bizObjectNo = bizObjectNo;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    @SdkDeprecated
    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }

    public String getReportOrgNumber() {
        return reportOrgNumber;
    }

    public void setReportOrgNumber(String reportOrgNumber) {
        this.reportOrgNumber = reportOrgNumber;
    }

    public String getBodySysNumber() {
        return bodySysNumber;
    }

    public void setBodySysNumber(String bodySysNumber) {
        this.bodySysNumber = bodySysNumber;
    }

    public String getReportTypeNumber() {
        return reportTypeNumber;
    }
    public void setReportTypeNumber(String reportTypeNumber) {
        this.reportTypeNumber = reportTypeNumber;
    }

    public boolean isAccurate() {
        return accurate;
    }

    @SdkDeprecated
    public void setAccurate(boolean accurate) {
        this.accurate = accurate;
    }
}
