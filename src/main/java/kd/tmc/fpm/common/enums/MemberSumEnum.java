/*
 * How a member adds into its parent; PLUS adds it. The code is the stored "sumtype".
 */
package kd.tmc.fpm.common.enums;

/**
 * 汇总方式
 */
public enum MemberSumEnum {

    PLUS("plus");

    private final String code;

    MemberSumEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
