/*
 * Consumes FPM_SUMPLAN_SUM messages whose content is the list of summary plan record ids saved
 * when reports were generated. Each record gets the data of its lower plans summed in. The
 * tracking tmc_mq_record row is set to FIN, or to ERR on any exception; the message is always acked.
 */
package kd.tmc.fpm.business.mq;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.property.TMCMQRecordProp;

/**
 * 计划汇总 消费者
 */
public class ReportSummaryConsumer extends AbstractMessageConsumer {

    private ISumPlanBizService sumPlanBizService = new SumPlanBizServiceImpl();

    @Override
    public boolean canApply(String type) {
        return MQBusinessTypeEnum.FPM_SUMPLAN_SUM.getValue().equals(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessage(Object message, String id, boolean b, MessageAcker messageAcker) {
        TMCMQMessage tmcmqMessage = (TMCMQMessage) message;
        DynamicObject record = BusinessDataServiceHelper.loadSingle(tmcmqMessage.getMqRecordId(), "tmc_mq_record");
        String msgStatus = record.getString(TMCMQRecordProp.HEAD_MSGSTATUS);
        if (!MQMsgStatusEnum.SEND.getValue().equals(msgStatus) && !MQMsgStatusEnum.REP.getValue().equals(msgStatus)) {
            //重复消息或者被标记处理
            messageAcker.ack(id);
            return;
        }
        try {
            List<Long> sumPlanRecordIds = (List<Long>) tmcmqMessage.getMessageContent();
            for (Long sumPlanRecordId : sumPlanRecordIds) {
                FpmOperateResult<Void> result = sumPlanBizService.sumReportSumAllData(sumPlanRecordId);
                if (!result.isSuccess()) {
                    throw new KDBizException(String.join(";", result.getMessageList()));
                }
            }
            updateRecordStatus(record, MQMsgStatusEnum.FIN, null);
        } catch (Exception e) {
            updateRecordStatus(record, MQMsgStatusEnum.ERR, e.getStackTrace());
            logger.error("[ReportSummaryConsumer] >>>>> MQ消费异常：", e);
        }
        messageAcker.ack(id);
    }
}
