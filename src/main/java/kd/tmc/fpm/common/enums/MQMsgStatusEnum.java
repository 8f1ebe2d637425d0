/*
 * The send status of an MQ record: sent, resent (REP), finished or failed (ERR).
 */
package kd.tmc.fpm.common.enums;

/**
 * 消息状态
 */
public enum MQMsgStatusEnum {

    SEND("send"),
    REP("rep"),
    FIN("fin"),
    ERR("err");

    private final String value;

    MQMsgStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
