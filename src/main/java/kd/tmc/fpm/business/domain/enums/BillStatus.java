/*
 * The bill status of a plan change (adjust) record: staged, committed or audited, with the
 * "billstatus" codes A/B/C.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 调整单据状态
 */
public enum BillStatus implements ITypeEnum {

    STAGE("A"),
    COMMITTED("B"),
    AUDITED("C");

    private final String number;

    BillStatus(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
