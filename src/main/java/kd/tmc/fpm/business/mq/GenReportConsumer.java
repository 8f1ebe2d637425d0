/*
 * Consumes GEN_REPORT messages whose content is the Long id of an fpm_reportpreparation record. It
 * runs report generation for that preparation and appends an execution log row to its entryentity.
 * The row holds the time, result code, detail text, operator and the generated bill ids. It then
 * renumbers all log rows and saves the preparation. The tracking tmc_mq_record row is set to FIN,
 * or to ERR on any exception, and the message is always acked.
 */
package kd.tmc.fpm.business.mq;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.mvc.service.report.generate.enums.ExecuteResult;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.enums.ReportPrepareExecResultEnum;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.common.property.TMCMQRecordProp;

import org.apache.commons.collections.CollectionUtils;

/**
 * 生成资金计划 消费者
 */
public class GenReportConsumer extends AbstractMessageConsumer{

    private IReportBizService reportBizService = new ReportBizService();

    @Override
    public boolean canApply(String type) {
        return MQBusinessTypeEnum.GEN_REPORT.getValue().equals(type);
    }

    @Override
    public void onMessage(Object message, String id, boolean b, MessageAcker messageAcker) {
        TMCMQMessage tmcmqMessage = (TMCMQMessage) message;
        Long mqRecordId = tmcmqMessage.getMqRecordId();
        DynamicObject record = BusinessDataServiceHelper.loadSingle(mqRecordId, "tmc_mq_record");
        String msgStatus = record.getString(TMCMQRecordProp.HEAD_MSGSTATUS);
        if (!MQMsgStatusEnum.SEND.getValue().equals(msgStatus) && !MQMsgStatusEnum.REP.getValue().equals(msgStatus)) {
            //重复消息或者被标记处理
            messageAcker.ack(id);
            return;
        }
        try {
            // The publisher sends the content object unchanged, so the sender must pass a Long
            // here. Any other type fails the cast and the row is marked ERR.
            Long recordId = (Long) tmcmqMessage.getMessageContent();
            // The preparation is loaded so that the new log row can be added to it and saved as
            // one object below.
            DynamicObject dbData = TmcDataServiceHelper.loadSingle(recordId, MetadataServiceHelper.getDataEntityType("fpm_reportpreparation"));
            FpmOperateResult<List<Long>> result = reportBizService.generateReportByPrepareId(recordId);
            DynamicObjectCollection entryColl = dbData.getDynamicObjectCollection("entryentity");
            DynamicObject newEntryData = entryColl.addNew();
            newEntryData.set("exectime", new Date());
            // This seq of 1 is provisional and is overwritten by the renumbering loop further
            // down.
            newEntryData.set("seq",1);

            String warnMessage = result.getWarnMessage();
            if (result.isSuccess()) {
                List<Long> dataList = result.getData();
                List<String> reportIdList = dataList.stream().map(Object::toString).collect(Collectors.toList());
                // Success with no warning records SUCCESS. Success with a warning records the
                // partial-success value.
                newEntryData.set("execresult", EmptyUtil.isEmpty(warnMessage) ? ReportPrepareExecResultEnum.SUCCESS.getValue() : ExecuteResult.SOME_SUCCESS.getNumber());
                // Example: three generated ids give "本次生成资金计划单据3条。". Tips are then appended after
                // ";", and a warning after ", ".
                String successInfo = String.format(ResManager.loadKDString("本次生成资金计划单据%1$s条。","GenReportConsumer_0", "tmc-fpm-business", new Object[0]), reportIdList.size());
                List<String> tipsInfoList = result.getTipsInfoList();
                if(CollectionUtils.isNotEmpty(tipsInfoList)) {
                    successInfo = String.format("%s;%s", successInfo, String.join(";", tipsInfoList));
                }
                if(EmptyUtil.isNoEmpty(warnMessage)) {
                    successInfo = String.format("%s, %s",successInfo, warnMessage);
                }
                // The combined text is capped at 1000 characters by StringHelper before it is
                // stored.
                newEntryData.set("execresultdetail",
                        StringHelper.subStringAppendThreePoint(successInfo,1000));
                // Generated bill ids are stored joined by ";", for example "101;102;103".
                newEntryData.set("planreportbillids_tag", String.join(";", reportIdList));

            }else{
                // On failure every message from the result is joined with ";" and capped at 1000
                // characters the same way.
                newEntryData.set("execresult",ReportPrepareExecResultEnum.FAIL.getValue());
                newEntryData.set("execresultdetail", StringHelper.subStringAppendThreePoint(String.join(";", result.getMessageList()),1000));
            }
            newEntryData.set("opreateuser", RequestContext.get().getUserId());
            // Rows are sorted by exectime ascending, and null rows are skipped.
            List<DynamicObject> entryCollList = entryColl.stream().filter(Objects::nonNull).sorted((o1, o2) -> {
                Date date1 = o1.getDate("exectime");
                Date date2 = o2.getDate("exectime");
                if(date1 != null && date2 != null) {
                    return date1.compareTo(date2);
                }
                return 1;
            }).collect(Collectors.toList());
            // The size includes the row just added. The oldest row gets the highest seq and the
            // newest gets 1. Example: rows at 09:00 and 10:00 plus a new one at 11:00 get seq 3, 2
            // and 1.
            int tMaxSeq = entryColl.size();
            for (DynamicObject tEntryData : entryCollList) {
                tEntryData.set("seq", tMaxSeq--);
            }
            // One save persists both the new log row and the renumbered seqs. An exception before
            // this point leaves the preparation unsaved, while the tracking row still goes to ERR.
            TmcDataServiceHelper.save(new DynamicObject[]{dbData});
            //成功
            updateRecordStatus(record, MQMsgStatusEnum.FIN, null);
        } catch (Exception e) {
            updateRecordStatus(record, MQMsgStatusEnum.ERR, e.getStackTrace());
            logger.error("[GenReportConsumer] >>>>> MQ消费异常：", e);
        }
        //ACK 需要处理 record 的错误信息
        messageAcker.ack(id);
    }
}
