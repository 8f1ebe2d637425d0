/*
 * The ways a plan change adjusts amounts: added on top of the plan or moved within it.
 * Numbers are the same codes as the shared AdjustTypeEnum, so ITypeEnum.getByNumber maps one to the other.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 调整方式
 */
public enum AdjustType implements ITypeEnum {

    AMOUNT_ADDITIONAL("additional"),
    AMOUNT_WITHIN("within");

    private final String number;

    AdjustType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
