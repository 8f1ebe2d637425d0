/*
 * What smart value fetching on a template fills; FILLPLANAMT fills the plan amount.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 智能取数设置
 */
public enum TemplateSmartGetValSetType implements ITypeEnum {

    FILLPLANAMT("fillplanamt");

    private final String number;

    TemplateSmartGetValSetType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
