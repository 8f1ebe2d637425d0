/*
 * The business status of an MQ record; TODO until a consumer has handled it.
 */
package kd.tmc.fpm.common.enums;

/**
 * 消息业务状态
 */
public enum MQMsgBusinessStatusEnum {

    TODO("todo");

    private final String value;

    MQMsgBusinessStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
