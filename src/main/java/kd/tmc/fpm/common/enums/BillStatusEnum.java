/*
 * Bill statuses as stored in "billstatus": saved (A), submitted (B), audited (C).
 */
package kd.tmc.fpm.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {

    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static BillStatusEnum getByCode(String value) {
        // An unknown or null code gives null.
        for (BillStatusEnum e : values()) {
            if (e.getValue().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
