/*
 * Template uses as stored in "templateuses" for the analysis (multidimensional analysis) and
 * statistic (synthesis query) templates; the codes continue those of the domain TemplateUseType.
 */
package kd.tmc.fpm.common.enums;

/**
 * 模板用途
 */
public enum TemplateUsesEnum {

    ANALYSIS("3"),
    STATISTIC("4");

    private final String value;

    TemplateUsesEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
