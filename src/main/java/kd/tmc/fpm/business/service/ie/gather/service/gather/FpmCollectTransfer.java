/*
 * Collects a batch of source bills into target bills for one gather scheme and returns a log
 * record for every failure and save result. It first loads the target bills already produced from
 * these source ids and sorts them into abandoned-but-not-discarded sources, existing target ids
 * and existing source entry ids. It then asks a gather service, once per source bill, for a bill
 * to update and/or a new bill, and marks a new bill as a repeat collection when it matches earlier
 * output. Target bills whose source or source entry has disappeared are discarded. Updates and new
 * bills are then saved. The scheme, user and sync time come from the constructor and are shared by
 * every step.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.convert.GatherLoggerConvert;
import kd.tmc.fpm.business.service.ie.gather.helper.GatherLoggerHelper;
import kd.tmc.fpm.business.service.ie.gather.helper.MetadateDealHelper;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.gather.impl.BalancePoolBillGatherServiceImpl;
import kd.tmc.fpm.business.service.ie.gather.service.gather.impl.BalancePoolDiscardService;
import kd.tmc.fpm.business.utils.CommonUtils;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 采集流程
 */
public class FpmCollectTransfer{
    private static final Log logger = LogFactory.getLog(FpmCollectTransfer.class);

    /**
     * 采集方案
     */
    private IntelligentGatherScheme scheme;

    /**
     * 用户
     */
    private DynamicObject user;

    /**
     * Written to the "synctime" field of every updated and new bill, and passed to the discard
     * service, so all output of one run carries the same time.
     */
    private Date syncTime;

    public FpmCollectTransfer(IntelligentGatherScheme scheme, DynamicObject user, Date syncTime) {
        this.scheme = scheme;
        this.user = user;
        this.syncTime = syncTime;
    }


    /**
     * 开始采集
     * @param  sourceBills     数据实体对象
     * @param  fldProperties   字段属性
     * @return 返回采集后的日志对象
     */
    public List<GatherRecord> transfer(DynamicObject[] sourceBills,  Map<String, DynamicProperty> fldProperties) {
        // Both metadata objects are handed to every gather service; the source type must be a
        // BillEntityType because it is cast to one to find the bill number property.
        MainEntityType targetMainEntityType = MetadataServiceHelper.getDataEntityType(scheme.getTargetBill());
        MainEntityType sourceMainEntityType = MetadataServiceHelper.getDataEntityType(scheme.getSourceBill());
        //查询目标单字段
        Set<String> targetAllProps = MetadateDealHelper.collectBillAllProp(targetMainEntityType);
        List<GatherRecord> records = new ArrayList<>(10);
        // Name of the source bill's number field, used only to label the gather records.
        String numberProp = ((BillEntityType) sourceMainEntityType).getBillNo();

        //避免一个一个对比，获取当前目标单的已经采集过的单据，后面比重时使用(排除已废弃不再采集数据，可再次采集)
        List<Long> sourceIdList = Arrays.stream(sourceBills).map(o -> o.getLong("id")).collect(Collectors.toList());
        // Together with the source bill type filter, this limits the lookup to target bills built
        // from this batch's source ids of this scheme's source bill type.
        QFilter sourceIdFilter = new QFilter("sourcebillid", "in", sourceIdList);
        QFilter sourceBillTypeFilter = new QFilter("sourcebill", "=", scheme.getSourceBill());

        // Only the columns needed to classify earlier output are read here; full target bills are
        // loaded later, and only for the ids kept in existIdSet.
        DynamicObject[] idWithDiscardStatus = TmcDataServiceHelper.load(scheme.getTargetBill(),
                String.join(",", "id", "abandonstatus", "discard",
                        "sourcebillid", "sourcebillentryid"),
                new QFilter[]{sourceBillTypeFilter, sourceIdFilter});
        Set<Long> discardSourceIdSet = new HashSet<>();
        Set<Long> existIdSet = new HashSet<>();
        Set<Long> existSourceIdSet = new HashSet<>();
        Set<Long> existEntryIdSet = new HashSet<>();
        for (DynamicObject obj : idWithDiscardStatus) {
            long id = obj.getLong("id");
            long sourceId = obj.getLong("sourcebillid");
            long sourceEntryId = obj.getLong("sourcebillentryid");
            boolean abandon = obj.getBoolean("abandonstatus");
            boolean discard = obj.getBoolean("discard");

            // A target bill that is abandoned but not yet discarded only records its source id and
            // is left out of existIdSet, so it is never reloaded for matching; any new bill from
            // that source is later flagged as a repeat.
            if (abandon && !discard) {
                discardSourceIdSet.add(sourceId);
                continue;
            }
            existIdSet.add(id);
            existSourceIdSet.add(sourceId);
            // An entry id of 0 means the target bill was built from the source header, so it has
            // no entry id to track.
            if (sourceEntryId != 0) {
                existEntryIdSet.add(sourceEntryId);
            }
        }
        DynamicObject[] balancePoolBillArr;

        try {
            // Loads complete target bills with every property of the target type, for matching by
            // the gather service.
            balancePoolBillArr = BusinessDataServiceHelper.load(
                    scheme.getTargetBill(),
                    targetAllProps.stream().collect(Collectors.joining(",")),
                    new QFilter[] {
                            new QFilter("id", "in", existIdSet)
                    });
        } catch (Exception e) {
            // Only a database error containing this type-cast message is turned into a business
            // error that names the scheme and holds the stack trace; any other exception is
            // rethrown unchanged.
            if (e.getMessage() != null && e.getMessage().contains("You might need to add explicit type casts")) {
                String errMsg = ResManager.loadKDString("数据判断规则唯一值字段查询目标单数据异常，可能原因是方案配置中来源值和目标单字段类型不一致导致，请检查“%1$s”智能采集方案配置。\r\n异常信息：%2$s。",
                        "FpmCollectTransfer_0", "tmc-fpm-business", new Object[0]);
                throw new KDBizException(String.format(errMsg, this.scheme.getName(), ExceptionUtils.getStackTrace(e)));
            }
            throw e;
        }

        //采集生成的采集池单据
        List<DynamicObject> saveBills = new ArrayList<>(10);
        /**更新的数据*/
        List<DynamicObject> updateBills = new ArrayList<>(10);
        logger.info("开始采集流程");
        // Each source bill is gathered in its own try block, so one failing bill adds a failure
        // record and the loop goes on with the rest.
        for (DynamicObject sourceBill : sourceBills) {
            // 采集失败时生成采集日志
            try {
                // A new service is built for every source bill, but each one gets the same
                // preloaded target bills, field properties, entity types and user.
                IGatherService gatherService = new BalancePoolBillGatherServiceImpl(
                        balancePoolBillArr, fldProperties, targetMainEntityType,
                        sourceMainEntityType, user
                );
                // item1 is an existing target bill to update and item2 is a new target bill;
                // either may be empty and both are handled independently.
                Tuple<DynamicObject, DynamicObject> gathers = gatherService.gather(scheme, sourceBill);

                DynamicObject updateBill = gathers.item1;
                if (EmptyUtil.isNoEmpty(updateBill)) {
                    updateBill.set("synctime", syncTime);
                    updateBills.add(updateBill);
                }

                DynamicObject newBill = gathers.item2;
                if (EmptyUtil.isNoEmpty(newBill)) {
                    long sourceId = newBill.getLong("sourcebillid");
                    long sourceEntryId = newBill.getLong("sourcebillentryid");
                    boolean repeat = false;
                    // A source whose earlier output was abandoned but not discarded makes every
                    // new bill from it a repeat, whatever its entry id.
                    if (discardSourceIdSet.contains(sourceId)) {
                        repeat = true;
                    } else if (sourceEntryId != 0) {
                        repeat = existEntryIdSet.contains(sourceEntryId);
                    } else {
                        if (existSourceIdSet.contains(sourceId)) {
                            repeat = true;
                        }
                    }
                    if (repeat) {
                        // A repeat bill is still saved; it is only marked with "1" in
                        // "repeatcollect".
                        newBill.set("repeatcollect", "1");
                    }
                    newBill.set("synctime", syncTime);
                    saveBills.add(newBill);
                }
            } catch (Exception e) {
                logger.error(e);
                // The failure message names the source bill by its id and includes the full stack
                // trace.
                String message = String.format(ResManager.loadKDString("单据“%1$s”采集失败，异常信息：\n%2$s。",
                        "FpmCollectTransfer_1", "tmc-fpm-business", new Object[0]),
                        sourceBill.getString("id"), ExceptionUtils.getStackTrace(e)
                );
                GatherRecord gatherRecord = GatherLoggerConvert.createGatherRecord(sourceBill, message, Boolean.FALSE,
                        true,  numberProp);
                records.add(gatherRecord);
            }
        }

        // 废弃采集池单据
        discardBalancePoolBill(balancePoolBillArr, sourceBills, scheme);

        // Updates are deduplicated by primary key and saved before the new bills; each operation's
        // result is turned into records labelled "update-op" or "save-op" and added after the
        // per-bill failure records.
        logger.info("采集完成");
        //去重后保存更新的数据
        updateBills = CommonUtils.getDistinctList(updateBills,
                bill -> bill.getPkValue());
        if (EmptyUtil.isNoEmpty(updateBills)) {
            OperationResult updateResult = TmcOperateServiceHelper.execOperate(
                    "save", scheme.getTargetBill(), updateBills.toArray(new DynamicObject[0]),
                    OperateOption.create());
            List<GatherRecord> upRecords = GatherLoggerHelper.gatherExecLogger("update-op",
                    updateResult, updateBills,  numberProp);
            records.addAll(upRecords);
        }
        if(EmptyUtil.isNoEmpty(saveBills)){
            OperationResult saveResult = OperationServiceHelper.executeOperate(
                    "save", scheme.getTargetBill(), saveBills.toArray(new DynamicObject[0]),
                    OperateOption.create());
            List<GatherRecord> saRecords = GatherLoggerHelper.gatherExecLogger("save-op",
                    saveResult, saveBills,  numberProp);
            records.addAll(saRecords);
        }

        // Logs the scheme name with the current time, not with syncTime.
        logger.info("{} 采集方案采集数据结束，结束时间：{}", scheme.getName(), DateUtils.formatString(new Date(), "yyyyMMdd HH:mm:ss"));
        // Holds per-bill failure records followed by update records and then save records; it is
        // empty only if nothing failed and nothing was saved.
        return records;
    }

    /**
     * @description 废弃不再源单据行的采集池单据,在源单据明细修改或者删除后，采集池单据行在源单据中已找不到相应的明细行
     * @param   balancePoolBillArr 采集池单据
     * @param   sourceBills 来源单据
     * @param   scheme 采集方案
     */
    private void discardBalancePoolBill(
            DynamicObject[] balancePoolBillArr, DynamicObject[] sourceBills, IntelligentGatherScheme scheme){
        // True when the scheme links to an entity other than the source bill itself, that is, when
        // target bills are built from source entry rows and must be checked row by row.
        boolean collectEntry = !scheme.getLinkEntity().equals(scheme.getSourceBill());
        String linkEntity = scheme.getLinkEntity();
        // Source rows are grouped by bill id because an entry-level source can supply several rows
        // with the same id, one per entry.
        Map<Long, List<DynamicObject>> sourceBillMap = Arrays.stream(sourceBills)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(o -> o.getLong("id")));
        // Target bills are grouped by the source bill they came from, so each group is compared
        // with that source bill's current rows.
        Map<Long, List<DynamicObject>> balancePoolBillMap = Arrays.stream(balancePoolBillArr)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(o -> o.getLong("sourcebillid")));
        Set<Long> discardBalancePoolBillIdSet = Sets.newHashSetWithExpectedSize(8);
        for (Map.Entry<Long, List<DynamicObject>> mapEntry : balancePoolBillMap.entrySet()) {
            Long sourceBillId = mapEntry.getKey();
            // Every target bill whose source id has no row in this batch is discarded, whatever
            // its entry.
            if (!sourceBillMap.containsKey(sourceBillId)) {
                Set<Long> billIdSet = mapEntry.getValue().stream()
                        .filter(Objects::nonNull)
                        .map(bill -> bill.getLong("id"))
                        .collect(Collectors.toSet());
                discardBalancePoolBillIdSet.addAll(billIdSet);
                continue;
            }
            // Header-level schemes stop after the source id check; entry rows are never compared.
            if (!collectEntry) {
                continue;
            }
            // 过滤出明细被修改后不在存在于源单分录中的采集池单据
            List<DynamicObject> sourceBillEntryRows = sourceBillMap.get(sourceBillId);
            // Entry ids still present in the source rows; rows without an "entryid" property or
            // with an empty id add nothing.
            Set<Long> sourceBillEntryRowIdSet = sourceBillEntryRows.stream()
                    .filter(Objects::nonNull)
                    .filter(entryRow -> entryRow.containsProperty("entryid"))
                    .map(entryRow -> entryRow.getLong("entryid"))
                    .filter(EmptyUtil::isNoEmpty)
                    .collect(Collectors.toSet());
            List<DynamicObject> balancePoolBills = mapEntry.getValue();
            Set<Long> noneExistSourceDataBillIdSet = balancePoolBills.stream()
                    .filter(Objects::nonNull)
                    .filter(bill -> {
                        String sourceBillEntryEntity = bill.getString("sourcebillentry");
                        if (EmptyUtil.isEmpty(sourceBillEntryEntity)) {
                            return true;
                        }
                        return Objects.equals(linkEntity, sourceBillEntryEntity);
                    })
                    .filter((bill) -> {
                        Long sourceBillEntryId = bill.getLong("sourcebillentryid");
                        if (EmptyUtil.isEmpty(sourceBillEntryId)) {
                            return false;
                        }
                        return !sourceBillEntryRowIdSet.contains(sourceBillEntryId);
                    })
                    .map(bill -> bill.getLong("id"))
                    .collect(Collectors.toSet());
            discardBalancePoolBillIdSet.addAll(noneExistSourceDataBillIdSet);
        }
        // Called on every run, even when no target bill was marked, with the same sync time
        // stamped on the saved bills.
        BalancePoolDiscardService.getInstance().discard(discardBalancePoolBillIdSet, syncTime);
    }
}
