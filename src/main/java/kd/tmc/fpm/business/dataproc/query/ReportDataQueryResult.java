/*
 * Holds one row of report data query output: ids, the template dimensions with their values, a set
 * of BigDecimal amounts, version, unit, period, grid position, and per-metric and auxiliary value
 * maps. Query code creates it empty and fills it through setters, and can add metric values one at
 * a time through putMetricVal into the map that the no-arg constructor creates. The copy
 * constructor duplicates a row, giving it new dimension lists while sharing the value maps with
 * the source. merge combines rows by adding six amount fields of another row into this one through
 * the add methods, which begin from zero when a total is still null. Equality and hashing look
 * only at id.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.utils.CommonUtils;

/**
 * Amount fields left unset stay null, so callers of getPlanAmt and the other amount getters must
 * expect null unless a setter or an add method has run first.
 */
public class ReportDataQueryResult implements Serializable {
    //主表ID
    private Long id;

    //申报表ID
    private Long reportId;

    //维度ID列表
    private List<Long> dimIdList;

    //维度列表
    private List<TemplateDim> dimList;

    //维度值
    private List<Object> dimValList;

    private BigDecimal planAmt;

    private BigDecimal actAmt;

    //锁定金额
    private BigDecimal lockAmt;

    //占用实际金额
    private BigDecimal holdActAmt;

    //占用锁定金额
    private BigDecimal holdLockAmt;

    //调节金额
    private BigDecimal offsetAmt;

    //申请单预算金额
    private BigDecimal applyPlanAmt;

    //申报预算金额(台账中申报金额)
    private BigDecimal reportPlanAmt;

    //原始预算金额(台账中原始预算金额)
    private BigDecimal originalPlanAmt;

    //参考预算金额
    private BigDecimal planReferenceAmt;

    //预置的实际数
    private BigDecimal preCalcActAmt;

    //版本号
    private Integer version;

    //金额单位
    private AmountUnit amountUnit;

    //期间ID
    private Long reportPeriodId;

    //是否主表数据
    private boolean mainTable;

    //行
    private int row;

    //列
    private int col;

    /**
     * Null until setAuxiliaryValMap is called, since no constructor creates it; the copy
     * constructor passes the same map instance on.
     */
    private Map<Long, String> auxiliaryValMap;

    /**
     * Untyped cell value; getBigDecimalValue is the only accessor here that converts it, and it
     * does not convert, it only checks the type.
     */
    private Object value;

    /**
     * Created empty by the no-arg constructor, so putMetricVal works on a fresh instance without
     * any further setup.
     */
    private Map<Long, Object> metricValMap;

    private ReportStatus reportStatus;

    private List<Long> sourceIdList;

    // 系统来源ID
    private Long systemId;

    private boolean smartGelFlag;

    //所属组织
    private Long reportOrgId;

    //是否查询辅助资料值
    private boolean isAuxiliaryInfo;
    
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public BigDecimal getBigDecimalValue() {
        BigDecimal valueInner;
        // Returns the value only when it already is a BigDecimal; anything else falls back to zero
        // without conversion. For example, a value of Integer 5 or the String "5" yields
        // BigDecimal.ZERO, and so does null, because instanceof is false for null.
        if (this.value instanceof BigDecimal){
            valueInner = (BigDecimal)this.value;
        }else {
            valueInner = BigDecimal.ZERO;
        }
        return valueInner;
    }

    public void putMetricVal(Long metricId, Object val){
        // Writes into whatever map is currently held. After the copy constructor that map is
        // shared, so a put on either row is visible from both; after setMetricValMap(null) this
        // call throws a NullPointerException.
        this.metricValMap.put(metricId, val);
    }

    public Map<Long, Object> getMetricValMap() {
        return metricValMap;
    }

    public ReportDataQueryResult() {
        // Initial capacity 8 is only a sizing hint; the map grows as more metric ids are added.
        metricValMap = new HashMap<>(8);
    }

    /**
     * 浅拷贝
     * @param result 被拷贝的查询结果
     */
    public ReportDataQueryResult(ReportDataQueryResult result) {
        // Creates new lists for dimIdList, dimList and dimValList, so adding to or removing from
        // them on the copy does not touch the source; the source's three lists must be non-null,
        // since new ArrayList throws on null. The list elements, the BigDecimal amounts and the
        // other values are the same instances.
        this.id = result.id;
        this.reportId = result.reportId;
        this.dimIdList = new ArrayList<>(result.dimIdList);
        this.dimList = new ArrayList<>(result.dimList);
        this.dimValList = new ArrayList<>(result.dimValList);
        this.planAmt = result.planAmt;
        this.actAmt = result.actAmt;
        this.lockAmt = result.lockAmt;
        this.holdActAmt = result.holdActAmt;
        this.holdLockAmt = result.holdLockAmt;
        this.offsetAmt = result.offsetAmt;
        this.applyPlanAmt = result.applyPlanAmt;
        this.reportPlanAmt = result.reportPlanAmt;
        this.originalPlanAmt = result.originalPlanAmt;
        this.planReferenceAmt = result.planReferenceAmt;
        this.version = result.version;
        this.amountUnit = result.amountUnit;
        this.reportPeriodId = result.reportPeriodId;
        this.mainTable = result.mainTable;
        this.row = result.row;
        this.col = result.col;
        // Both maps are assigned by reference, so the copy and the source share one auxiliary map
        // and one metric map from this point on.
        this.auxiliaryValMap = result.auxiliaryValMap;
        this.metricValMap = result.metricValMap;
        this.isAuxiliaryInfo = result.isAuxiliaryInfo;
        this.smartGelFlag = result.smartGelFlag;
        this.preCalcActAmt = result.preCalcActAmt;
        this.reportStatus = result.reportStatus;
        this.sourceIdList = result.sourceIdList;
        this.systemId = result.systemId;
        this.reportOrgId = result.reportOrgId;
        this.value = result.value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReportDataQueryResult that = (ReportDataQueryResult) o;
        // Compares only id, so two rows with the same id are equal even when their amounts,
        // dimensions or versions differ; a null id is accepted, and two rows without id are equal.
        return Objects.equals(this.id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes only id, which keeps it consistent with equals; Objects.hash accepts a null id
        // here.
        return Objects.hash(id);
    }

    public boolean isAuxiliaryInfo() {
        return isAuxiliaryInfo;
    }

    public void setAuxiliaryInfo(boolean auxiliaryInfo) {
        isAuxiliaryInfo = auxiliaryInfo;
    }

    public List<Long> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<Long> dimIdList) {
        this.dimIdList = dimIdList;
    }

    public List<Object> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<Object> dimValList) {
        this.dimValList = dimValList;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }

    public BigDecimal getActAmt() {
        return actAmt;
    }

    public void setActAmt(BigDecimal actAmt) {
        this.actAmt = actAmt;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }


    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public List<TemplateDim> getDimList() {
        return dimList;
    }

    public void setDimList(List<TemplateDim> dimList) {
        this.dimList = dimList;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public BigDecimal getApplyPlanAmt() {
        return applyPlanAmt;
    }

    public void setApplyPlanAmt(BigDecimal applyPlanAmt) {
        this.applyPlanAmt = applyPlanAmt;
    }

    public BigDecimal getReportPlanAmt() {
        return reportPlanAmt;
    }

    public void setReportPlanAmt(BigDecimal reportPlanAmt) {
        this.reportPlanAmt = reportPlanAmt;
    }

    public BigDecimal getOriginalPlanAmt() {
        return originalPlanAmt;
    }

    public void setOriginalPlanAmt(BigDecimal originalPlanAmt) {
        this.originalPlanAmt = originalPlanAmt;
    }

    public BigDecimal getOffsetAmt() {
        return offsetAmt;
    }

    public void setOffsetAmt(BigDecimal offsetAmt) {
        this.offsetAmt = offsetAmt;
    }

    public Map<Long, String> getAuxiliaryValMap() {
        return auxiliaryValMap;
    }

    public void setAuxiliaryValMap(Map<Long, String> auxiliaryValMap) {
        this.auxiliaryValMap = auxiliaryValMap;
    }

    /**
     * Replaces the map held by this row, so later putMetricVal calls write into the caller's map
     * rather than into a copy of it.
     */
    public void setMetricValMap(Map<Long, Object> metricValMap) {
        this.metricValMap = metricValMap;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public List<Long> getSourceIdList() {
        return sourceIdList;
    }

    public void setSourceIdList(List<Long> sourceIdList) {
        this.sourceIdList = sourceIdList;
    }

    public BigDecimal getHoldActAmt() {
        return holdActAmt;
    }

    public void setHoldActAmt(BigDecimal holdActAmt) {
        this.holdActAmt = holdActAmt;
    }

    public BigDecimal getHoldLockAmt() {
        return holdLockAmt;
    }

    public void setHoldLockAmt(BigDecimal holdLockAmt) {
        this.holdLockAmt = holdLockAmt;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public BigDecimal getPlanReferenceAmt() {
        return planReferenceAmt;
    }

    public void setPlanReferenceAmt(BigDecimal planReferenceAmt) {
        this.planReferenceAmt = planReferenceAmt;
    }

    public boolean getSmartGelFlag() {
        return smartGelFlag;
    }

    public void setSmartGelFlag(boolean smartGelFlag) {
        this.smartGelFlag = smartGelFlag;
    }

    public BigDecimal getPreCalcActAmt() {
        return preCalcActAmt;
    }

    public void setPreCalcActAmt(BigDecimal preCalcActAmt) {
        this.preCalcActAmt = preCalcActAmt;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public void merge(ReportDataQueryResult reportDataQueryResult) {
        // Adds plan, actual, lock, report-plan, original-plan and reference amounts of the given
        // row into this one; hold, offset, apply-plan and pre-calculated actual amounts, and all
        // ids, dimensions and maps, are left unchanged. The argument must not be null, as its
        // getters are called directly.
        addPlanAmt(reportDataQueryResult.getPlanAmt());
        addActAmt(reportDataQueryResult.getActAmt());
        addLockAmt(reportDataQueryResult.getLockAmt());
        addReportPlanAmt(reportDataQueryResult.getReportPlanAmt());
        addOriginalPlanAmt(reportDataQueryResult.getOriginalPlanAmt());
        addPlanReferenceAmt(reportDataQueryResult.getPlanReferenceAmt());
    }

    public void addPlanAmt(BigDecimal planAmt) {
        // A null running total starts from BigDecimal.ZERO instead of throwing, so the first
        // addition to an unset planAmt sets a value; the incoming amount passes through
        // CommonUtils.getValueIfNull before it is added, and the same pattern repeats in the add
        // methods below.
        if (Objects.isNull(this.planAmt)) {
            this.planAmt = BigDecimal.ZERO;
        }
        this.planAmt = this.planAmt.add(CommonUtils.getValueIfNull(planAmt));
    }

    public void addLockAmt(BigDecimal lockAmt) {
        if (Objects.isNull(this.lockAmt)) {
            this.lockAmt = BigDecimal.ZERO;
        }
        this.lockAmt = this.lockAmt.add(CommonUtils.getValueIfNull(lockAmt));
    }

    public void addActAmt(BigDecimal actAmt) {
        if (Objects.isNull(this.actAmt)) {
            this.actAmt = BigDecimal.ZERO;
        }
        this.actAmt = this.actAmt.add(CommonUtils.getValueIfNull(actAmt));
    }

    public void addReportPlanAmt(BigDecimal reportPlanAmt) {
        if (Objects.isNull(this.reportPlanAmt)) {
            this.reportPlanAmt = BigDecimal.ZERO;
        }
        this.reportPlanAmt = this.reportPlanAmt.add(CommonUtils.getValueIfNull(reportPlanAmt));
    }

    public void addOriginalPlanAmt(BigDecimal originalPlanAmt) {
        if (Objects.isNull(this.originalPlanAmt)) {
            this.originalPlanAmt = BigDecimal.ZERO;
        }
        this.originalPlanAmt = this.originalPlanAmt.add(CommonUtils.getValueIfNull(originalPlanAmt));
    }

    public void addPlanReferenceAmt(BigDecimal planReferenceAmt) {
        // Instead of an explicit null check on the current total, this passes both the running
        // total and the incoming amount through CommonUtils.getValueIfNull before adding them.
        this.planReferenceAmt = CommonUtils.getValueIfNull(this.planReferenceAmt).add(CommonUtils.getValueIfNull(planReferenceAmt));
    }
}
