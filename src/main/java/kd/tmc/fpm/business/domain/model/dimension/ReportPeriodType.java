/*
 * One report period type (编报类型) that a fund plan system allows: the period type it reports
 * in, the finer detail period type if any, and its summary and rolling settings.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.PeriodType;

/**
 * 体系的适用编报类型
 */
public class ReportPeriodType implements Serializable {

    /**
     * Explicit serialization version id; serialized forms stay readable only while the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 体系分录id
     */
    private Long id;

    /**
     * 编报类型id
     */
    private Long reportPeriodId;

    private String name;

    private String number;

    /**
     * 编报周期
     */
    private PeriodType periodType;

    /**
     * 明细编报周期，无则为空
     */
    private PeriodType detailPeriodType;

    /**
     * A primitive flag, so a newly built instance is disabled (false) until setEnable(true) is
     * called.
     */
    private boolean enable;

    /**
     * 是否汇总编报
     */
    private boolean sum;

    /**
     * 汇总后是否可修改
     */
    private boolean sumEditable;

    /**
     * 是否滚动编报
     */
    private boolean roll;

    /**
     * 滚动期数
     */
    private Integer rollNum;

    /**
     * 滚动是否包含明细期间
     */
    private boolean rollIncludeDetailPeriod;

    /**
     * Returns the id of this entry row in the system, not the id of the report period type itself;
     * getReportPeriodId gives that one.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Id of the report period type itself, as opposed to the entry row id returned by getId.
     */
    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }

    /**
     * Can be null when the type has no finer detail period, so callers must check it before use.
     */
    public PeriodType getDetailPeriodType() {
        return detailPeriodType;
    }

    public void setDetailPeriodType(PeriodType detailPeriodType) {
        this.detailPeriodType = detailPeriodType;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setSum(boolean sum) {
        this.sum = sum;
    }

    public void setSumEditable(boolean sumEditable) {
        this.sumEditable = sumEditable;
    }

    public boolean isRoll() {
        return roll;
    }

    public void setRoll(boolean roll) {
        this.roll = roll;
    }

    /**
     * Number of rolling periods; it is a boxed Integer, so it is null until set.
     */
    public Integer getRollNum() {
        return rollNum;
    }

    public void setRollNum(Integer rollNum) {
        this.rollNum = rollNum;
    }

    /**
     * Whether the rolling window also covers the detail periods; it is a primitive, so false until
     * set.
     */
    public boolean isRollIncludeDetailPeriod() {
        return rollIncludeDetailPeriod;
    }

    public void setRollIncludeDetailPeriod(boolean rollIncludeDetailPeriod) {
        this.rollIncludeDetailPeriod = rollIncludeDetailPeriod;
    }
}
