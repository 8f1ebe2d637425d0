/*
 * Runs as an eventual-consistency service that brings changed or discarded source bills into the
 * fpm_inoutcollect records. It reads the entity type, the operation type, the operate time and a
 * list of id and version pairs from CommonParam. It keeps only ids that already have a record
 * whose sync time is earlier than the operate time. For UPDATE it locks those ids, reruns every
 * enabled smart collection scheme for the bill type inside a new transaction, and registers
 * FpmETLUpdateDataService for the ids that collected successfully. For DISCARD it passes the
 * remaining entries to BalancePoolDiscardService. It returns null on every path.
 */
package kd.tmc.fpm.business.service.rpc.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncData;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.service.ie.gather.convert.IEGatherSchemeDataConvert;
import kd.tmc.fpm.business.service.ie.gather.helper.MetadateDealHelper;
import kd.tmc.fpm.business.service.ie.gather.helper.SchemeGatherHelper;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.gather.FpmCollectTransfer;
import kd.tmc.fpm.business.service.ie.gather.service.gather.impl.BalancePoolDiscardService;

public class FpmETLSyncDataService extends EventualConsistencyService {


    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public DtxResponse execute(Object args, Object extra) throws Exception {
        CommonParam commonParam = (CommonParam)args;
        String entityType = (String)commonParam.get("__ENTITY_TYPE");
        String opType = (String)commonParam.get("__OPERATE_TYPE");
        Date operateTime = (Date)commonParam.get("__OPERATE_TIME");
        // A user id of 0 leaves currUser null, and the null user is then passed to the transfer.
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject currUser = null;
        if(userId != 0){
            currUser = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        }
        // Each __DATA entry must hold a Long id and an Integer version. The version is kept so the
        // follow-up registration can send it back unchanged.
        List<Map<String,Object>> dataList = (List<Map<String,Object>>)commonParam.get("__DATA");
        List<SyncData> syncDataList = new ArrayList<>(dataList.size());
        // 构造
        for (Map<String,Object> dataMap : dataList) {
            Long dataId = (Long)dataMap.get("__KEY_DATA_ID");
            Integer version = (Integer)dataMap.get("__KEY_VERSION");
            SyncData syncData = new SyncData(dataId,version);
            syncDataList.add(syncData);
        }
        List<Long> sourceIdList = syncDataList.stream().map(SyncData::getId ).collect(Collectors.toList());
        // 查询是否已存在
        QFilter sourceIdFilter = new QFilter("sourcebillid" , "in",sourceIdList);
        DynamicObjectCollection dbCollectList = QueryServiceHelper.query("fpm_inoutcollect",
                String.join(",", "sourcebillid", "synctime"),
                new QFilter[]{sourceIdFilter});

        // 剔除非最新id: 操作时间不晚于同步时间的数据会被剔除
        Set<Long> idSet = dbCollectList.stream().filter(t -> {
            if (operateTime == null) {
                return true;
            }
            Date syncTime = t.getDate("synctime");
            if (syncTime == null) {
                return true;
            }
            return operateTime.compareTo(syncTime) > 0;
        }).map(t -> t.getLong("sourcebillid")).collect(Collectors.toSet());
        if (idSet.size() == 0) {
            return null;
        }
        if ("UPDATE".equals(opType)) {
            // 查找匹配的方案
            QFilter filter = new QFilter("enable", "=", "1");
            filter.and(new QFilter("sourcebill", "=", entityType));// 取数来源单据
            // Only the name and id are loaded, and the ids are used to load the full scheme
            // models.
            DynamicObject[] smartCollectPlans= TmcDataServiceHelper.load("fpm_smartcollect", String.format("%s,%s", "name", "id"), new QFilter[]{filter});
            // 方案id
            Set<Long> ids = Arrays.stream(smartCollectPlans).filter(Objects::nonNull).map(smartColPlan -> smartColPlan.getLong("id")).collect(Collectors.toSet());
            List<IntelligentGatherScheme> schemes = IEGatherSchemeDataConvert.getSmartCollectScheme(ids);
            // 加锁
            List<String> lockIds = idSet.stream().map(String::valueOf).collect(Collectors.toList());
            // Each source id is locked under the entity type in the "_collect_" group. Ids whose
            // lock fails are dropped from idSet below and are not handled in this call.
            Map<String, Boolean> lockResult = MutexServiceHelper.batchRequest(lockIds, entityType, "_collect_");
            // 获取可以处理的
            Set<String> successLockIds = new HashSet<>();
            for (Map.Entry<String, Boolean> entry : lockResult.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    successLockIds.add(key);
                }
            }
            // Returning here needs no release, because no lock was taken.
            if (successLockIds.size() == 0) {
                return null;
            }
            // 提取可以执行的ID
            idSet.removeIf(t->!successLockIds.contains(String.valueOf(t)));
            Set<Long> waitSyncIdSet = new HashSet<>();
            // requiresNew runs the collection in its own transaction. Any exception marks it for
            // rollback and is rethrown, and the finally block still releases the locks.
            try(TXHandle tx = TX.requiresNew()) {
                try{
                    // 拉取数据并进行归集处理
                    for(IntelligentGatherScheme scheme : schemes) {
                        MainEntityType sourceMainEntityType = MetadataServiceHelper.getDataEntityType(scheme.getSourceBill());
                        CRCondition applyFilter = (CRCondition) SerializationUtils.fromJsonString(scheme.getApplyCondi(), CRCondition.class);
                        Set<String> attrs = SchemeGatherHelper.collectQueryAttr(scheme,sourceMainEntityType,applyFilter);
                        String queryProps = attrs.stream().collect(Collectors.joining(","));
                        // The scheme's apply condition is combined with the id filter, so only
                        // locked bills that meet the condition are queried for each scheme.
                        FilterBuilder filterBuilder = new FilterBuilder(sourceMainEntityType,applyFilter.getFilterCondition(),true);
                        filterBuilder.buildFilter(true);
                        QFilter qFilter = filterBuilder.getQFilter();
                        if (qFilter == null) {
                            //方案适用条件为空
                            throw new KDBizException(ResManager.loadKDString("异常：适用条件为空，检查插件校验。", "FpmETLSyncDataService_0", "tmc-fpm-business",new Object[0]));
                        }
                        QFilter idFilter = new QFilter("id", "in",idSet);
                        DataSet dsn = ORM.create().queryDataSet(FpmETLSyncDataService.class.getName(), scheme.getSourceBill(), queryProps, new QFilter[]{idFilter,qFilter});
                        Tuple<DynamicObjectCollection, Map<String, DynamicProperty>> tuple = MetadateDealHelper.toPlainDynamicObject(dsn, attrs,scheme);
                        DynamicObjectCollection rets = tuple.item1;
                        DynamicObject[] bills = rets.toArray(new DynamicObject[0]);
                        // With no operate time, the current time is used as the collection time.
                        FpmCollectTransfer transfer = new FpmCollectTransfer(scheme, currUser, operateTime != null ? operateTime : new Date());
                        List<GatherRecord> result = transfer.transfer(bills, tuple.item2);
                        // 获取执行成功的单据id
                        List<Long> successIdList = result.stream().filter(GatherRecord::getExecuteResult).map(GatherRecord::getSourceBillId)
                                .collect(Collectors.toList());
                        waitSyncIdSet.addAll(successIdList);
                    }
                    // 为归集成功的数据注册更新同步服务
                    CommonParam param = new CommonParam();
                    List<Map<String,Object> > paramList = new ArrayList<>(waitSyncIdSet.size());
                    // Iterates the original input so that each successful id gets its version
                    // back. Ids that failed or were skipped are left out.
                    for (SyncData syncData : syncDataList) {
                        if (!waitSyncIdSet.contains(syncData.getId())) {
                            continue;
                        }
                        Map<String,Object> syncInfoMap = new HashMap<>();
                        syncInfoMap.put("__KEY_DATA_ID", syncData.getId());
                        int version = syncData.getVersion();
                        syncInfoMap.put("__KEY_VERSION", version);
                        paramList.add(syncInfoMap);
                    }
                    if (paramList.size() > 0) {
                        param.put("__ENTITY_TYPE",entityType);
                        param.put("__DATA",paramList);
                        param.put("__OPERATE_TYPE", "UPDATE");
                        // Opens an asynchronous global session on the tmc route and registers the
                        // update service with operation type UPDATE for the collected ids.
                        ECGlobalSession.begin("fpm_etlupdate", DBRoute.of("tmc"),true);
                        ECGlobalSession.setAsync(true);
                        ECGlobalSession.register("tmc","fpm","FpmETLUpdateDataService",param);//注册更新同步数据服务
                    }
                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                }
            } finally {
                // 释放锁
                MutexServiceHelper.batchRelease(new ArrayList<>(successLockIds), entityType, "_collect_");
            }

        } else if ("DISCARD".equals(opType)) {
            // DISCARD takes no locks. It keeps only the entries whose ids passed the sync-time
            // check.
            syncDataList.removeIf(t->!idSet.contains(t.getId()));
            if (syncDataList.size() > 0) {
                BalancePoolDiscardService.getInstance().discard(entityType,syncDataList,operateTime != null ? operateTime : new Date());
            }
        }
        return null;
    }
}
