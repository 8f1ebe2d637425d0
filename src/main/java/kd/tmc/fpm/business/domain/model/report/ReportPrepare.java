/*
 * A report preparation (fixed-frequency generation) setting: the system and report type, when filling
 * starts and closes relative to the period (and at what time, a separate time for lower orgs), the
 * org level it controls, and the exchange rate settings.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.time.LocalTime;

import kd.tmc.fpm.business.domain.enums.FixedFrequencyType;
import kd.tmc.fpm.business.domain.enums.ReportPreCloseType;
import kd.tmc.fpm.business.domain.enums.ReportPreRateDateType;
import kd.tmc.fpm.business.domain.enums.ReportPreStartType;
import kd.tmc.fpm.business.domain.enums.ReportPreSubLevel;

/**
 * 编报准备
 */
public class ReportPrepare implements Serializable {

    /**
     * All object fields, id included, stay null until their setters run. Only the two int day
     * counts and the boolean flag have non-null defaults.
     */
    private Long id;

    private String number;

    private Long systemId;

    //编报类型
    private Long reportPeriodId;

    /**
     * Held as a pair with startDateDay: the enum names the kind of start and startDateDay carries
     * the day number.
     */
    private ReportPreStartType startDateType;

    /**
     * A primitive int, so it is 0 when never set, and an unset value cannot be told apart from an
     * explicit 0.
     */
    private int startDateDay;

    /**
     * Held as a pair with closeDateDay, in the same way as startDateType and startDateDay.
     */
    private ReportPreCloseType closeDateType;

    /**
     * Also defaults to 0, and setCloseDateDay stores any int as given, with no range check in this
     * class.
     */
    private int closeDateDay;

    /**
     * Time of day for the close, null until set. LocalTime is immutable, so sharing the stored
     * value cannot change it.
     */
    private LocalTime closeTime;

    //下级截止时间
    private LocalTime subCloseTime;

    //控制组织层级
    private boolean ctrOrgLevel;

    /**
     * An enum kept beside the ctrOrgLevel flag. This class enforces no link between the two, so
     * either can be set alone.
     */
    private ReportPreSubLevel reportPreSubLevel;

    /**
     * With exchangeRateTableId it forms the rate settings. ReportGenerateInfo carries its own rate
     * table id and a concrete rate date.
     */
    private ReportPreRateDateType rateDateType;

    private Long exchangeRateTableId;

    //固定频率开始类型
    private FixedFrequencyType fixedFrequencyStartType;

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Long getSystemId() {
        return systemId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public ReportPreStartType getStartDateType() {
        return startDateType;
    }

    public int getStartDateDay() {
        return startDateDay;
    }

    public ReportPreCloseType getCloseDateType() {
        return closeDateType;
    }

    public int getCloseDateDay() {
        return closeDateDay;
    }

    public LocalTime getCloseTime() {
        return closeTime;
    }

    public LocalTime getSubCloseTime() {
        return subCloseTime;
    }

    /**
     * False unless setCtrOrgLevel(true) has been called.
     */
    public boolean isCtrOrgLevel() {
        return ctrOrgLevel;
    }

    public ReportPreSubLevel getReportPreSubLevel() {
        return reportPreSubLevel;
    }

    public ReportPreRateDateType getRateDateType() {
        return rateDateType;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    /**
     * Null until set; unlike the day counts, this enum has no default.
     */
    public FixedFrequencyType getFixedFrequencyStartType() {
        return fixedFrequencyStartType;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public void setStartDateType(ReportPreStartType startDateType) {
        this.startDateType = startDateType;
    }

    public void setStartDateDay(int startDateDay) {
        this.startDateDay = startDateDay;
    }

    public void setCloseDateType(ReportPreCloseType closeDateType) {
        this.closeDateType = closeDateType;
    }

    public void setCloseDateDay(int closeDateDay) {
        this.closeDateDay = closeDateDay;
    }

    public void setCloseTime(LocalTime closeTime) {
        this.closeTime = closeTime;
    }

    public void setSubCloseTime(LocalTime subCloseTime) {
        this.subCloseTime = subCloseTime;
    }

    public void setCtrOrgLevel(boolean ctrOrgLevel) {
        this.ctrOrgLevel = ctrOrgLevel;
    }

    public void setReportPreSubLevel(ReportPreSubLevel reportPreSubLevel) {
        this.reportPreSubLevel = reportPreSubLevel;
    }

    public void setRateDateType(ReportPreRateDateType rateDateType) {
        this.rateDateType = rateDateType;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public void setFixedFrequencyStartType(FixedFrequencyType fixedFrequencyStartType) {
        this.fixedFrequencyStartType = fixedFrequencyStartType;
    }
}
