/*
 * The dimension levels a template checks on row dimension settings.
 */
package kd.tmc.fpm.common.enums;

/**
 * 维度层级
 */
public enum DimLevelEnum {

    TWO(2),
    THREE(3);

    private final Integer value;

    DimLevelEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
