/*
 * One optional dimension of a balance detail row, together with the member chosen for it, each
 * given as code and name. Instances go into BalanceQueryResultDetail's optional dimension list and
 * hold no logic.
 */
package kd.tmc.fpm.business.dataproc.openapi.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 可选维度
 */
@ApiModel
public class OptionDim implements Serializable {

    /**
     * Identifies the dimension itself, while memberNumber below identifies the chosen member of
     * that dimension.
     */
    @ApiParam("可选维度编码")
    private String optionDimNumber;

    @ApiParam("可选维度名称")
    private String optionDimName;

    /**
     * Neither code is checked against the other, so any pairing the caller sets is kept as given.
     */
    @ApiParam("可选维度成员编码")
    private String memberNumber;

    @ApiParam("可选维度成员名称")
    private String memberName;

    @SdkDeprecated
    public String getOptionDimNumber() {
        return optionDimNumber;
    }

    public void setOptionDimNumber(String optionDimNumber) {
        this.optionDimNumber = optionDimNumber;
    }

    public String getOptionDimName() {
        return optionDimName;
    }

    public void setOptionDimName(String optionDimName) {
        this.optionDimName = optionDimName;
    }

    @SdkDeprecated
    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }
}
