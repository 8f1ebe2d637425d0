/*
 * The member scope of a template dimension as stored on the template; the values are the
 * same codes as the domain TemplateDimMemScopeType.
 */
package kd.tmc.fpm.common.enums;

/**
 * 维度成员范围
 */
public enum DimensionMemberScopeEnum {

    FIXED_MEMBER("fixed");

    private final String value;

    DimensionMemberScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
