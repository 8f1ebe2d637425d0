package kd.tmc.fpm.business.mq;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.enums.MQMsgBusinessStatusEnum;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.property.TMCMQRecordProp;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * TMC的MQ发消息
 *
 */
public class TMCMQPublisher {

    private final static Log logger = LogFactory.getLog(ReportSummaryConsumer.class);

    private static final String FPM_DEFAULT_TOPIC = "fpm.fpm_queue";

    private static final String APPID = "fpm";

    /**
     * Returns the id of the tracking row, which is the same id that consumers receive in the
     * message.
     */
    public static Long sendFpmDefaultMsg(MQBusinessTypeEnum businessType, Object messageContent) {
        TMCMQPublisher tmcmqPublisher = new TMCMQPublisher();
        TMCMQSendDTO tmcmqSendDTO = new TMCMQSendDTO();
        tmcmqSendDTO.setAppId(APPID);
        tmcmqSendDTO.setBusinessType(businessType);
        tmcmqSendDTO.setMsgContent(messageContent);
        tmcmqSendDTO.setTopicName(FPM_DEFAULT_TOPIC);
        return tmcmqPublisher.sendMsg(tmcmqSendDTO);
    }


    /**
     * 保存消息记录后在数据库事务中发布消息，失败时回滚并标记记录异常
     *
     * @param tmcmqSendDTO 消息参数
     * @return java.lang.Long 消息记录ID
     */
    public Long sendMsg(TMCMQSendDTO tmcmqSendDTO) {
        // The row is saved before the transaction block opens, so its id exists both for the
        // message and for the error update after a failed publish.
        Long mqRecordId = saveMQRecord(tmcmqSendDTO);
        // The publisher is created after the row is saved and is closed in the finally block,
        // whether publishing succeeds or fails.
        MessagePublisher messagePublisher = MQFactory.get().createSimplePublisher("tmc",tmcmqSendDTO.getTopicName());
        Exception publishException = null;
        try(TXHandle txHandle = TX.required()){
            try {
                TMCMQMessage tmcmqMessage = new TMCMQMessage();
                tmcmqMessage.setMqRecordId(mqRecordId);
                tmcmqMessage.setMessageContent(tmcmqSendDTO.getMsgContent());
                messagePublisher.publishInDbTranscation("tmc", tmcmqMessage);
            }catch (Exception e) {
                txHandle.markRollback();
                publishException = e;
            }
            finally {
                messagePublisher.close();
            }
        }
        if (publishException != null) {
            // The status update runs after the transaction block above has rolled back, so the
            // rollback does not undo it; inside a caller's transaction it joins that transaction.
            updateRecordStatus(mqRecordId, MQMsgStatusEnum.ERR, publishException);
            // Only the exception's message text is carried into the KDBizException.
            throw new KDBizException(publishException.getMessage());
        }
        return mqRecordId;
    }

    /**
     * 保存消息记录
     * businessType:  消息所发生的业务场景，处理时根据此字段选择不同的处理器
     * messageContent： 消息内容，非字符串内容序列化为JSON后保存
     * @param tmcmqSendDTO
     * @return java.lang.Long
     */
    private Long saveMQRecord(TMCMQSendDTO tmcmqSendDTO) {
        Object message = tmcmqSendDTO.getMsgContent();
        // The id is generated from the entity's alias and is also used as the billno.
        Long recordPk = DB.genLongId(EntityMetadataCache.getDataEntityType("tmc_mq_record").getAlias());
        DynamicObject mqRecord = BusinessDataServiceHelper.newDynamicObject("tmc_mq_record");
        mqRecord.set("id",recordPk);
        mqRecord.set("billno", recordPk);
        mqRecord.set(TMCMQRecordProp.HEAD_BUSINESSTYPE,tmcmqSendDTO.getBusinessType().getValue());
        mqRecord.set(TMCMQRecordProp.HEAD_MSGSTATUS, MQMsgStatusEnum.SEND.getValue());
        mqRecord.set(TMCMQRecordProp.HEAD_BUSINESSSTATUS, MQMsgBusinessStatusEnum.TODO.getValue());
        mqRecord.set(TMCMQRecordProp.HEAD_TOPICNAME,tmcmqSendDTO.getTopicName());
        // String content is stored unchanged, for example the fixed-frequency consumer's JSON map.
        // Other objects, such as GenReportConsumer's Long id, are serialized to JSON. The message
        // itself always carries the original object.
        String msgInfoTag = (message instanceof String) ? (String) message : SerializationUtils.toJsonString(message);
        mqRecord.set(TMCMQRecordProp.HEAD_MSGINFO_TAG, msgInfoTag);
        SaveServiceHelper.save(new DynamicObject[]{mqRecord});
        return recordPk;
    }

    /**
     * 如果外部开事物，有异常请上抛
     */
    private void updateRecordStatus(Object recordPk, MQMsgStatusEnum msgStatus, Object errInfo) {
        try  {
            // The row is reloaded by id so that only the status and error fields change on the
            // latest stored data.
            DynamicObject recordObj = TmcDataServiceHelper.loadSingle(recordPk, "tmc_mq_record");
            recordObj.set(TMCMQRecordProp.HEAD_MSGSTATUS, msgStatus.getValue());
            if (errInfo != null) {
                String errorMsgTag = FpmSerializeUtil.serialize(errInfo);
                TextProp property = (TextProp) recordObj.getDataEntityType().getProperties().get("errormsg");
                // The errormsg field gets the serialized error cut to the property's maximum
                // length, and the tag field keeps the full text. Example: with a maximum of 255, a
                // 400-character error stores 255 characters in errormsg and 400 in the tag.
                int maxLength = property.getMaxLenth();
                String errMsg = errorMsgTag;
                if (errorMsgTag != null && errorMsgTag.length() > maxLength) {
                    errMsg = errorMsgTag.substring(0, maxLength);
                }
                recordObj.set(TMCMQRecordProp.HEAD_ERRORMSG,errMsg);
                recordObj.set(TMCMQRecordProp.HEAD_ERRORMSG_TAG, errorMsgTag);
            }
            SaveServiceHelper.update(recordObj);
        } catch (Exception e) {
            logger.error("mqRecord updateStatus error:",e);
            // The exception is rethrown after logging so that a caller running inside its own
            // transaction sees the failure.
            throw e;
        }
    }


}
