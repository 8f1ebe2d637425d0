/*
 * Describes a control strategy: its number, name, enable flag, report types, period control type,
 * low-balance warning settings, detail lines and applicable report orgs, all set and read through
 * plain accessors. The owning fund plan system is kept both as an id and as an object. The object
 * is loaded from the id on first read, so systemId should be set before getFundPlanSystem is
 * called, unless the object was injected with setFundPlanSystem. Instances are mutable and keep
 * the very lists passed to their setters.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;

public class ControlStrategy implements Serializable {

    private Long id;

    /**
     * 编码
     */
    private String number;

    /**
     * 名称
     */
    private String name;

    /**
     * 启用状态
     */
    private Boolean enable;
    /**
     * 适用编报类型
     */
    private List<ReportType> reportType;

    /**
     * 期间控制策略类型
     */
    private PeriodControlStrategyType periodControlStrategyType;

    /**
     * 是否进行余额不足预警
     */
    private boolean needUnAvailableWarn;

    /**
     * 余额不足预警
     */
    private Integer unAvailableWarn;

    /**
     * 控制策略明细
     */
    private List<ControlStrategyDetail> controlStrategyDetails;

    /**
     * 适用编报组织
     */
    private List<ApplyReportOrg> applyReportOrgs;

    /**
     * 所属资金规划体系
     */
    private Long systemId;

    /**
     * Cached system object; null until it is injected or loaded by the getter from systemId.
     */
    private FundPlanSystem fundPlanSystem;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PeriodControlStrategyType getPeriodControlStrategyType() {
        return periodControlStrategyType;
    }

    public void setPeriodControlStrategyType(PeriodControlStrategyType periodControlStrategyType) {
        this.periodControlStrategyType = periodControlStrategyType;
    }

    /**
     * Primitive flag, so it defaults to false when never set, unlike the boxed enable field, which
     * stays null.
     */
    public boolean isNeedUnAvailableWarn() {
        return needUnAvailableWarn;
    }

    public void setNeedUnAvailableWarn(boolean needUnAvailableWarn) {
        this.needUnAvailableWarn = needUnAvailableWarn;
    }

    /**
     * Threshold for the low-balance warning; the code here does not tie it to needUnAvailableWarn,
     * so callers check the flag themselves.
     */
    public Integer getUnAvailableWarn() {
        return unAvailableWarn;
    }

    public void setUnAvailableWarn(Integer unAvailableWarn) {
        this.unAvailableWarn = unAvailableWarn;
    }

    public List<ControlStrategyDetail> getControlStrategyDetails() {
        return controlStrategyDetails;
    }

    public void setControlStrategyDetails(List<ControlStrategyDetail> controlStrategyDetails) {
        this.controlStrategyDetails = controlStrategyDetails;
    }

    public List<ReportType> getReportType() {
        return reportType;
    }

    public void setReportType(List<ReportType> reportType) {
        this.reportType = reportType;
    }

    /**
     * Boxed, so it may be null, and unboxing it in a condition would then throw
     * NullPointerException.
     */
    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public List<ApplyReportOrg> getApplyReportOrgs() {
        return applyReportOrgs;
    }

    public void setApplyReportOrgs(List<ApplyReportOrg> applyReportOrgs) {
        this.applyReportOrgs = applyReportOrgs;
    }

    public FundPlanSystem getFundPlanSystem() {
        //懒加载
        if (Objects.isNull(fundPlanSystem)) {
            // A fresh repository is built on each load; if loadSystem returns null, the field
            // stays null and the next call queries again.
            IDimensionRepository dimensionRepository = new DimensionRepository();
            fundPlanSystem = dimensionRepository.loadSystem(systemId);
        }
        return fundPlanSystem;
    }

    /**
     * Injecting the object skips the lazy load, and nothing checks that it agrees with systemId.
     */
    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    @Override
    public String toString() {
        // Reads the field rather than the getter, so logging never triggers a load and prints null
        // when nothing has been loaded yet.
        return "ControlStrategy{" +
                "id=" + id +
                ", systemId=" + systemId +
                ", fundPlanSystem=" + fundPlanSystem +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", enable=" + enable +
                ", reportType=" + reportType +
                ", periodControlStrategyType=" + periodControlStrategyType +
                ", unAvailableWarn=" + unAvailableWarn +
                ", controlStrategyDetails=" + controlStrategyDetails +
                ", applyReportOrgs=" + applyReportOrgs +
                '}';
    }
}
