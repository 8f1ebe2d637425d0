/*
 * The range of business base data a dimension member maps to: the data itself or the data
 * with its sub levels. The value is the stored "bizbdrange" code.
 */
package kd.tmc.fpm.common.enums;

/**
 * 业务资料范围
 */
public enum BizBDRangeEnum {

    SUBLEVEL("sublevel");

    private final String value;

    BizBDRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
