/*
 * The message object put on an fpm MQ topic: the id of its tmc_mq_record tracking row and the
 * content object the sender passed, unchanged.
 */
package kd.tmc.fpm.business.mq;

import java.io.Serializable;

public class TMCMQMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long mqRecordId;

    private Object messageContent;

    public Long getMqRecordId() {
        return mqRecordId;
    }

    public void setMqRecordId(Long mqRecordId) {
        this.mqRecordId = mqRecordId;
    }

    public Object getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(Object messageContent) {
        this.messageContent = messageContent;
    }
}
