/*
 * Template types as stored in "templatetype"; the codes are shared with the domain TemplateType.
 */
package kd.tmc.fpm.common.enums;

/**
 * 模板类型
 */
public enum TemplateTypeEnum {

    FIXED("fixed"),
    DETAIL("detail");

    private final String value;

    TemplateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isDetail(String value) {
        return DETAIL.value.equals(value);
    }
}
