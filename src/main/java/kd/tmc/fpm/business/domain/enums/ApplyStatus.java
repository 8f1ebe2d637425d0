/*
 * The apply state of an approved-amount record: still applying, or applied.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 申请状态
 */
public enum ApplyStatus implements ITypeEnum {

    APPLYING("applying"),
    APPLIED("applied");

    private final String number;

    ApplyStatus(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
