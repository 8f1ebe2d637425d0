/*
 * Data types of detail dimension columns in a detail template. The numbers are the
 * "datatype" codes of detail plan fields (the same codes MemberType uses).
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 明细数据类型
 */
public enum DetailDataType implements ITypeEnum {

    AMOUNT("amount"),
    BASEDATA("basedata"),
    DATE("date"),
    MUTIBASEDATA("mulbasedata");

    private final String number;

    DetailDataType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
