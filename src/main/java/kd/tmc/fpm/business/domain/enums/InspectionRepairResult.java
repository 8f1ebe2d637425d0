/*
 * The repair state of an inspection log row: waiting for repair or repaired. The number is
 * the stored repair-result code.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 巡检修复结果
 */
public enum InspectionRepairResult implements ITypeEnum {

    PENDING("pending"),
    REPAIRED("repaired");

    private final String number;

    InspectionRepairResult(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
