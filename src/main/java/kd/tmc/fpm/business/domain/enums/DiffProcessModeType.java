/*
 * How an internal cancel rule handles a difference between the two sides of a
 * subject pair; read from the rule's "mode" code through ITypeEnum.getByNumber.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 差异处理方式
 */
public enum DiffProcessModeType implements ITypeEnum {

    NONE("none"),
    DIFF_TO_SELF("self"),
    DIFF_TO_OPPOSITE("opposite");

    private final String number;

    DiffProcessModeType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
