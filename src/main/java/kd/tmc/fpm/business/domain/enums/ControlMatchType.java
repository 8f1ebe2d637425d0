/*
 * How a bill field value is matched against a dimension member in control matching:
 * equal values, or the bill value contains the member.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 控制匹配方式
 */
public enum ControlMatchType {

    EQUALS,
    CONTAIN;
}
