/*
 * Extends the generic report data query result with what an adjustment row needs: bill status,
 * links back to the original report and its data row, the adjustment amounts and an effect flag.
 * It also lets a caller pick one dimension's member value out of the inherited dimension and value
 * lists.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.enums.BillStatusEnum;

public class ReportAdjustDataResultDTO extends ReportDataQueryResult {

    /**
     * 单据状态
     */
    private BillStatusEnum billStatusEnum;
    /**
     * 原报表ID
     */
    private Long originalReportId;
    /**
     * 原报表数据ID
     */
    private Long originalReportDataId;
    /**
     * 编报类型
     */
    private Long reportTypeId;
    /**
     * 编报主体
     */
    private Long reportOrgId;
    /**
     * 本次调整额度
     */
	private BigDecimal currentAdjustAmt;
    /**
     * 调整后计划额度
     */
	private BigDecimal adjustedPlanAmt;
    /**
     * 生效标识
     */
	private boolean effectFlag;

	public Long getOriginalReportId() {
		return originalReportId;
	}

	public void setOriginalReportId(Long originalReportId) {
		this.originalReportId = originalReportId;
	}

	public Long getOriginalReportDataId() {
		return originalReportDataId;
	}

	public void setOriginalReportDataId(Long originalReportDataId) {
		this.originalReportDataId = originalReportDataId;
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

	public BillStatusEnum getBillStatusEnum() {
		return billStatusEnum;
	}

	public void setBillStatusEnum(BillStatusEnum billStatusEnum) {
		this.billStatusEnum = billStatusEnum;
	}

	public boolean isEffectFlag() {
		return effectFlag;
	}

	public void setEffectFlag(boolean effectFlag) {
		this.effectFlag = effectFlag;
	}

	public Long getReportTypeId() {
		return reportTypeId;
	}

	public void setReportTypeId(Long reportTypeId) {
		this.reportTypeId = reportTypeId;
	}

	/**
	 * Overriding both accessors keeps the org ID in this class's own field, so any call to
	 * getReportOrgId on this object reads that field, whatever the superclass stores.
	 */
	@Override
	public Long getReportOrgId() {
		return reportOrgId;
	}

	@Override
	public void setReportOrgId(Long reportOrgId) {
		this.reportOrgId = reportOrgId;
	}

	/**
	 * Scans getDimList in order and returns the entry at the same index of getDimValList for the
	 * first dimension whose ID equals dimensionId. With dims of ID 5 and 7 and values x and y,
	 * asking for 7 returns y and asking for 9 returns null. Both lists must be non-null, with the
	 * value list long enough for the matched index. Null means either no match or a matched null
	 * value, and a null dimensionId matches a dimension whose ID is null.
	 */
	public Object getDimValByDimensionId(Long dimensionId) {
		List<TemplateDim> dimList = this.getDimList();
		List<Object> dimValList = this.getDimValList();
		for (int i = 0; i < dimList.size(); i++) {
			Long dimId = dimList.get(i).getDimensionId();
			if (Objects.equals(dimId, dimensionId)) {
				return dimValList.get(i);
			}
		}
		return null;
	}
}
