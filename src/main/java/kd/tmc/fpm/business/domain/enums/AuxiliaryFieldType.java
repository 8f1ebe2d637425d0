/*
 * Kinds of auxiliary fields carried by a plan change record.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 辅助字段类型
 */
public enum AuxiliaryFieldType implements ITypeEnum {

    ADJUST_REASON("adjust_reason");

    private final String number;

    AuxiliaryFieldType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
