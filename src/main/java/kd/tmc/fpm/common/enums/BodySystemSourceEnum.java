/*
 * Where a plan system came from; MANUAL marks one created or copied by hand.
 */
package kd.tmc.fpm.common.enums;

/**
 * 体系来源
 */
public enum BodySystemSourceEnum {

    MANUAL("manual");

    private final String value;

    BodySystemSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
