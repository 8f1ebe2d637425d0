/*
 * Describes one row of adjustment report data returned to open API callers, with every reference
 * given as a code or bill number instead of an internal ID. A row ties an adjustment bill to the
 * report data it changes through originalReportDataId and originalReportBillNo. It locates its
 * cell by the paired dimension and member code lists and carries the before, delta and after plan
 * amounts. All fields are set by whoever builds the result; the class computes nothing and keeps
 * no relation between its fields.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.common.enums.AdjustTypeEnum;

@ApiModel
public class ReportAdjustDataCodeResultDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@ApiParam("体系.编码")
	private String systemCode;
	@ApiParam("编报类型.编码")
	private String reportTypeCode;
	@ApiParam("编报期间.编码")
    private String reportPeriodCode;
	@ApiParam("编报主体.编码")
    private String reportOrgCode;
    @ApiParam("调整表.单据编号")
    private String billNo;
    @ApiParam("调整类型")
    private AdjustTypeEnum adjustType;
    @ApiParam("调整滚动期数据")
    private boolean adjustRollPeriod;
    /**
     * Kept as a string in yyyy-MM-dd form rather than a date type, so callers get the formatted
     * text the builder wrote, unparsed.
     */
    @ApiParam(value = "申请日期", example = "yyyy-MM-dd")
    private String applyDate;
    @ApiParam("调整原因")
    private String adjustReason;
    /**
     * Boxed Long fields stay null until set, unlike the primitive flags below, which default to
     * false.
     */
    @ApiParam("调整表数据ID")
    private Long id;
    @ApiParam("原报表数据ID")
    private Long originalReportDataId;
    @ApiParam("原报表单据编号")
    private String originalReportBillNo;

    /**
     * Read together with dimValCodeList by position; nothing here checks that the two lists have
     * the same length, so whoever fills them must keep them aligned.
     */
    @ApiParam("维度编码列表")
    private List<String> dimCodeList;
    @ApiParam("维度成员值编码列表")
    private List<String> dimValCodeList;

    /**
     * The three amounts are stored independently and adjustedPlanAmt is never derived here: with
     * planAmt 100 and currentAdjustAmt 20, adjustedPlanAmt stays null until the builder sets it.
     */
    @ApiParam("调整前计划额度")
	private BigDecimal planAmt;
    @ApiParam("本次调整额度")
	private BigDecimal currentAdjustAmt;
    @ApiParam("调整后计划额度")
	private BigDecimal adjustedPlanAmt;
    /**
     * Names the unit the amounts are given in; changing it does not rescale the BigDecimal values
     * already stored.
     */
    @ApiParam("金额单位")
    private AmountUnit amountUnit;
    /**
     * mainTable and auxiliaryInfoFlag are primitives, so a row built without setting them reports
     * false for both.
     */
    @ApiParam("主表标识")
	private boolean mainTable;

    @ApiParam("辅助信息标识")
    private boolean auxiliaryInfoFlag;
    /**
     * Holds AuxiliaryDataCodeResultDTO entries; the setter stores the given list reference without
     * copying, so later changes to that list show through the getter.
     */
    @ApiParam("辅助数据集合 (比如调整原因)")
    private List<AuxiliaryDataCodeResultDTO> auxiliaryDataList;
    
	public String getSystemCode() {
		return systemCode;
	}
	public void setSystemCode(String systemCode) {
		this.systemCode = systemCode;
	}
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
	public String getBillNo() {
		return billNo;
	}
	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}
	public AdjustTypeEnum getAdjustType() {
		return adjustType;
	}
	public void setAdjustType(AdjustTypeEnum adjustType) {
		this.adjustType = adjustType;
	}
	public boolean isAdjustRollPeriod() {
		return adjustRollPeriod;
	}
	public void setAdjustRollPeriod(boolean adjustRollPeriod) {
		this.adjustRollPeriod = adjustRollPeriod;
	}
	public String getApplyDate() {
		return applyDate;
	}
	public void setApplyDate(String applyDate) {
		this.applyDate = applyDate;
	}
	public String getAdjustReason() {
		return adjustReason;
	}
	public void setAdjustReason(String adjustReason) {
		this.adjustReason = adjustReason;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<String> getDimCodeList() {
		return dimCodeList;
	}

	public void setDimCodeList(List<String> dimCodeList) {
		this.dimCodeList = dimCodeList;
	}

	public List<String> getDimValCodeList() {
		return dimValCodeList;
	}

	public void setDimValCodeList(List<String> dimValCodeList) {
		this.dimValCodeList = dimValCodeList;
	}

	public BigDecimal getPlanAmt() {
		return planAmt;
	}
	public void setPlanAmt(BigDecimal planAmt) {
		this.planAmt = planAmt;
	}
	public BigDecimal getCurrentAdjustAmt() {
		return currentAdjustAmt;
	}
	public void setCurrentAdjustAmt(BigDecimal currentAdjustAmt) {
		this.currentAdjustAmt = currentAdjustAmt;
	}
	public BigDecimal getAdjustedPlanAmt() {
		return adjustedPlanAmt;
	}
	public void setAdjustedPlanAmt(BigDecimal adjustedPlanAmt) {
		this.adjustedPlanAmt = adjustedPlanAmt;
	}
	public AmountUnit getAmountUnit() {
		return amountUnit;
	}

	public void setAmountUnit(AmountUnit amountUnit) {
		this.amountUnit = amountUnit;
	}
	public boolean isMainTable() {
		return mainTable;
	}

	public void setMainTable(boolean mainTable) {
		this.mainTable = mainTable;
	}

	public boolean isAuxiliaryInfoFlag() {
		return auxiliaryInfoFlag;
	}

	public void setAuxiliaryInfoFlag(boolean auxiliaryInfoFlag) {
		this.auxiliaryInfoFlag = auxiliaryInfoFlag;
	}

	public List<AuxiliaryDataCodeResultDTO> getAuxiliaryDataList() {
		return auxiliaryDataList;
	}

	public void setAuxiliaryDataList(List<AuxiliaryDataCodeResultDTO> auxiliaryDataList) {
		this.auxiliaryDataList = auxiliaryDataList;
	}

	public Long getOriginalReportDataId() {
		return originalReportDataId;
	}

	public void setOriginalReportDataId(Long originalReportDataId) {
		this.originalReportDataId = originalReportDataId;
	}

	public String getOriginalReportBillNo() {
		return originalReportBillNo;
	}

	public void setOriginalReportBillNo(String originalReportBillNo) {
		this.originalReportBillNo = originalReportBillNo;
	}
}
