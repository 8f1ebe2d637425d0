/*
 * Holds one document field as a name, its value and an optional base-data id, as a mutable
 * serializable carrier.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

public class BizProps implements Serializable {

    /**
     * 单据字段名称
     */
    private String bizProp;

    /**
     * 单据字段值
     */
    private Object value;

    /**
     * 基础资料id
     */
    private Long baseDataId;

    public BizProps() {
    }

    /**
     * Leaves baseDataId null; set it separately when the value refers to base data.
     */
    public BizProps(String bizProp, Object value) {
        this.bizProp = bizProp;
        this.value = value;
    }

    public String getBizProp() {
        return bizProp;
    }

    public void setBizProp(String bizProp) {
        this.bizProp = bizProp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Long getBaseDataId() {
        return baseDataId;
    }

    public void setBaseDataId(Long baseDataId) {
        this.baseDataId = baseDataId;
    }

    @Override
    public String toString() {
        // Used for logging; each field is printed through string concatenation, so null fields
        // show as "null".
        return "BizProps{" +
                "bizProp='" + bizProp + '\'' +
                ", value=" + value + '\'' +
                ", baseDataId=" + baseDataId +
                '}';
    }
}
