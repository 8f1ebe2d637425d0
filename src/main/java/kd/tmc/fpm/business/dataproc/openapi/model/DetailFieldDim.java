/*
 * One detail-field dimension of a balance detail row: the detail field given by code and name, and
 * the value the row holds for it. Instances go into BalanceQueryResultDetail's detail dimension list.
 */
package kd.tmc.fpm.business.dataproc.openapi.model;

import java.io.Serializable;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class DetailFieldDim implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("明细维度编码")
    private String detailFieldNumber;

    @ApiParam("明细维度名称")
    private String detailFieldName;

    @ApiParam("明细维度值")
    private String value;

    public String getDetailFieldNumber() {
        return detailFieldNumber;
    }

    public void setDetailFieldNumber(String detailFieldNumber) {
        this.detailFieldNumber = detailFieldNumber;
    }

    public String getDetailFieldName() {
        return detailFieldName;
    }

    public void setDetailFieldName(String detailFieldName) {
        this.detailFieldName = detailFieldName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
