/*
 * Carries the filter criteria of an open API query for adjustment report data, keyed by business
 * codes rather than internal IDs. It only holds values: the system code and apply start date are
 * marked required, while the end date, the three code lists, the sub-report switch and the
 * dimension filters are optional. Nothing in this class checks any of them.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class ReportAdjustDataCodeQueryDTO implements Serializable {

	private static final long serialVersionUID = 1L;

    @ApiParam(value = "体系编码", required = true, example = "SYS-001005")
    private String systemCode;
    /**
     * Dates travel as plain strings in the yyyy-MM-dd form the examples show; this class does no
     * parsing and no check that the start comes before the end.
     */
    @ApiParam(value = "申请开始日期", required = true, example = "2024-10-21")
    private String applyDateStart;
    @ApiParam(value = "申请结束日期", example = "2024-10-21")
    private String applyDateEnd;
    @ApiParam(value = "编报类型.编码", example = "M-201")
    private List<String> reportTypeCodeList;
    @ApiParam(value = "编报期间.编码", example = "M_FY2024.Q04.M11")
    private List<String> reportPeriodCodeList;
    @ApiParam(value = "编报主体.编码", example = "Org-38193")
    private List<String> reportOrgCodeList;
    /**
     * A primitive, so a request that omits it reads as false and sub-tables are left out by
     * default.
     */
    @ApiParam(value = "是否查询子表 (包含明细子表/固定子表)", example = "false")
    private boolean querySubReport;

    /**
     * Each entry is a DimCodeQueryDTO describing one dimension filter; the field stays null when
     * no dimension filter is sent, since nothing initialises it.
     */
    @ApiParam("维度查询信息")
    private List<DimCodeQueryDTO> dimCodeQParamInfoList;
    
	public String getSystemCode() {
		return systemCode;
	}
	public void setSystemCode(String systemCode) {
		this.systemCode = systemCode;
	}
	public String getApplyDateStart() {
		return applyDateStart;
	}
	public void setApplyDateStart(String applyDateStart) {
		this.applyDateStart = applyDateStart;
	}
	public String getApplyDateEnd() {
		return applyDateEnd;
	}
	public void setApplyDateEnd(String applyDateEnd) {
		this.applyDateEnd = applyDateEnd;
	}
	public List<String> getReportPeriodCodeList() {
		return reportPeriodCodeList;
	}
	public void setReportPeriodCodeList(List<String> reportPeriodCodeList) {
		this.reportPeriodCodeList = reportPeriodCodeList;
	}
	public List<String> getReportOrgCodeList() {
		return reportOrgCodeList;
	}
	public void setReportOrgCodeList(List<String> reportOrgCodeList) {
		this.reportOrgCodeList = reportOrgCodeList;
	}
	public boolean isQuerySubReport() {
		return querySubReport;
	}
	public void setQuerySubReport(boolean querySubReport) {
		this.querySubReport = querySubReport;
	}
	public List<DimCodeQueryDTO> getDimCodeQParamInfoList() {
		return dimCodeQParamInfoList;
	}
	public void setDimCodeQParamInfoList(List<DimCodeQueryDTO> dimCodeQParamInfoList) {
		this.dimCodeQParamInfoList = dimCodeQParamInfoList;
	}
	public List<String> getReportTypeCodeList() {
		return reportTypeCodeList;
	}
	public void setReportTypeCodeList(List<String> reportTypeCodeList) {
		this.reportTypeCodeList = reportTypeCodeList;
	}
}
