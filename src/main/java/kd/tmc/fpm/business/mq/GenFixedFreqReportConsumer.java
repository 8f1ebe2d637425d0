/*
 * Consumes messages of the fixed-frequency report generation type. The message carries the id of a
 * tmc_mq_record tracking row, which it loads and checks first. Its content is a JSON map with a
 * report-preparation id and a list of history period member ids. These are turned into a
 * ReportGenerateParam and passed to ReportGenerateServiceImpl. The tracking row is then set to FIN
 * or ERR, and the message is acknowledged in every path.
 */
package kd.tmc.fpm.business.mq;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.mvc.service.report.generate.IReportGenerateService;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateParam;
import kd.tmc.fpm.business.mvc.service.report.generate.impl.ReportGenerateServiceImpl;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.common.property.TMCMQRecordProp;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * 生成资金计划 定期消费者
 */
public class GenFixedFreqReportConsumer extends AbstractMessageConsumer{

    @Override
    public boolean canApply(String type) {
        return MQBusinessTypeEnum.GEN_FIXED_FREQ_REPORT.getValue().equals(type);
    }

    @Override
    public void onMessage(Object message, String id, boolean b, MessageAcker messageAcker) {
        TMCMQMessage tmcmqMessage = (TMCMQMessage) message;
        Long mqRecordId = tmcmqMessage.getMqRecordId();
        DynamicObject record = BusinessDataServiceHelper.loadSingle(mqRecordId, "tmc_mq_record");
        String msgStatus = record.getString(TMCMQRecordProp.HEAD_MSGSTATUS);
        // Only rows still in SEND or REP status are processed. Any other status, such as a row
        // already set to FIN or ERR, means a duplicate or already handled delivery, so it is acked
        // and dropped without generating anything.
        if (!MQMsgStatusEnum.SEND.getValue().equals(msgStatus) && !MQMsgStatusEnum.REP.getValue().equals(msgStatus)) {
            messageAcker.ack(id);
            return;
        }
        try {
            // The content is cast to String, so the sender must publish the JSON text itself. Any
            // other type throws here and ends in the catch with the row set to ERR.
            Map<String,String> taskParam = SerializationUtils.fromJsonString((String) tmcmqMessage.getMessageContent(),HashMap.class);
            String reportPrepareIdStr = StringHelper.getStringValue(taskParam.get("reportPrepareId"));
            logger.info("[GenFixedFreqReportConsumer] >>>>> 开始处理编报准备生产编制表任务:{}",reportPrepareIdStr);
            // A blank preparation id fails here, inside the try, so the row ends as ERR and the
            // message is still acked.
            FpmAssertUtil.isNotBlank(reportPrepareIdStr,"reportPrepareId is empty");
            long reportPrepareId = Long.parseLong(reportPrepareIdStr);
            String reportPeriodIdStr = StringHelper.getStringValue(taskParam.get("historyPeriodMemberIds"));
            String[] split = StringHelper.split(reportPeriodIdStr);
            // A single non-numeric element throws NumberFormatException. The whole task then fails
            // with ERR, and no report is generated for the valid periods.
            List<Long> reportPeriodIds = Arrays.stream(split).map(Long::parseLong).collect(Collectors.toList());
            ReportGenerateParam reportGenerateParam = ReportGenerateParam.getInstance(reportPrepareId, reportPeriodIds);
            IReportGenerateService reportGenerateService = new ReportGenerateServiceImpl();
            reportGenerateService.generate(reportGenerateParam);
            logger.info("[GenFixedFreqReportConsumer] >>>>> 处理编报准备生产编制表任务结算:{}",reportPrepareIdStr);
            //成功
            updateRecordStatus(record, MQMsgStatusEnum.FIN, null);
        } catch (Exception e) {
            // The stack trace elements are passed as the error info, not the exception message.
            updateRecordStatus(record, MQMsgStatusEnum.ERR, e.getStackTrace());
            logger.error("[GenFixedFreqReportConsumer] >>>>> MQ消费异常：",e);
        }
        //ACK 需要处理 record 的错误信息
        messageAcker.ack(id);
    }
}
