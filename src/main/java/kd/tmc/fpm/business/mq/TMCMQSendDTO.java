/*
 * What a sender hands to TMCMQPublisher.sendMsg: app id, business type (picks the consumer),
 * topic name and the message content.
 */
package kd.tmc.fpm.business.mq;

import java.io.Serializable;

import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;

public class TMCMQSendDTO implements Serializable {

    /**
     * Java serialization checks this value on read, so changing it makes instances serialized
     * before the change unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String appId;

    /**
     * Carries the enum constant itself, so the enum's own serialization rules apply to it when the
     * DTO is serialized.
     */
    private MQBusinessTypeEnum businessType;

    private String topicName;

    /**
     * Typed Object, so when the DTO is Java-serialized the content must itself be Serializable, or
     * writing throws NotSerializableException.
     */
    private Object msgContent;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public MQBusinessTypeEnum getBusinessType() {
        return businessType;
    }

    public void setBusinessType(MQBusinessTypeEnum businessType) {
        this.businessType = businessType;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public Object getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(Object msgContent) {
        this.msgContent = msgContent;
    }
}
