/*
 * One period to generate plan reports for: the period member with the report's start and end
 * (close) dates and the exchange rate table and date to use.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.domain;

import java.io.Serializable;
import java.util.Date;

import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;

public class ReportGeneratePeriod implements Serializable {

    private static final long serialVersionUID = 1L;

    private PeriodMember periodMember;

    /**
     * 编报开始日期
     */
    private Date startDate;

    /**
     * 编报截止日期
     */
    private Date endDate;

    private Long rateTableId;

    private Date rateDate;

    public ReportGeneratePeriod(PeriodMember periodMember) {
        this.periodMember = periodMember;
    }

    public PeriodMember getPeriodMember() {
        return periodMember;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getRateTableId() {
        return rateTableId;
    }

    public void setRateTableId(Long rateTableId) {
        this.rateTableId = rateTableId;
    }

    public Date getRateDate() {
        return rateDate;
    }

    public void setRateDate(Date rateDate) {
        this.rateDate = rateDate;
    }
}
