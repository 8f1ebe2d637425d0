/*
 * Approval statuses of an income/expense collection bill as stored in "approvalstatus".
 */
package kd.tmc.fpm.common.enums;

/**
 * 报批状态
 */
public enum InoutCollectApprovalStatusEnum {

    NOT_APPROVAL("notapproval"),
    APPROVED("approved");

    private final String code;

    InoutCollectApprovalStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
