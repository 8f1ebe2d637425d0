/*
 * Bill states used as query conditions on the "billstatus" field of reports; the number is
 * the stored code (the same codes as BillStatusEnum and ReportProcessStatus).
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 单据状态
 */
public enum BillState implements ITypeEnum {

    AUDITED("C");

    private final String number;

    BillState(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
