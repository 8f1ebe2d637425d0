/*
 * The bill property class a main dimension expects when a match rule maps it to a bill
 * field. The code is the DimsionEnums number; periods map to date fields, metrics to any field (text), the
 * other dimensions to base data fields.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;

/**
 * 匹配规则维度数据类型
 */
public enum MatchRuleDimensionDataTypeEnum {

    ORG("Org", BasedataProp.class),
    PERIOD("Period", DateProp.class),
    SUBJECT("Subjects", BasedataProp.class),
    CURRENCY("Currency", BasedataProp.class),
    SETTLEMENT_TYPE("Settlement Method", BasedataProp.class),
    COMPANY("Company", BasedataProp.class),
    METRIC("Metric", TextProp.class),
    CUSTOM("Custom", BasedataProp.class);

    private final String code;
    private final Class<? extends IDataEntityProperty> dataPropertyClass;

    MatchRuleDimensionDataTypeEnum(String code, Class<? extends IDataEntityProperty> dataPropertyClass) {
        this.code = code;
        this.dataPropertyClass = dataPropertyClass;
    }

    public Class<? extends IDataEntityProperty> getDataPropertyClass() {
        return dataPropertyClass;
    }

    public static MatchRuleDimensionDataTypeEnum getMatchRuleDimensionDataTypeEnum(String value) {
        // An unknown or null code gives null.
        for (MatchRuleDimensionDataTypeEnum e : values()) {
            if (e.code.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
