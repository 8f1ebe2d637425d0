/*
 * The outcome of one inspection run; a compare handler sets EXCEPTION when it finds a
 * difference between stored and recomputed amounts.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 巡检执行结果
 */
public enum InspectionExecResult implements ITypeEnum {

    EXCEPTION("exception");

    private final String number;

    InspectionExecResult(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
