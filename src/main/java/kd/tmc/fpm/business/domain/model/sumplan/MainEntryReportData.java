/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class MainEntryReportData implements Serializable {
    /*GEN*/
    private /*?*/BigDecimal actAmt;
    private /*?*/Object amountUnit;
    private /*?*/Object col;
    private /*?*/Map<Object, Object> customDimSeqMap;
    private /*?*/List<TemplateDim> dimList;
    private /*?*/List<Object> dimValList;
    private boolean effectFlag;
    private /*?*/Long id;
    private /*?*/BigDecimal lockAmt;
    private boolean mainTable;
    private /*?*/BigDecimal offsetAmt;
    private /*?*/BigDecimal originalPlanAmt;
    private /*?*/BigDecimal planAmt;
    private /*?*/BigDecimal planReferenceAmt;
    private /*?*/BigDecimal preCalcActAmt;
    private /*?*/Long reportPeriodId;
    private /*?*/BigDecimal reportPlanAmt;
    private /*?*/Object row;
    private /*?*/List<Long> sourceIdList;
    private Long systemId;
    private /*?*/Object version;

    private Long id;

    public /*?*/BigDecimal getActAmt() {
        return actAmt;
    }

    public /*?*/Object getAmountUnit() {
        return amountUnit;
    }

    public /*?*/Object getCol() {
        return col;
    }

    public /*?*/Map<Object, Object> getCustomDimSeqMap() {
        return customDimSeqMap;
    }

    public /*?*/List<TemplateDim> getDimList() {
        return dimList;
    }

    public /*?*/List<Object> getDimValList() {
        return dimValList;
    }

    public boolean isEffectFlag() {
        return effectFlag;
    }

    public /*?*/Long getId() {
        return id;
    }

    public /*?*/BigDecimal getLockAmt() {
        return lockAmt;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public /*?*/BigDecimal getOffsetAmt() {
        return offsetAmt;
    }

    public /*?*/BigDecimal getOriginalPlanAmt() {
        return originalPlanAmt;
    }

    public /*?*/BigDecimal getPlanAmt() {
        return planAmt;
    }

    public /*?*/BigDecimal getPlanReferenceAmt() {
        return planReferenceAmt;
    }

    public /*?*/BigDecimal getPreCalcActAmt() {
        return preCalcActAmt;
    }

    public /*?*/Long getReportPeriodId() {
        return reportPeriodId;
    }

    public /*?*/BigDecimal getReportPlanAmt() {
        return reportPlanAmt;
    }

    public /*?*/Object getRow() {
        return row;
    }

    public /*?*/List<Long> getSourceIdList() {
        return sourceIdList;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public /*?*/Object getVersion() {
        return version;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
