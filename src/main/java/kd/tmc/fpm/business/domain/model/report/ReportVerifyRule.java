/*
 * A report verification rule: the check type and effect, the report types and templates it applies
 * to, the checking and checked report types and dimension ranges, the value formulas on both sides,
 * how they relate, and the tolerance and period deviation allowed.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportVerifyDataRelTypeEnum;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * 编报校验规则
 */
public class ReportVerifyRule implements Serializable {

    /**
     * Object fields start null, and templateCheck is the only primitive and starts false.
     */
    private Long id;

    private ReportVerifyCheckTypeEnum checkType;

    private ReportVerifyCheckEffectEnum checkEffect;

    //适用编报类型
    private List<ReportPeriodType> periodTypeList;

    //按模板校验
    private boolean templateCheck;

    /**
     * Kept next to the templateCheck flag. The class itself does not clear or require this list
     * when the flag changes.
     */
    private List<ReportTemplate> reportTemplateList;

    /**
     * The checking side's report type. checkedReportPeriodType below is the other side, and the
     * two may differ or be the same.
     */
    private ReportPeriodType checkReportPeriodType;

    private ReportPeriodType checkedReportPeriodType;

    /**
     * Three lists share the element type ReportVerifyRuleDimension: this general one and the
     * checking and checked side ranges below. Each getter returns the stored list itself, not a
     * copy.
     */
    private List<ReportVerifyRuleDimension> dimensionList;

    //校验方维度范围
    private List<ReportVerifyRuleDimension> checkDimensionValue;

    //被校验方维度范围
    private List<ReportVerifyRuleDimension> checkedDimensionValue;

    //校验方取值公式
    private String valueFormulaValue;

    //被校验方取值公式
    private String valuedFormulaValue;

    /**
     * Chooses how the result of valueFormulaValue is compared with that of valuedFormulaValue.
     */
    private ReportVerifyDataRelTypeEnum formulaType;

    //容差
    private BigDecimal tolerance;

    //期间偏移
    private Integer duringDeviation;

    public Long getId() {
        return id;
    }

    /**
     * checkType and checkEffect are independent enums, and nothing here ties a given effect to a
     * given type.
     */
    public ReportVerifyCheckTypeEnum getCheckType() {
        return checkType;
    }

    public ReportVerifyCheckEffectEnum getCheckEffect() {
        return checkEffect;
    }

    public List<ReportPeriodType> getPeriodTypeList() {
        return periodTypeList;
    }

    public boolean isTemplateCheck() {
        return templateCheck;
    }

    public List<ReportTemplate> getReportTemplateList() {
        return reportTemplateList;
    }

    public ReportPeriodType getCheckReportPeriodType() {
        return checkReportPeriodType;
    }

    public ReportPeriodType getCheckedReportPeriodType() {
        return checkedReportPeriodType;
    }

    public List<ReportVerifyRuleDimension> getDimensionList() {
        return dimensionList;
    }

    public List<ReportVerifyRuleDimension> getCheckDimensionValue() {
        return checkDimensionValue;
    }

    public List<ReportVerifyRuleDimension> getCheckedDimensionValue() {
        return checkedDimensionValue;
    }

    /**
     * The names differ by one letter: getValueFormulaValue is the checking side and
     * getValuedFormulaValue the checked side, so mixing them up swaps the two sides.
     */
    public String getValueFormulaValue() {
        return valueFormulaValue;
    }

    public String getValuedFormulaValue() {
        return valuedFormulaValue;
    }

    public ReportVerifyDataRelTypeEnum getFormulaType() {
        return formulaType;
    }

    /**
     * A BigDecimal, null until set. Compare tolerances with compareTo, since equals also checks
     * scale and treats 0.5 and 0.50 as different.
     */
    public BigDecimal getTolerance() {
        return tolerance;
    }

    /**
     * A boxed Integer that may be null. Unboxing it into an int, as in int d =
     * getDuringDeviation(), throws NullPointerException when it is unset.
     */
    public Integer getDuringDeviation() {
        return duringDeviation;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setCheckType(ReportVerifyCheckTypeEnum checkType) {
        this.checkType = checkType;
    }

    public void setCheckEffect(ReportVerifyCheckEffectEnum checkEffect) {
        this.checkEffect = checkEffect;
    }

    /**
     * Stores the caller's list as is, so later changes the caller makes to it are seen by this
     * rule.
     */
    public void setPeriodTypeList(List<ReportPeriodType> periodTypeList) {
        this.periodTypeList = periodTypeList;
    }

    public void setTemplateCheck(boolean templateCheck) {
        this.templateCheck = templateCheck;
    }

    public void setReportTemplateList(List<ReportTemplate> reportTemplateList) {
        this.reportTemplateList = reportTemplateList;
    }

    public void setCheckReportPeriodType(ReportPeriodType checkReportPeriodType) {
        this.checkReportPeriodType = checkReportPeriodType;
    }

    public void setCheckedReportPeriodType(ReportPeriodType checkedReportPeriodType) {
        this.checkedReportPeriodType = checkedReportPeriodType;
    }

    public void setDimensionList(List<ReportVerifyRuleDimension> dimensionList) {
        this.dimensionList = dimensionList;
    }

    public void setCheckDimensionValue(List<ReportVerifyRuleDimension> checkDimensionValue) {
        this.checkDimensionValue = checkDimensionValue;
    }

    public void setCheckedDimensionValue(List<ReportVerifyRuleDimension> checkedDimensionValue) {
        this.checkedDimensionValue = checkedDimensionValue;
    }

    public void setValueFormulaValue(String valueFormulaValue) {
        this.valueFormulaValue = valueFormulaValue;
    }

    /**
     * Sets the checked side's formula; see getValuedFormulaValue for the one-letter naming
     * difference.
     */
    public void setValuedFormulaValue(String valuedFormulaValue) {
        this.valuedFormulaValue = valuedFormulaValue;
    }

    public void setFormulaType(ReportVerifyDataRelTypeEnum formulaType) {
        this.formulaType = formulaType;
    }

    /**
     * Accepts null, which getTolerance then returns.
     */
    public void setTolerance(BigDecimal tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * Accepts null as well as any number of periods, negative ones included, since no range is
     * checked here.
     */
    public void setDuringDeviation(Integer duringDeviation) {
        this.duringDeviation = duringDeviation;
    }
}
