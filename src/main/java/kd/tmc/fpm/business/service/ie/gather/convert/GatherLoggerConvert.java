/*
 * Builds the logging data of an intelligent gather run and turns it into a storable bill.
 * createGatherRecord produces one GatherRecord per processed bill, and createGatherLogger gathers
 * those records into a GatherLogger with a localized count summary. convert then maps that
 * GatherLogger onto a new fpm_log_collectlog DynamicObject. All members are static, and the class
 * keeps no state between calls.
 */
package kd.tmc.fpm.business.service.ie.gather.convert;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.service.ie.gather.helper.GatherLoggerHelper;
import kd.tmc.fpm.business.service.ie.gather.model.GatherLogger;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

import org.apache.commons.collections.CollectionUtils;

public class GatherLoggerConvert {

    private static final Log log = LogFactory.getLog(GatherLoggerConvert.class);

    /**
     * The source bill's entity display name fills both sourcebill and opname, and both are empty
     * when the metadata lookup finds no entity. A null user gives an empty user name and a user id
     * of 0.
     */
    public static DynamicObject convert(GatherLogger logger, DynamicObject user) {
        DynamicObject gatherLoggerDy = TmcDataServiceHelper.newDynamicObject("fpm_log_collectlog");
        gatherLoggerDy.set("billno", logger.getBillNo());
        gatherLoggerDy.set("sourcebillname", logger.getSourceBill());
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(logger.getSourceBill());
        gatherLoggerDy.set("sourcebill", dataEntityType != null ? dataEntityType.getDisplayName().getLocaleValue() : "");
        gatherLoggerDy.set("collectcase", logger.getCollectCase());
        DynamicObject collect = TmcDataServiceHelper.loadSingleFromCache(logger.getCollectCase(), "fpm_smartcollect", "number");
        gatherLoggerDy.set("collectcasenumber", collect != null ? collect.getString("number") : "");
        gatherLoggerDy.set("executedetail", logger.getExecuteDetail());
        gatherLoggerDy.set("gathercount", logger.getGatherCount());
        gatherLoggerDy.set("username", user != null ? user.getString("name") : "");
        gatherLoggerDy.set("user", user != null ? user.getLong("id") : 0L);
        gatherLoggerDy.set("opname", dataEntityType != null ? dataEntityType.getDisplayName().getLocaleValue() : "");
        gatherLoggerDy.set("opdate", logger.getCreateTime());
        // The full error text goes into errorinfo_tag, and a version shortened by
        // GatherLoggerHelper.cut goes into errorinfo.
        gatherLoggerDy.set("errorinfo_tag", logger.getErrorInfo());
        gatherLoggerDy.set("errorinfo", GatherLoggerHelper.cut(logger.getErrorInfo()));
        // The records are serialized to Base64 and then gzip-compressed. If that throws an
        // IOException, the stack trace text is stored in the same field instead. Null records
        // leave the field unset.
        if (logger.getRecords() != null) {
            try {
                String opdetails = SerializationUtils.serializeToBase64(logger.getRecords());
                gatherLoggerDy.set("opdetail_tag", GzipUtils.compress(opdetails, "UTF-8"));
            } catch (IOException e){
                log.error(e);
                gatherLoggerDy.set("opdetail_tag", ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        return gatherLoggerDy;
    }

    /**
     * isSourceBill is unboxed, so it must be non-null. For a source bill, the id, which must be a
     * numeric string, and the number property are read from the bill itself, and the entry id
     * stays 0. Otherwise the sourcebill* fields are read, and a null becomes 0 or an empty string.
     */
    public static GatherRecord createGatherRecord(DynamicObject bill, String message, Boolean result, Boolean isSourceBill, String numberProp){
        GatherRecord mutexRecord = new GatherRecord();
        //记录采集的执行结果
        mutexRecord.setExecDetail(message);
        mutexRecord.setExecuteResult(result);
        Long sourceBillId = 0L;
        String sourceNumber = "";
        Long entryId = 0L;
        if(isSourceBill){
            sourceBillId = Long.valueOf(bill.getString("id"));
            sourceNumber = bill.getString(numberProp);
        }
        else{
            sourceBillId = Optional.ofNullable(bill.getLong("sourcebillid")).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
            sourceNumber = Optional.ofNullable(bill.getString("sourcebillnumber")).map(o -> o).orElseGet(() -> "");
            entryId = Optional.ofNullable(bill.getLong("sourcebillentryid")).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
        }
        mutexRecord.setSourceBillId(sourceBillId);
        mutexRecord.setSourceNumber(sourceNumber);
        mutexRecord.setSourceEntryId(entryId);
        return mutexRecord;
    }

    /**
     * The count argument is kept only when records is null or empty; otherwise the record count
     * replaces it. scheme must be non-null. One timestamp is shared by the audit, create and
     * modify dates, and a random UUID serves as the bill number.
     */
    public static GatherLogger createGatherLogger(int count, String breakError, List<GatherRecord> records, Set<Long> orgIds, IntelligentGatherScheme scheme) {
        GatherLogger gatherLogger = new GatherLogger();
        gatherLogger.setRecords(records);
        gatherLogger.setErrorInfo(breakError);
        gatherLogger.setGatherCount(count);
        if(CollectionUtils.isNotEmpty(records)){
            gatherLogger.setGatherCount(records.size());
        }
        gatherLogger.setApplyOrgIds(orgIds);
        Date date = new Date();
        gatherLogger.setBillNo(UUID.randomUUID().toString());
        gatherLogger.setSourceBill(scheme.getSourceBill());
        gatherLogger.setCollectCase(scheme.getId());

        // The success count covers non-null records whose result is true, while the total includes
        // null entries. For example, [success, failure, null] gives a total of 3, 1 success and 2
        // failures.
        long success = Optional.ofNullable(records)
                .map(o -> o.stream().filter(Objects::nonNull).filter(record -> record.getExecuteResult()).count())
                .orElseGet(() -> 0L);
        int total = records != null ? records.size() : 0;
        String execDetail = String.format(ResManager.loadKDString("本次采集共产生 %1$s 日志记录，其中成功 %2$s 条，失败 %3$s 条", "GatherLoggerConvert_0", "tmc-fpm-business", new Object[0]), total, success, total - success);
        gatherLogger.setExecuteDetail(execDetail);
        gatherLogger.setAuditDate(date);
        gatherLogger.setBillStatus("C");
        gatherLogger.setCreateTime(date);
        gatherLogger.setModifyTime(date);

        return gatherLogger;
    }
}
