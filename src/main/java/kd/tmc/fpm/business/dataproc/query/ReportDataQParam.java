/*
 * Bundles the criteria for querying report data by internal IDs: a system, a period, organisation,
 * currency and subject ID lists, a detail switch, a source string, and dimension filters. Each
 * dimension filter is a DimBaseInfo entry paired by position with a list of values. It is a plain
 * holder whose setters store arguments as given, so what a null or empty list means is left to
 * whatever consumes the parameters.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * 报表数据查询参数
 */
@ApiModel
public class ReportDataQParam implements Serializable {

    /**
     * 体系ID
     */
    @ApiParam("体系ID")
    private Long systemId;
    /**
     * 维度ID列表
     */
    @ApiParam("维度ID列表")
    private List<DimBaseInfo> dimIdList;
    /**
     * 维度成员值列表（与维度ID列表上下标一一对应）
     */
    @ApiParam("维度成员值列表")
    private List<List<Object>> dimValList;
    /**
     * 编报期间ID
     */
    @ApiParam("编报期间ID")
    private Long reportPeriodId;
    /**
     * 编报主体ID
     */
    @ApiParam("编报主体")
    private List<Long> reportOrgIds;
    /**
     * 币种ID
     */
    @ApiParam("币种ID")
    private List<Long> currencyIds;
    /**
     * 科目ID
     */
    @ApiParam("科目ID")
    private List<Long> subjectIds;
    /**
     * 查询明细标识
     */
    @ApiParam("是否查询明细")
    private Boolean queryDetail;
    /**
     * 来源
     */
    @ApiParam("来源")
    private String resource;

    public Long getSystemId() {
        return systemId;
    }

    @SdkDeprecated
    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    /**
     * Each DimBaseInfo names a dimension by ID and says whether it is an ordinary dimension or a
     * detail plan field.
     */
    public List<DimBaseInfo> getDimIdList() {
        return dimIdList;
    }

    @SdkDeprecated
    public void setDimIdList(List<DimBaseInfo> dimIdList) {
        this.dimIdList = dimIdList;
    }

    /**
     * Each outer entry is itself a list, so one dimension in dimIdList can be matched against
     * several member values at the same index.
     */
    public List<List<Object>> getDimValList() {
        return dimValList;
    }

    @SdkDeprecated
    public void setDimValList(List<List<Object>> dimValList) {
        this.dimValList = dimValList;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    @SdkDeprecated
    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    /**
     * Organisation, currency and subject filters are lists so one query can cover several IDs at
     * once.
     */
    public List<Long> getReportOrgIds() {
        return reportOrgIds;
    }

    @SdkDeprecated
    public void setReportOrgIds(List<Long> reportOrgIds) {
        this.reportOrgIds = reportOrgIds;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    @SdkDeprecated
    public void setCurrencyIds(List<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    @SdkDeprecated
    public List<Long> getSubjectIds() {
        return subjectIds;
    }

    public void setSubjectIds(List<Long> subjectIds) {
        this.subjectIds = subjectIds;
    }

    /**
     * queryDetail is a boxed Boolean that stays null until set, so using this result directly in
     * an if or a negation throws NullPointerException when it was never set.
     */
    public Boolean isQueryDetail() {
        return queryDetail;
    }

    @SdkDeprecated
    public void setQueryDetail(Boolean queryDetail) {
        this.queryDetail = queryDetail;
    }

    /**
     * resource is free text; this class applies no check and no fixed set of values to it.
     */
    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * Identifies one dimension in a query: id holds the dimension ID, dimType separates ordinary
     * dimensions from detail plan fields, and detailDimType names which detail plan field is
     * meant.
     */
    @ApiModel
    public static class DimBaseInfo implements Serializable{

        @ApiParam("维ID")
        private Long id;
        /**
         * 维度类型
         */
        @ApiParam("维度类型 （维度、明细计划字段）")
        private DimensionType dimType;
        /**
         * 明细计划字段
         */
        @ApiParam("明细计划字段")
        private DetailDimType detailDimType;

        @SdkDeprecated
        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public DimensionType getDimType() {
            return dimType;
        }

        @SdkDeprecated
        public void setDimType(DimensionType dimType) {
            this.dimType = dimType;
        }

        public DetailDimType getDetailDimType() {
            return detailDimType;
        }

        @SdkDeprecated
        public void setDetailDimType(DetailDimType detailDimType) {
            this.detailDimType = detailDimType;
        }
    }
}
