/*
 * The flow kinds of a subject: inflow, outflow and balance. Each kind stands as a virtual
 * member under the subject dimension, so it has a fixed virtual id (negative, so it never meets a
 * stored member id) and a number that FlowEnum shares.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 流向
 */
public enum FlowType implements ITypeEnum {

    INFLOW("inflow", -1L),
    OUTFLOW("outflow", -2L),
    BALANCE("balance", -3L);

    private final String number;
    private final Long virtualId;

    FlowType(String number, Long virtualId) {
        this.number = number;
        this.virtualId = virtualId;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public Long getVirtualId() {
        return virtualId;
    }
}
