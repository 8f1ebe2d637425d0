/*
 * Who runs a report operation: a user operation (OP) or a service call (SERVICE). The number
 * is passed as the "ReportOpType" operate variable.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 报表操作类型
 */
public enum ReportOpType implements ITypeEnum {

    OP("op"),
    SERVICE("service");

    private final String number;

    ReportOpType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
