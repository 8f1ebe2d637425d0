/*
 * A fund plan system: its own settings (org, currency, exchange rate type), the report period types
 * it allows, its auxiliary fields and all its dimensions, main and detail alike in one list. The
 * lookups filter that list on each call: main dimensions are all but DETAILDIM ones.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;

/**
 * 资金计划体系
 */
public class FundPlanSystem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    private String number;

    /**
     * 创建组织id
     */
    private Long orgId;

    /**
     * 本位币
     */
    private Long currencyId;

    private String currencyName;

    /**
     * 汇率表
     */
    private Long exchangeRateId;

    private boolean enable;

    private String shrekKey;

    /**
     * 体系下全部维度（主维度和明细维度）
     */
    private List<Dimension> dimList = new ArrayList<>();

    /**
     * 适用编报类型
     */
    private List<ReportPeriodType> reportTypeList = new ArrayList<>();

    /**
     * 辅助字段
     */
    private List<AuxiliaryField> auxiliaryFieldList = new ArrayList<>();

    /**
     * @return 主维度（非明细维度），按dimList的顺序
     */
    public List<Dimension> getMainDimList() {
        return dimList.stream().filter(d -> d.getDimType() != DimensionType.DETAILDIM).collect(Collectors.toList());
    }

    /**
     * @return 明细维度，按dimList的顺序
     */
    public List<Dimension> getDetailDimList() {
        return dimList.stream().filter(d -> d.getDimType() == DimensionType.DETAILDIM).collect(Collectors.toList());
    }

    /**
     * First main dimension of the given type, or null.
     */
    public Dimension getMainDimensionByDimType(DimensionType dimType) {
        return getMainDimList().stream().filter(d -> d.getDimType() == dimType).findFirst().orElse(null);
    }

    /**
     * Main dimension with the given id, or null.
     */
    public Dimension getMainDimensionByDimensionId(Long dimensionId) {
        return getMainDimList().stream().filter(d -> Objects.equals(d.getId(), dimensionId)).findFirst().orElse(null);
    }

    /**
     * First detail dimension of the given detail type, or null.
     */
    public Dimension getDetailDimensionByDetailType(DetailDimType detailDimType) {
        return getDetailDimList().stream().filter(d -> d.getDetailDimType() == detailDimType).findFirst().orElse(null);
    }

    /**
     * The report period type whose report period (编报类型) id is the given one, or null.
     */
    public ReportPeriodType getPeriodTypeByPeriodTypeId(Long periodTypeId) {
        return reportTypeList.stream().filter(t -> Objects.equals(t.getReportPeriodId(), periodTypeId)).findFirst().orElse(null);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public void setExchangeRateId(Long exchangeRateId) {
        this.exchangeRateId = exchangeRateId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getShrekKey() {
        return shrekKey;
    }

    public void setShrekKey(String shrekKey) {
        this.shrekKey = shrekKey;
    }

    public List<Dimension> getDimList() {
        return dimList;
    }

    public void setDimList(List<Dimension> dimList) {
        this.dimList = dimList;
    }

    public List<ReportPeriodType> getReportTypeList() {
        return reportTypeList;
    }

    public void setReportTypeList(List<ReportPeriodType> reportTypeList) {
        this.reportTypeList = reportTypeList;
    }

    public List<AuxiliaryField> getAuxiliaryFieldList() {
        return auxiliaryFieldList;
    }

    public void setAuxiliaryFieldList(List<AuxiliaryField> auxiliaryFieldList) {
        this.auxiliaryFieldList = auxiliaryFieldList;
    }

    @Override
    public String toString() {
        return "FundPlanSystem{id=" + id + ", number='" + number + "', name='" + name + "'}";
    }
}
