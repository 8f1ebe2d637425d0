/*
 * Serializable open-API result holding one auxiliary entry: the code of its auxiliary type and its
 * content, both plain strings stored and returned by paired accessors without any checks.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 辅助信息编码结果对象
 */
@ApiModel
public class AuxiliaryDataCodeResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Tells which auxiliary type the content belongs to; it stays null until set.
     */
    @ApiParam("辅助类型编码")
    private String auxiliaryTypeCode;

    @ApiParam("辅助信息内容")
    private String content;

    public String getAuxiliaryTypeCode() {
        return auxiliaryTypeCode;
    }

    public void setAuxiliaryTypeCode(String auxiliaryTypeCode) {
        this.auxiliaryTypeCode = auxiliaryTypeCode;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
