/*
 * Criteria for a report data query against the multidimensional cube (Shrek): the system, the
 * dimensions with their member ids, how hidden dimensions are read, and flag, amount unit and
 * report period filters.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * 多维数据库报表数据查询参数
 */
public class ShrekReportDataQueryDTO implements Serializable {

    /**
     * A fixed version id keeps serialized instances readable by Java serialization when the class
     * changes in compatible ways.
     */
    private static final long serialVersionUID = 1L;

    // 体系
    private FundPlanSystem system;

    // 查询维度
    private List<Dimension> dimIdList;

    // 维度成员id，与维度按位置对应
    private List<List<Object>> dimValIdList;

    // 需查询全部成员（含空成员）的维度id
    private Set<Long> queryAllDimensionIds;

    // 隐藏维度是否查询全部成员数据（否则取根成员）
    private boolean queryAllDimData;

    // 是否动态计算
    private boolean dynamicCalculate;

    // 生效标识
    private Boolean effectFlag;

    // 生效标识（多个）
    private List<String> effectFlags;

    // 是否主表
    private Boolean mainTable;

    // 金额单位
    private List<String> amountUnitList;

    // 编报类型
    private Long reportPeriodId;

    // 编报类型（多个）
    private List<Long> reportPeriodList;

    public FundPlanSystem getSystem() {
        return system;
    }

    /**
     * Stores the reference as given; a system changed later by the caller is seen through this
     * object too.
     */
    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public List<Dimension> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<Dimension> dimIdList) {
        this.dimIdList = dimIdList;
    }

    /**
     * Index i holds the member ids of the dimension at index i of getDimIdList; nothing here
     * checks that the two lists have the same length, so the caller keeps them aligned.
     */
    public List<List<Object>> getDimValIdList() {
        return dimValIdList;
    }

    public void setDimValIdList(List<List<Object>> dimValIdList) {
        this.dimValIdList = dimValIdList;
    }

    public Set<Long> getQueryAllDimensionIds() {
        return queryAllDimensionIds;
    }

    public void setQueryAllDimensionIds(Set<Long> queryAllDimensionIds) {
        this.queryAllDimensionIds = queryAllDimensionIds;
    }

    /**
     * A primitive, so an instance never set reads false, which by the field note means hidden
     * dimensions read their root member.
     */
    public boolean isQueryAllDimData() {
        return queryAllDimData;
    }

    public void setQueryAllDimData(boolean queryAllDimData) {
        this.queryAllDimData = queryAllDimData;
    }

    /**
     * Also a primitive that defaults to false when not set.
     */
    public boolean isDynamicCalculate() {
        return dynamicCalculate;
    }

    public void setDynamicCalculate(boolean dynamicCalculate) {
        this.dynamicCalculate = dynamicCalculate;
    }

    /**
     * A wrapper, so null means not given and is distinct from false; unboxing it straight into a
     * boolean throws NullPointerException when unset.
     */
    public Boolean getEffectFlag() {
        return effectFlag;
    }

    public void setEffectFlag(Boolean effectFlag) {
        this.effectFlag = effectFlag;
    }

    /**
     * Kept apart from getEffectFlag; the class neither merges nor checks the two, so both may be
     * set at once.
     */
    public List<String> getEffectFlags() {
        return effectFlags;
    }

    public void setEffectFlags(List<String> effectFlags) {
        this.effectFlags = effectFlags;
    }

    /**
     * Null when not set, like the other wrapper filters here.
     */
    public Boolean getMainTable() {
        return mainTable;
    }

    public void setMainTable(Boolean mainTable) {
        this.mainTable = mainTable;
    }

    public List<String> getAmountUnitList() {
        return amountUnitList;
    }

    public void setAmountUnitList(List<String> amountUnitList) {
        this.amountUnitList = amountUnitList;
    }

    /**
     * Single id and list of ids are held separately, like the effect flags, with no link between
     * them.
     */
    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public List<Long> getReportPeriodList() {
        return reportPeriodList;
    }

    public void setReportPeriodList(List<Long> reportPeriodList) {
        this.reportPeriodList = reportPeriodList;
    }
}
