/*
 * Counterparty types of an income/expense bill as stored in "opusertype"; the codes are the
 * entity keys of the counterparty type options (bos_org is a company).
 */
package kd.tmc.fpm.common.enums;

/**
 * 往来类型
 */
public enum InoutOpUserTypeEnum {

    BOS_ORG("bos_org");

    private final String code;

    InoutOpUserTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
