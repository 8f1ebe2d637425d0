/*
 * How a match rule maps a bill value to a member: equal, or contains. The code is the stored
 * map relation value.
 */
package kd.tmc.fpm.common.enums;

/**
 * 映射关系
 */
public enum MatchRuleMapRelationEnum {

    EQUALS("equals"),
    CONTAINS("contains");

    private final String code;

    MatchRuleMapRelationEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
