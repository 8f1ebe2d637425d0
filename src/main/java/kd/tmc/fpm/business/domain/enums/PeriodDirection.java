/*
 * For balance subjects, whether the subject takes the value at the beginning or at the end
 * of the period.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 期初期末
 */
public enum PeriodDirection implements ITypeEnum {

    BEGINNING("beginning"),
    ENDING("ending");

    private final String number;

    PeriodDirection(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public boolean isBeginning() {
        return this == BEGINNING;
    }
}
