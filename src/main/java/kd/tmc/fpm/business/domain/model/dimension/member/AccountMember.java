/*
 * A member of the subjects (account) dimension: its flow direction, input type and, for balance
 * subjects, the period direction and the associated opening-balance subject.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.ReportInputType;

/**
 * 科目成员
 */
public class AccountMember extends DimMember {

    private static final long serialVersionUID = 1L;

    /**
     * 流向
     */
    private FlowType flowType;

    /**
     * 录入方式
     */
    private ReportInputType inputType;

    /**
     * 期初/期末方向，非余额科目为空
     */
    private PeriodDirection periodDirection;

    /**
     * 期末科目关联的期初科目
     */
    private AccountMember associateAccount;

    /**
     * 是否自动带出计划额度
     */
    private boolean planAmtAuto;

    /**
     * 是否期间余额科目（设置了期初/期末方向）
     */
    public boolean isPeriodAccount() {
        // A member counts as a period balance subject exactly when a period direction is set, so
        // setPeriodDirection(null) turns this false again.
        return periodDirection != null;
    }

    public FlowType getFlowType() {
        return flowType;
    }

    public void setFlowType(FlowType flowType) {
        this.flowType = flowType;
    }

    public ReportInputType getInputType() {
        return inputType;
    }

    public void setInputType(ReportInputType inputType) {
        this.inputType = inputType;
    }

    public PeriodDirection getPeriodDirection() {
        return periodDirection;
    }

    /**
     * A non-null value makes isPeriodAccount true; null marks a subject that is not a balance
     * subject.
     */
    public void setPeriodDirection(PeriodDirection periodDirection) {
        this.periodDirection = periodDirection;
    }

    /**
     * Holds the linked opening subject as an AccountMember object, not an id, and is null unless
     * it has been set.
     */
    public AccountMember getAssociateAccount() {
        return associateAccount;
    }

    public void setAssociateAccount(AccountMember associateAccount) {
        this.associateAccount = associateAccount;
    }

    /**
     * A primitive flag that is false until set; it tells whether plan amounts are brought in
     * automatically.
     */
    public boolean isPlanAmtAuto() {
        return planAmtAuto;
    }

    public void setPlanAmtAuto(boolean planAmtAuto) {
        this.planAmtAuto = planAmtAuto;
    }
}
