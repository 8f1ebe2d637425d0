/*
 * One dimension as a template places it: the dimension id, name and type, where it sits (page, row or
 * column), its level and sequence, the member ids in scope and how the scope was chosen, and display
 * flags (visible, expanded, summed, total row, detail or virtual dimension).
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;

/**
 * 模板维度
 */
public class TemplateDim implements Serializable {

    /**
     * ReportTemplate.buildPageDimAndValGroup lists this id for each page dimension, in page order,
     * on the left side of its result.
     */
    private Long dimensionId;

    private String dimensionName;

    /**
     * AnalysisReportDataBuildFactory builds one template dimension per type it needs: ORG,
     * SUBJECTS, CURRENCY, COMPANY and SETTLEMENT_TYPE as rows, and PERIOD as the column.
     */
    private DimensionType dimType;

    //所在位置: 页面/行/列
    private DimLocation location;

    //层级
    private int level;

    //序号
    private int sequence;

    //成员范围
    private List<Long> memberScope;

    /**
     * Stored next to memberScope. ReportTemplate combines the scope list itself and never reads
     * this type.
     */
    private TemplateDimMemScopeType scopeType;

    /**
     * For a column dimension, this flag decides whether it adds a header row in
     * ReportTemplate.getDataStartRow. A hidden column dimension takes no row.
     */
    private boolean visible;

    //展开
    private boolean expand;

    //包含合计
    private boolean includeSum;

    //包含小计
    private boolean includeSubSum;

    //合计行
    private boolean totalRow;

    //虚拟维度
    private boolean viDim;

    //明细维度
    private boolean detailDim;

    private DetailDimType detailDimType;

    private DetailDataType detailDataType;

    //明细维度的基础资料类型
    private String baseDataType;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public DimensionType getDimType() {
        return dimType;
    }

    public void setDimType(DimensionType dimType) {
        this.dimType = dimType;
    }

    public DimLocation getLocation() {
        return location;
    }

    /**
     * A primitive int, so it reads 0 until setLevel is called.
     */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * A primitive int, so it reads 0 until setSequence is called.
     */
    public int getSequence() {
        return sequence;
    }

    /**
     * Returns the live list, or null if none was set. For page dimensions it must be non-null,
     * because buildPageDimAndValGroup feeds every scope into a cartesian product.
     */
    public List<Long> getMemberScope() {
        return memberScope;
    }

    /**
     * The list is stored as given, so later changes by the caller show up here.
     */
    public void setMemberScope(List<Long> memberScope) {
        this.memberScope = memberScope;
    }

    public TemplateDimMemScopeType getScopeType() {
        return scopeType;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public boolean isIncludeSum() {
        return includeSum;
    }

    public void setIncludeSum(boolean includeSum) {
        this.includeSum = includeSum;
    }

    public boolean isIncludeSubSum() {
        return includeSubSum;
    }

    /**
     * Only has a getter here; this flag is set through deserialization or reflection and not by a
     * setter.
     */
    public boolean isTotalRow() {
        return totalRow;
    }

    public boolean isViDim() {
        return viDim;
    }

    public boolean isDetailDim() {
        return detailDim;
    }

    public void setDetailDim(boolean detailDim) {
        this.detailDim = detailDim;
    }

    public DetailDimType getDetailDimType() {
        return detailDimType;
    }

    public void setDetailDimType(DetailDimType detailDimType) {
        this.detailDimType = detailDimType;
    }

    public DetailDataType getDetailDataType() {
        return detailDataType;
    }

    public void setDetailDataType(DetailDataType detailDataType) {
        this.detailDataType = detailDataType;
    }

    public String getBaseDataType() {
        return baseDataType;
    }

    public void setBaseDataType(String baseDataType) {
        this.baseDataType = baseDataType;
    }

    public void setLocation(DimLocation location) {
        this.location = location;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setViDim(boolean viDim) {
        this.viDim = viDim;
    }

    public void setScopeType(TemplateDimMemScopeType scopeType) {
        this.scopeType = scopeType;
    }
}
