/*
 * Serializable input for querying dimension codes: it names one dimension by code and type,
 * optionally a detail-plan field, and the member codes to look up. It only holds values and
 * validates nothing itself.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * 维度编码查询，query 入参对象
 */
public class DimCodeQueryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam(value = "维度编码",required = true,example = "Subjects")
    private String dimCode;

    /**
     * Marked required for the API; it tells whether the code refers to a dimension or to a
     * detail-plan field.
     */
    @ApiParam(value = "维度类型 （维度、明细计划字段）",required = true)
    private DimensionType dimType;

    @ApiParam(value = "明细计划字段")
    private DetailDimType detailDimType;

    /**
     * Optional member codes; the setter stores the caller's list itself, so later changes to that
     * list are seen here, and null or empty is kept as given.
     */
    @ApiParam(value = "维度成员编码",example = "CF02-001-001")
    private List<String> memberCodeList;

    public String getDimCode() {
        return dimCode;
    }

    public void setDimCode(String dimCode) {
        this.dimCode = dimCode;
    }

    public DimensionType getDimType() {
        return dimType;
    }

    public void setDimType(DimensionType dimType) {
        this.dimType = dimType;
    }

    public DetailDimType getDetailDimType() {
        return detailDimType;
    }

    public void setDetailDimType(DetailDimType detailDimType) {
        this.detailDimType = detailDimType;
    }

    public List<String> getMemberCodeList() {
        return memberCodeList;
    }

    public void setMemberCodeList(List<String> memberCodeList) {
        this.memberCodeList = memberCodeList;
    }
}
