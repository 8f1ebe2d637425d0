/*
 * One field mapping of a smart collection scheme: the target bill field and how its value is got
 * (a constant, a source bill field, or a calculation formula).
 */
package kd.tmc.fpm.business.service.ie.gather.model;

import java.io.Serializable;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;

public class FieldMapRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    // 目标单字段
    private String targetFieldName;

    // 取值方式
    private GetValueTypeEnum getValueType;

    // 取值表达式（常量值或公式条件）
    private String getValExpress;

    // 来源单字段
    private String sourceFieldTag;

    // 是否监听源单字段变化
    private boolean sync;

    public String getTargetFieldName() {
        return targetFieldName;
    }

    public void setTargetFieldName(String targetFieldName) {
        this.targetFieldName = targetFieldName;
    }

    public GetValueTypeEnum getGetValueType() {
        return getValueType;
    }

    public void setGetValueType(GetValueTypeEnum getValueType) {
        this.getValueType = getValueType;
    }

    public String getGetValExpress() {
        return getValExpress;
    }

    public void setGetValExpress(String getValExpress) {
        this.getValExpress = getValExpress;
    }

    public String getSourceFieldTag() {
        return sourceFieldTag;
    }

    public void setSourceFieldTag(String sourceFieldTag) {
        this.sourceFieldTag = sourceFieldTag;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }
}
