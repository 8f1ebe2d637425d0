/*
 * What a template is used for: planning, summary plans, or analysis. The number is the
 * "templateuses" code, the same codes as TemplateUsesEnum.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 模板用途
 */
public enum TemplateUseType implements ITypeEnum {

    PLANING("1"),
    SUMMARY("2"),
    ANALYSIS("3");

    private final String number;

    TemplateUseType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public boolean isPlan() {
        return this == PLANING;
    }

    public boolean isSummary() {
        return this == SUMMARY;
    }
}
