/*
 * What an auxiliary field of a report is used for; the number is the "usetype" code
 * of the auxiliary base data.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 辅助字段用途
 */
public enum AuxiliaryFieldsUseType implements ITypeEnum {

    EXEC_DEVIATION_ANALYSIS("exec_deviation_analysis");

    private final String number;

    AuxiliaryFieldsUseType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
