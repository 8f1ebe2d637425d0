/*
 * The result of syncing one org member's number and name from its source org: no change,
 * success, or an exception.
 */
package kd.tmc.fpm.common.enums;

/**
 * 组织信息更新结果
 */
public enum OrgInfoUpdateResultEnum {

    NONE("none"),
    SUCCESS("success"),
    EXCEPTION("exception");

    private final String number;

    OrgInfoUpdateResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
