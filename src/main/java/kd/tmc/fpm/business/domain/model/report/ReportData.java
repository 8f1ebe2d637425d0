/*
 * One data row (cell) of a report: its ids, the template dimensions with the member value of each
 * (two lists in step), the plan and execution amounts, grid position, metric and auxiliary values
 * and state flags. The copy constructor gives a row with its own lists and maps.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportDataType;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;

/**
 * 报表数据
 */
public class ReportData implements Serializable {

    /**
     * Fixed value that Java serialization uses to check that a stored row matches the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Row id. equals and hashCode rest on it alone, so setting it while the row is in a HashSet or
     * used as a map key leaves the entry where it can no longer be found.
     */
    private Long id;
    private Long reportId;
    private Long systemId;
    /**
     * Report period of the row. GroupReportData.isDetailPeriodData compares its group's period
     * with this value on its first row.
     */
    private Long reportPeriodId;
    //关联的报表id
    private Long linkedReportId;

    //维度列表, 与维度值列表一一对应
    private List<TemplateDim> dimList = new ArrayList<>();
    /**
     * Value i belongs to dimension i of dimList. Both lookups read dimValList.get(i) for the index
     * found in dimList, so the two lists must change together and dimValList may not be shorter.
     */
    private List<Object> dimValList = new ArrayList<>();

    /**
     * Amounts start null. The add methods, add(ReportData) and getAvailableAmt read null as zero,
     * but the plain getters return null as it is.
     */
    private BigDecimal planAmt;
    private BigDecimal actAmt;
    private BigDecimal lockAmt;
    private BigDecimal holdActAmt;
    private BigDecimal holdLockAmt;
    private BigDecimal offsetAmt;
    private BigDecimal reportPlanAmt;
    private BigDecimal originalPlanAmt;
    private BigDecimal planReferenceAmt;
    private BigDecimal preCalcActAmt;

    //单元格值
    private Object value;
    /**
     * Values by metric member id. The map starts empty, and the copy constructor keeps it non-null
     * even when the source's map is null.
     */
    private Map<Long, Object> metricValMap = new HashMap<>(8);
    /**
     * Starts null. putAuxiliaryVal creates it on first use, and getAuxiliaryVal reads a null map
     * as no value.
     */
    private Map<Long, String> auxiliaryValMap;

    private int version;
    /**
     * Unit the amounts are in. getReportActAmount converts into it, while add(ReportData) ignores
     * it.
     */
    private AmountUnit amountUnit;
    private boolean mainTable;
    private int row;
    private int col;
    /**
     * Null only until set: setSourceIdList turns null into an empty list, while the copy
     * constructor keeps a null source list null.
     */
    private List<Long> sourceIdList;
    private boolean auxiliaryInfo;
    private boolean smartGelFlag;
    private String remark;
    /**
     * Three states: null when never marked, TRUE after clearAmt or setDirty(true), and FALSE only
     * when set so.
     */
    private Boolean dirty;
    private boolean editable = true;
    private boolean effectFlag;

    private ReportDataType dataType;

    public ReportData() {
    }

    /**
     * Copies every field; the dimension, value and source-id lists and the two maps are new
     * containers holding the same elements, so changing them on the copy leaves the source alone.
     */
    public ReportData(ReportData source) {
        this.id = source.id;
        this.reportId = source.reportId;
        this.systemId = source.systemId;
        this.reportPeriodId = source.reportPeriodId;
        this.linkedReportId = source.linkedReportId;
        // A null list in the source stays null here instead of becoming empty.
        this.dimList = source.dimList == null ? null : new ArrayList<>(source.dimList);
        this.dimValList = source.dimValList == null ? null : new ArrayList<>(source.dimValList);
        this.planAmt = source.planAmt;
        this.actAmt = source.actAmt;
        this.lockAmt = source.lockAmt;
        this.holdActAmt = source.holdActAmt;
        this.holdLockAmt = source.holdLockAmt;
        this.offsetAmt = source.offsetAmt;
        this.reportPlanAmt = source.reportPlanAmt;
        this.originalPlanAmt = source.originalPlanAmt;
        this.planReferenceAmt = source.planReferenceAmt;
        this.preCalcActAmt = source.preCalcActAmt;
        // The value object is shared with the source, not duplicated, unlike the lists and maps.
        this.value = source.value;
        this.metricValMap = source.metricValMap == null ? new HashMap<>(8) : new HashMap<>(source.metricValMap);
        this.auxiliaryValMap = source.auxiliaryValMap == null ? null : new HashMap<>(source.auxiliaryValMap);
        this.version = source.version;
        this.amountUnit = source.amountUnit;
        this.mainTable = source.mainTable;
        this.row = source.row;
        this.col = source.col;
        this.sourceIdList = source.sourceIdList == null ? null : new ArrayList<>(source.sourceIdList);
        this.auxiliaryInfo = source.auxiliaryInfo;
        this.smartGelFlag = source.smartGelFlag;
        this.remark = source.remark;
        this.dirty = source.dirty;
        this.editable = source.editable;
        this.effectFlag = source.effectFlag;
        this.dataType = source.dataType;
    }

    /**
     * Value of the first dimension of the given type, or null when the row has none.
     */
    public Object getDimValByDimType(DimensionType dimType) {
        // Passing null as detailDimType means the detail type is not checked.
        return getDimValByDimType(dimType, null);
    }

    /**
     * As above; for detail dimensions a non-null detailDimType also has to match. A dimension of
     * the row that the template does not hold (null) is passed over.
     */
    public Object getDimValByDimType(DimensionType dimType, DetailDimType detailDimType) {
        // The index i found in dimList is read from dimValList, so a dimValList shorter than
        // dimList throws IndexOutOfBoundsException once a match falls past its end.
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            // Example: with detailDimType null, a METRIC dimension matches on type alone. With a
            // non-null detailDimType, a dimension whose detail type differs is skipped even when
            // its type matches.
            if (templateDim != null && templateDim.getDimType() == dimType
                    && (detailDimType == null || detailDimType == templateDim.getDetailDimType())) {
                return dimValList.get(i);
            }
        }
        return null;
    }

    /**
     * Value of the dimension with the given id, or null when the row has none.
     */
    public Object getDimValByDimensionId(Long dimensionId) {
        for (int i = 0; i < dimList.size(); i++) {
            // A null dimensionId matches no dimension, because equals on the template's id returns
            // false for null.
            if (dimList.get(i) != null && dimList.get(i).getDimensionId().equals(dimensionId)) {
                return dimValList.get(i);
            }
        }
        return null;
    }

    /**
     * Sets every amount to zero, keeping dimensions, position and flags, and marks the row to be saved.
     */
    public void clearAmt() {
        // Fields are set directly, not through setPlanAmt, so value and metricValMap keep their
        // old numbers.
        this.planAmt = BigDecimal.ZERO;
        this.actAmt = BigDecimal.ZERO;
        this.lockAmt = BigDecimal.ZERO;
        this.holdActAmt = BigDecimal.ZERO;
        this.holdLockAmt = BigDecimal.ZERO;
        this.offsetAmt = BigDecimal.ZERO;
        this.reportPlanAmt = BigDecimal.ZERO;
        this.originalPlanAmt = BigDecimal.ZERO;
        this.planReferenceAmt = BigDecimal.ZERO;
        this.preCalcActAmt = BigDecimal.ZERO;
        this.dirty = Boolean.TRUE;
    }

    /**
     * Example: add(null, 5) gives 5 and add(null, null) gives 0, so sums built with it are never
     * null.
     */
    private static BigDecimal add(BigDecimal a, BigDecimal b) {
        return (a == null ? BigDecimal.ZERO : a).add(b == null ? BigDecimal.ZERO : b);
    }

    /**
     * Writes the field directly, not through setPlanAmt, so value does not move along with the
     * plan amount.
     */
    public void addPlanAmt(BigDecimal amt) {
        this.planAmt = add(this.planAmt, amt);
    }

    public void addActAmt(BigDecimal amt) {
        this.actAmt = add(this.actAmt, amt);
    }

    public void addLockAmt(BigDecimal amt) {
        this.lockAmt = add(this.lockAmt, amt);
    }

    public void addReportPlanAmt(BigDecimal amt) {
        this.reportPlanAmt = add(this.reportPlanAmt, amt);
    }

    public void addOriginalPlanAmt(BigDecimal amt) {
        this.originalPlanAmt = add(this.originalPlanAmt, amt);
    }

    public void addPlanReferenceAmt(BigDecimal amt) {
        this.planReferenceAmt = add(this.planReferenceAmt, amt);
    }

    /**
     * Adds every amount of the other row to this one (null counts as zero).
     */
    public void add(ReportData other) {
        // Adds the numbers as they stand, without looking at amountUnit, and leaves value, metric
        // values, ids and dimensions as this row's. other must not be null.
        addPlanAmt(other.planAmt);
        addActAmt(other.actAmt);
        addLockAmt(other.lockAmt);
        // These amounts are summed directly through the null-safe helper.
        this.holdActAmt = add(this.holdActAmt, other.holdActAmt);
        this.holdLockAmt = add(this.holdLockAmt, other.holdLockAmt);
        this.offsetAmt = add(this.offsetAmt, other.offsetAmt);
        addReportPlanAmt(other.reportPlanAmt);
        addOriginalPlanAmt(other.originalPlanAmt);
        addPlanReferenceAmt(other.planReferenceAmt);
        this.preCalcActAmt = add(this.preCalcActAmt, other.preCalcActAmt);
    }

    /**
     * 可用金额 = 计划金额 - 实际金额 - 锁定金额 (null counts as zero).
     */
    public BigDecimal getAvailableAmt() {
        // Example: plan 100, act 30 and lock null give 100 - 30 - 0 = 70. The result goes negative
        // when act plus lock exceed plan.
        return add(planAmt, null).subtract(add(actAmt, null)).subtract(add(lockAmt, null));
    }

    /**
     * An amount given in yuan (as executions record it), expressed in this row's amount unit.
     */
    public BigDecimal getReportActAmount(BigDecimal amount) {
        // AmountUnit.convert maps the row's unit to the AmountUnitEnum the helper takes;
        // AmountCurrencyRateHelper.convertAmt does the scaling itself.
        return AmountCurrencyRateHelper.convertAmt(amount, AmountUnitEnum.ONE, AmountUnit.convert(amountUnit));
    }

    /**
     * The cell value when it is a BigDecimal, otherwise zero.
     */
    public BigDecimal getBigDecimalValue() {
        // Any other content, such as a String or null, reads as zero rather than failing a cast.
        return value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
    }

    public void setBigDecimalValueOrDefault(BigDecimal value) {
        // Null is stored as BigDecimal.ZERO, so after this call value is never null.
        this.value = value == null ? BigDecimal.ZERO : value;
    }

    /**
     * The value stored for a metric member when it is a BigDecimal, otherwise zero.
     */
    public BigDecimal getBigDecimalValueByMetric(Long metricId) {
        // A metric id with no entry, or with a value that is not a BigDecimal, reads as zero, so a
        // missing metric and a zero metric look the same.
        Object metricVal = metricValMap.get(metricId);
        return metricVal instanceof BigDecimal ? (BigDecimal) metricVal : BigDecimal.ZERO;
    }

    public void putAllMetricVal(Map<Long, Object> metricVals) {
        // A null map is ignored; entries for ids already present are overwritten.
        if (metricVals != null) {
            metricValMap.putAll(metricVals);
        }
    }

    public void putMetricVal(Long metricId, Object val) {
        metricValMap.put(metricId, val);
    }

    /**
     * The auxiliary value kept for the field, or null.
     */
    public String getAuxiliaryVal(Long auxiliaryFieldId) {
        return auxiliaryValMap == null ? null : auxiliaryValMap.get(auxiliaryFieldId);
    }

    public void putAuxiliaryVal(Long auxiliaryFieldId, String val) {
        // Created on the first put with a small capacity, so rows without auxiliary values keep
        // the map null.
        if (auxiliaryValMap == null) {
            auxiliaryValMap = new HashMap<>(4);
        }
        auxiliaryValMap.put(auxiliaryFieldId, val);
    }

    /**
     * Rows with ids are equal when the ids are; rows without an id are equal only to themselves.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The check is on ReportData, so a subclass row such as ReportChangeData with the same id
        // equals a plain ReportData.
        if (!(o instanceof ReportData) || id == null) {
            return false;
        }
        return id.equals(((ReportData) o).id);
    }

    @Override
    public int hashCode() {
        // Rows without an id hash by identity, in line with equals; once an id is set, the hash
        // changes.
        return id == null ? System.identityHashCode(this) : id.hashCode();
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

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Long getLinkedReportId() {
        return linkedReportId;
    }

    public void setLinkedReportId(Long linkedReportId) {
        this.linkedReportId = linkedReportId;
    }

    public List<TemplateDim> getDimList() {
        return dimList;
    }

    public void setDimList(List<TemplateDim> dimList) {
        // Stores the list as given, so dimValList must be set to a list that stays in step with
        // it.
        this.dimList = dimList;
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

    /**
     * A row not split by metric whose value is unset or still its plan amount takes the new plan
     * amount, its main metric's amount, as its value.
     */
    public void setPlanAmt(BigDecimal planAmt) {
        // value == this.planAmt is a reference check, read before planAmt changes, and it holds
        // only when value is the very object last set as plan amount. Example: after
        // setPlanAmt(100) and then setPlanAmt(120), value is 120. If setValue(new
        // BigDecimal("100")) comes in between, value stays that 100.
        boolean valueIsPlanAmt = value == null || value == this.planAmt;
        this.planAmt = planAmt;
        // A row whose metric dimension has a value keeps its own value. A metric dimension whose
        // value is null counts as none, since getDimValByDimType returns the value.
        if (valueIsPlanAmt && getDimValByDimType(DimensionType.METRIC) == null) {
            this.value = planAmt;
        }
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

    public BigDecimal getOffsetAmt() {
        return offsetAmt;
    }

    public void setOffsetAmt(BigDecimal offsetAmt) {
        this.offsetAmt = offsetAmt;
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

    public BigDecimal getPlanReferenceAmt() {
        return planReferenceAmt;
    }

    public void setPlanReferenceAmt(BigDecimal planReferenceAmt) {
        this.planReferenceAmt = planReferenceAmt;
    }

    public BigDecimal getPreCalcActAmt() {
        return preCalcActAmt;
    }

    public void setPreCalcActAmt(BigDecimal preCalcActAmt) {
        this.preCalcActAmt = preCalcActAmt;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Map<Long, String> getAuxiliaryValMap() {
        return auxiliaryValMap;
    }

    public void setAuxiliaryValMap(Map<Long, String> auxiliaryValMap) {
        this.auxiliaryValMap = auxiliaryValMap;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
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

    public List<Long> getSourceIdList() {
        return sourceIdList;
    }

    public void setSourceIdList(List<Long> sourceIdList) {
        // Null becomes a new empty list, so after this call the field is never null.
        this.sourceIdList = sourceIdList == null ? new ArrayList<>(0) : sourceIdList;
    }

    public boolean isAuxiliaryInfo() {
        return auxiliaryInfo;
    }

    public void setAuxiliaryInfo(boolean auxiliaryInfo) {
        this.auxiliaryInfo = auxiliaryInfo;
    }

    public void setSmartGelFlag(boolean smartGelFlag) {
        this.smartGelFlag = smartGelFlag;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Returns a Boolean that is null when never set; unboxing it in a condition then throws
     * NullPointerException.
     */
    public Boolean isDirty() {
        return dirty;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEffectFlag() {
        return effectFlag;
    }

    public void setEffectFlag(boolean effectFlag) {
        this.effectFlag = effectFlag;
    }

    public void setDataType(ReportDataType dataType) {
        this.dataType = dataType;
    }

    public Map<Long, Object> getMetricValMap() {
        // The live map, not a copy, so changes made through it change this row.
        return metricValMap;
    }
}
