/*
 * Base of the fpm MQ consumers. A subclass says which business type it handles (canApply) and
 * consumes the TMCMQMessage; this class gives it a logger and the update of the tmc_mq_record
 * tracking row (status, and the serialized error for a failure).
 */
package kd.tmc.fpm.business.mq;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.property.TMCMQRecordProp;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

public abstract class AbstractMessageConsumer implements MessageConsumer {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Whether this consumer handles messages of the given business type value.
     */
    public abstract boolean canApply(String type);

    /**
     * Sets the tracking row to the given status; with error info, the serialized text goes to the
     * tag field in full and to errormsg cut to that field's length. The row is saved at once.
     */
    protected void updateRecordStatus(DynamicObject record, MQMsgStatusEnum msgStatus, Object errInfo) {
        record.set(TMCMQRecordProp.HEAD_MSGSTATUS, msgStatus.getValue());
        if (errInfo != null) {
            String errorMsgTag = FpmSerializeUtil.serialize(errInfo);
            String errMsg = errorMsgTag;
            Object property = record.getDataEntityType().getProperties().get(TMCMQRecordProp.HEAD_ERRORMSG);
            if (property instanceof TextProp && errorMsgTag != null && errorMsgTag.length() > ((TextProp) property).getMaxLenth()) {
                errMsg = errorMsgTag.substring(0, ((TextProp) property).getMaxLenth());
            }
            record.set(TMCMQRecordProp.HEAD_ERRORMSG, errMsg);
            record.set(TMCMQRecordProp.HEAD_ERRORMSG_TAG, errorMsgTag);
        }
        SaveServiceHelper.update(record);
    }
}
