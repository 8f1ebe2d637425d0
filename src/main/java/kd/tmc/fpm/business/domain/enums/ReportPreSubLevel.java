/*
 * From which org level down a preparation controls the reporting orgs; the number is the
 * level.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 下级层级
 */
public enum ReportPreSubLevel implements ITypeEnum {

    TWO_AND_BELOW("2"),
    THREE_AND_BELOW("3"),
    FOUR_AND_BELOW("4"),
    FIVE_AND_BELOW("5"),
    SIX_AND_BELOW("6");

    private final String number;

    ReportPreSubLevel(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
