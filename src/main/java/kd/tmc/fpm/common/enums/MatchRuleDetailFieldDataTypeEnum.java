/*
 * Detail field data types of a match rule with the bill property class each one expects.
 * The code is the "datatype" of the detail plan field (the same codes as MemberType).
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * 匹配规则明细字段数据类型
 */
public enum MatchRuleDetailFieldDataTypeEnum {

    BASEDATA("basedata", BasedataProp.class),
    MULBASEDATA("mulbasedata", MulBasedataProp.class),
    DATE("date", DateProp.class),
    AMOUNT("amount", AmountProp.class),
    TEXT("text", TextProp.class),
    ENUM("enum", TextProp.class);

    private final String code;
    private final Class<? extends IDataEntityProperty> dataEntityPropertyClass;

    MatchRuleDetailFieldDataTypeEnum(String code, Class<? extends IDataEntityProperty> dataEntityPropertyClass) {
        this.code = code;
        this.dataEntityPropertyClass = dataEntityPropertyClass;
    }

    public Class<? extends IDataEntityProperty> getDataEntityPropertyClass() {
        return dataEntityPropertyClass;
    }

    public static MatchRuleDetailFieldDataTypeEnum getMatchRuleDetailFieldDataTypeEnum(String value) {
        // An unknown or null code gives null.
        for (MatchRuleDetailFieldDataTypeEnum e : values()) {
            if (e.code.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
