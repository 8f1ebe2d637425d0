/*
 * The reference amounts shown on a plan change sheet. Each value is the number of the
 * matching member of the adjust-data-type dimension, so sheet columns are found by member number.
 */
package kd.tmc.fpm.business.mvc.enums;

/**
 * 计划调整参考指标
 */
public enum PlanChangeReferIndex {

    // 调整前审批中金额
    CURRENTPLANAMT("CurrentPlanAmt"),
    // 调整金额
    ADJUSTAMT("AdjustAmt"),
    // 计划额度
    PLANAMT("PlanAmt"),
    // 预占用额度
    LOCKAMT("LockAmt"),
    // 已执行额度
    REALAMT("RealAmt"),
    // 可用额度
    AVAILABLEAMT("AvailableAmt"),
    // 调整后可用额度
    ADJUSTEDAVAILABLEAMT("AdjustedAvailableAmt");

    private final String value;

    PlanChangeReferIndex(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
