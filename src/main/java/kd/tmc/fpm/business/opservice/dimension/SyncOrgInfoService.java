/*
 * Synchronizes dimension members with the organizations they point to through sourceid, copying
 * each organization's number and name onto the member and storing an update result and log.
 * process sorts the members first. Members that are not enabled are recorded as invalid. Members
 * whose disable date has passed get their stored result cleared. The rest go in batches of
 * BATCH_SIZE through syncOrgInfo, needSyncOrgInfo and updateOrgInfo, and change records are saved
 * for every member that is rewritten. Skipped members are noted as keys in the operation result's
 * custom data, which onReturnOperation reads later to drop them from the success list.
 */
package kd.tmc.fpm.business.opservice.dimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.DimOrgMemberChangeRecord;
import kd.tmc.fpm.business.domain.model.dimension.SyncOrgInfo;
import kd.tmc.fpm.business.mvc.service.IDimOrgMemberChangeRecordService;
import kd.tmc.fpm.business.mvc.service.impl.DimOrgMemberChangeRecordServiceImpl;
import kd.tmc.fpm.common.enums.InoutOpUserTypeEnum;
import kd.tmc.fpm.common.enums.OrgInfoUpdateResultEnum;
import kd.tmc.fpm.common.utils.DateTimeUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 同步组织信息到维度成员 
 */
public class SyncOrgInfoService extends AbstractTmcBizOppService {
    /**
     * Saves the change records built in syncOrgInfo, once per batch.
     */
    private IDimOrgMemberChangeRecordService iDimOrgMemberChangeRecordService = new DimOrgMemberChangeRecordServiceImpl();
    /**
     * Used only to look up the business-organization filter for a function code in
     * getOrgFunctionProperty.
     */
    private OrgServiceHelper orgServiceHelper = new OrgServiceHelper();

    /**
     * Partition size for available members; for example, 2500 members become batches of 1000, 1000
     * and 500, each with its own organization cache load and save.
     */
    private static final int BATCH_SIZE = 1000;

    @Override
    public List<String> getSelector() {
        // Every member property read or set by the methods below is listed here, including parent
        // and dimension paths used by buildChangeRecord and getOrgFunction.
        List<String> selector = new LinkedList<>();
        selector.add("id");
        selector.add("number");
        selector.add("name");
        selector.add("enable");
        selector.add("sourceid");
        selector.add("isleaf");
        selector.add("parent.id");
        selector.add("parent.name");
        selector.add("dimension.id");
        selector.add("description");
        selector.add("enabledate");
        selector.add("disabledate");
        selector.add("updateresult");
        selector.add("updatelog");
        selector.add("modifier");
        selector.add("modifytime");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        Date curDate = DateTimeUtil.getCurrentDate();
        List<DynamicObject> availableMembers = new LinkedList<>();
        List<DynamicObject> disableDateMembers = new LinkedList<>();
        for (DynamicObject member : dataEntities) {
            String enable = member.getString("enable");
            // A member that is not enabled gets only an invalid marker; none of its stored fields
            // are touched.
            if (!Objects.equals(BaseEnableEnum.ENABLE.getValue(), enable)) {
                //停用的维度成员不处理
                recordInvalidRecord(OrgInfoUpdateResultEnum.NONE, member.getLong("id"));
                continue;
            }
            Date disableDate = member.getDate("disabledate");
            // An expired member is marked failed and also kept, so that any stale update result or
            // log left from an earlier run can be cleared below.
            if (disableDate.before(curDate)) {
                //失效日期小于系统日期的维度成员不处理
                recordFailRecord(OrgInfoUpdateResultEnum.NONE, member.getLong("id"));
                disableDateMembers.add(member);
                continue;
            }
            availableMembers.add(member);
        }
        // Each expired member gets a result-only entry with NONE and an empty log; updateOrgInfo
        // then saves it only if a non-empty result or log is still stored.
        if (CollectionUtils.isNotEmpty(disableDateMembers)) {
            List<SyncOrgInfo> syncOrgInfoList = new LinkedList<>();
            Date modifyTime = new Date();
            Long modifier = RequestContext.get().getCurrUserId();
            disableDateMembers.stream().map(memberDy -> buildSyncOrgInfo(memberDy,
                null, true, OrgInfoUpdateResultEnum.NONE, "", modifier, modifyTime)).forEach(syncOrgInfoList::add);
            Map<Object, DynamicObject> memberDyMap = disableDateMembers.stream().collect(
                    Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (a, b) -> a));
            updateOrgInfo(memberDyMap, syncOrgInfoList);
        }
        List<List<DynamicObject>> group = Lists.partition(availableMembers, BATCH_SIZE);
        for (List<DynamicObject> currBatch : group) {
            // sourceid holds the organization id; an id missing from the cache result maps to
            // null, which needSyncOrgInfo reports as an organization that no longer exists.
            List<Long> orgIds = currBatch.stream().map(dy -> dy.getLong("sourceid")).collect(Collectors.toList());
            Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(orgIds.toArray(new Object[0]),
                InoutOpUserTypeEnum.BOS_ORG.getCode());
            syncOrgInfo(currBatch, orgMap);
        }
    }

    @Override
    public void setOperationResult(OperationResult operationResult) {
        super.setOperationResult(operationResult);
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);

        List<Object> failIds = new LinkedList<>();
        for (Map.Entry<String, String> entry : getOperationResult().getCustomData().entrySet()) {
            String key = entry.getKey();
            // A key is matched by prefix and its suffix is parsed as the member id, so
            // "sync_fail_1001" yields 1001L.
            if (key.indexOf("sync_fail_") == 0) {
                String memberIdStr = key.substring("sync_fail_".length());
                failIds.add(Long.valueOf(memberIdStr));
            }
            //无效的维度成员同样从成功列表中移除
            if (key.indexOf("sync_invalid_") == 0) {
                String memberIdStr = key.substring("sync_invalid_".length());
                failIds.add(Long.valueOf(memberIdStr));
            }
        }
        // Members that were rewritten, even with an exception log, are never given a marker, so
        // they are the only ones left as successful.
        getOperationResult().removeSuccessPkIds(failIds);
    }

    /**
     * 同步组织编码、名称到维度成员
     *
     * @param members
     * @param orgMap
     */
    private int syncOrgInfo(List<DynamicObject> members, Map<Object, DynamicObject> orgMap) {
        // One timestamp and one user id are shared by every member and change record in the batch.
        Date modifyTime = new Date();
        Long modifier = RequestContext.get().getCurrUserId();

        List<SyncOrgInfo> syncOrgInfoList = new LinkedList<>();

        // The whole batch is checked against the organization function of its first member's
        // dimension.
        String orgFunction = getOrgFunction(members);
        String orgFunctionProperty = getOrgFunctionProperty(orgFunction);

        List<DimOrgMemberChangeRecord> changeRecords = new LinkedList<>();
        for (DynamicObject member : members) {
            Long orgId = member.getLong("sourceid");
            DynamicObject orgDy = orgMap.get(orgId);

            // Every member gets an entry, even when it is skipped, so its stored result and log
            // are refreshed as well.
            SyncOrgInfo syncOrgInfo = new SyncOrgInfo();
            syncOrgInfo.setMemberId(member.getLong("id"));
            syncOrgInfoList.add(syncOrgInfo);
            //判断是否需要同步，筛选出不同步的数据
            boolean needSync = needSyncOrgInfo(member, orgDy, orgFunction, orgFunctionProperty, syncOrgInfo);
            if (!needSync) {
                continue;
            }
            //后续不可能为只同步更新结果了
            DimOrgMemberChangeRecord changeRecord = buildChangeRecord(member, orgDy, modifier, modifyTime);
            changeRecords.add(changeRecord);
            syncOrgInfo.setOnlyRecordUpdateResult(false);
            syncOrgInfo.setModifier(modifier);
            syncOrgInfo.setModifyTime(modifyTime);
            syncOrgInfo.setNumberBeforeSync(member.getString("number"));
            syncOrgInfo.setNumberAfterSync(orgDy.getString("number"));
            syncOrgInfo.setNameBeforeSync(member.getString("name"));
            syncOrgInfo.setNameAfterSync(orgDy.getString("name"));
            // An exception result set by needSyncOrgInfo, such as for a disabled organization
            // whose name changed, is kept; only members without one become SUCCESS with an empty
            // log.
            if (Objects.isNull(syncOrgInfo.getUpdateResultEnum())) {
                syncOrgInfo.setUpdateResultEnum(OrgInfoUpdateResultEnum.SUCCESS);
                syncOrgInfo.setUpdateLog("");
            }
        }
        //更新结果及同步更新数据到维度成员
        if (CollectionUtils.isNotEmpty(syncOrgInfoList)) {
            Map<Object, DynamicObject> memberDyMap = members.stream().collect(
                    Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (a, b) -> a));
            updateOrgInfo(memberDyMap, syncOrgInfoList);
        }
        // Change records are saved after the members are updated, and only for members whose
        // number or name was rewritten.
        if (CollectionUtils.isNotEmpty(changeRecords)) {
            iDimOrgMemberChangeRecordService.batchSaveRecord(changeRecords);
        }
        return syncOrgInfoList.size();
    }

    /**
     * Works in two modes per entry. A full entry always writes the result, log, number, name and
     * modifier fields. A result-only entry writes just the result and log, and only when they
     * differ from the stored values.
     */
    private void updateOrgInfo(Map<Object, DynamicObject> memberDyMap, List<SyncOrgInfo> syncOrgInfoList) {
        List<DynamicObject> updateDyList = new ArrayList<>(syncOrgInfoList.size());
        for (int i = 0; i < syncOrgInfoList.size(); i++) {
            SyncOrgInfo syncOrgInfo = syncOrgInfoList.get(i);
            DynamicObject updateDy = memberDyMap.get(syncOrgInfo.getMemberId());
            // NONE is stored as an empty string, so a member with nothing to report keeps a blank
            // result.
            String curUpdateResult = syncOrgInfo.getUpdateResultEnum() == OrgInfoUpdateResultEnum.NONE ? "" :
                    syncOrgInfo.getUpdateResultEnum().getNumber();
            String curUpdateLog = syncOrgInfo.getUpdateLog();
            if (!syncOrgInfo.onlyRecordUpdateResult()) {
                updateDy.set("updateresult", curUpdateResult);
                updateDy.set("updatelog", curUpdateLog);
                updateDy.set("number", syncOrgInfo.getNumberAfterSync());
                updateDy.set("name", syncOrgInfo.getNameAfterSync());
                updateDy.set("modifier", syncOrgInfo.getModifier());
                updateDy.set("modifytime", syncOrgInfo.getModifyTime());
                updateDyList.add(updateDy);
                continue;
            }
            String preUpdateResult = updateDy.getString("updateresult");
            String preUpdateLog = updateDy.getString("updatelog");

            // Null and empty count as equal here: a stored null result against a new "" would fail
            // StringUtils.equals, but the first test treats both as empty and avoids a needless
            // save.
            boolean noneDifference = EmptyUtil.isEmpty(curUpdateResult) && EmptyUtil.isEmpty(curUpdateLog)
                    && EmptyUtil.isEmpty(preUpdateResult) && EmptyUtil.isEmpty(preUpdateLog);
            noneDifference = noneDifference ||
                    (StringUtils.equals(preUpdateResult, curUpdateResult) && StringUtils.equals(preUpdateLog, curUpdateLog));
            if (!noneDifference) {
                updateDy.set("updateresult", curUpdateResult);
                updateDy.set("updatelog", curUpdateLog);
                updateDyList.add(updateDy);
            }
        }
        if (CollectionUtils.isNotEmpty(updateDyList)) {
            // All changed members of the call are saved in one update.
            SaveServiceHelper.update(updateDyList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 判断是否需要同步（数据不一致）或者只需要记录结果（不修改任何数据）
     *
     * @return
     */
    private boolean needSyncOrgInfo(DynamicObject memberDy, DynamicObject orgDy, String orgFunction,
                                    String orgFunctionProperty, SyncOrgInfo syncOrgInfo) {
        // Checks run in a fixed order: missing, disabled, organization function, then frozen
        // organization. A failed check still returns true when the number or name changed and
        // syncing is allowed, so the new values are written together with the exception log.
        // Otherwise the member is marked failed and only its result is recorded.
        if (Objects.isNull(orgDy)) {
            String reason = ResManager.loadKDString("组织已不存在", "SyncOrgInfoService_0",
                    "tmc-fpm-business", new Object[0]);
            fillSyncOrgInfo(syncOrgInfo, true, OrgInfoUpdateResultEnum.EXCEPTION, reason);
            recordFailRecord(OrgInfoUpdateResultEnum.EXCEPTION, memberDy.getLong("id"));
            return false;
        }
        //组织名称或编码是否发生变化
        boolean orgInfoChanged = !StringUtils.equals(memberDy.getString("number"), orgDy.getString("number"))
                || !StringUtils.equals(memberDy.getString("name"), orgDy.getString("name"));
        // Setting the operation variable to "true" stops only the number and name copy; the state
        // checks below still run and record their results.
        String cancelSyncOrgInfo = (String) getOperationVariable().getOrDefault(
                "cancel_sync_org_info", Boolean.FALSE.toString());
        //此参数仅控制名称、编码的同步(同步组织信息的开关默认打开)
        boolean needSync = orgInfoChanged && !Boolean.parseBoolean(cancelSyncOrgInfo);

        if (Objects.equals(BaseEnableEnum.DISABLE.getValue(), orgDy.getString("enable"))) {
            //组织已被禁用，记录异常原因
            String reason = ResManager.loadKDString("组织已被禁用", "SyncOrgInfoService_3",
                    "tmc-fpm-business", new Object[0]);
            fillSyncOrgInfo(syncOrgInfo, true, OrgInfoUpdateResultEnum.EXCEPTION, reason);
            if (needSync) {
                //可能需要同步新的名称和编码，需要输出同步日志
                syncOrgInfo.setOnlyRecordUpdateResult(false);
                return true;
            }
            recordFailRecord(OrgInfoUpdateResultEnum.EXCEPTION, memberDy.getLong("id"));
            return false;
        }
        // If the function has no mapped property, or the organization's boolean for that property
        // is false, the organization no longer serves the dimension's function.
        if (EmptyUtil.isEmpty(orgFunctionProperty) || !orgDy.getBoolean(orgFunctionProperty)) {
            //组织的职能属性已经不满足维度的要求
            String reason = ResManager.loadKDString("组织的职能类型发生变化", "SyncOrgInfoService_1",
                    "tmc-fpm-business", new Object[0]);
            fillSyncOrgInfo(syncOrgInfo, true, OrgInfoUpdateResultEnum.EXCEPTION, reason);
            if (needSync) {
                syncOrgInfo.setOnlyRecordUpdateResult(false);
                return true;
            }
            recordFailRecord(OrgInfoUpdateResultEnum.EXCEPTION, memberDy.getLong("id"));
            return false;
        }
        if (isFreezeOrg(orgDy, orgFunction)) {
            //组织已封存
            String reason = ResManager.loadKDString("组织已被封存", "SyncOrgInfoService_2",
                    "tmc-fpm-business", new Object[0]);
            fillSyncOrgInfo(syncOrgInfo, true, OrgInfoUpdateResultEnum.EXCEPTION, reason);
            if (needSync) {
                syncOrgInfo.setOnlyRecordUpdateResult(false);
                return true;
            }
            recordFailRecord(OrgInfoUpdateResultEnum.EXCEPTION, memberDy.getLong("id"));
            return false;
        }
        // Every check passed but nothing changed, so the result is NONE and the member is marked
        // failed, which drops it from the success list.
        if (!needSync) {
            fillSyncOrgInfo(syncOrgInfo, true, OrgInfoUpdateResultEnum.NONE, "");
            recordFailRecord(OrgInfoUpdateResultEnum.NONE, memberDy.getLong("id"));
            return false;
        }
        return true;
    }

    /**
     * The org name and number come from the member, so they hold the values before the sync; only
     * RelOrgMemberName holds the organization's current name.
     */
    private DimOrgMemberChangeRecord buildChangeRecord(DynamicObject memberDy, DynamicObject orgDy,
                                                       Long modifier, Date modifyTime) {
        DimOrgMemberChangeRecord changeRecord = new DimOrgMemberChangeRecord();
        changeRecord.setRelBizOrg(memberDy.getLong("sourceid"));
        changeRecord.setRelOrgMemberName(orgDy.getString("name"));
        changeRecord.setRelOrgMember(memberDy.getLong("id"));
        changeRecord.setOrgName(memberDy.getString("name"));
        changeRecord.setOrgNumber(memberDy.getString("number"));
        changeRecord.setLeaf(memberDy.getBoolean("isleaf"));
        changeRecord.setParent(memberDy.getLong("parent.id"));
        changeRecord.setParentName(memberDy.getString("parent.name"));
        changeRecord.setComment(memberDy.getString("description"));
        changeRecord.setEnableDate(memberDy.getDate("enabledate"));
        changeRecord.setDisableDate(memberDy.getDate("disabledate"));
        changeRecord.setModifier(modifier);
        changeRecord.setModifyTime(modifyTime);
        return changeRecord;
    }

    /**
     * Overwrites all three fields; needSyncOrgInfo calls it with result-only set to true and may
     * switch that to false afterwards.
     */
    private void fillSyncOrgInfo(SyncOrgInfo syncOrgInfo, boolean onlyRecordUpdateResult,
                                 OrgInfoUpdateResultEnum updateResultEnum, String updateLog) {
        syncOrgInfo.setUpdateResultEnum(updateResultEnum);
        syncOrgInfo.setUpdateLog(updateLog);
        syncOrgInfo.setOnlyRecordUpdateResult(onlyRecordUpdateResult);
    }

    /**
     * orgDy is read only when result-only is false, which is why process can pass null for expired
     * members.
     */
    private SyncOrgInfo buildSyncOrgInfo(DynamicObject memberDy, DynamicObject orgDy, boolean onlyRecordUpdateResult,
                                         OrgInfoUpdateResultEnum updateResultEnum, String updateLog,
                                         Long modifier, Date modifyTime) {
        SyncOrgInfo syncOrgInfo = new SyncOrgInfo();
        syncOrgInfo.setMemberId(memberDy.getLong("id"));
        syncOrgInfo.setUpdateResultEnum(updateResultEnum);
        syncOrgInfo.setUpdateLog(updateLog);
        syncOrgInfo.setOnlyRecordUpdateResult(onlyRecordUpdateResult);
        if (onlyRecordUpdateResult) {
            return syncOrgInfo;
        }
        syncOrgInfo.setModifier(modifier);
        syncOrgInfo.setModifyTime(modifyTime);
        syncOrgInfo.setNumberBeforeSync(memberDy.getString("number"));
        syncOrgInfo.setNumberAfterSync(orgDy.getString("number"));
        syncOrgInfo.setNameBeforeSync(memberDy.getString("name"));
        syncOrgInfo.setNameAfterSync(orgDy.getString("name"));
        return syncOrgInfo;
    }

    /**
     * 记录失败的维度成员，返回操作结果时从成功列表中移除
     *
     * @param updateResultEnum
     * @param memberId
     */
    private void recordFailRecord(OrgInfoUpdateResultEnum updateResultEnum, Long memberId) {
        // The stored value is the result number; onReturnOperation uses only the key.
        String key = "sync_fail_" + memberId;
        getOperationResult().getCustomData().put(key, updateResultEnum.getNumber());
    }

    /**
     * 记录无效的维度成员，返回操作结果时从成功列表中移除
     *
     * @param updateResultEnum
     * @param memberId
     */
    private void recordInvalidRecord(OrgInfoUpdateResultEnum updateResultEnum, Long memberId) {
        // This is handled the same as a failure marker and differs only in its prefix.
        String key = "sync_invalid_" + memberId;
        getOperationResult().getCustomData().put(key, updateResultEnum.getNumber());
    }

    //获取维度关联的组织职能编码
    private String getOrgFunction(List<DynamicObject> members) {
        // An empty list yields null, which getOrgFunctionProperty passes on as a null property.
        if (CollectionUtils.isEmpty(members)) {
            return null;
        }
        Long dimId = members.get(0).getLong("dimension.id");
        // The dimension's basedatabiz reference supplies the organization function code through
        // its fnumber.
        DynamicObject dimDy = BusinessDataServiceHelper.loadSingleFromCache(dimId, "fpm_dimension", "basedatabiz");
        return dimDy.getDynamicObject("basedatabiz").getString("fnumber");
    }

    //获取组织职能对应的组织属性，属性值为true视为生效中，反之不生效
    private String getOrgFunctionProperty(String orgFunction) {
        if (EmptyUtil.isEmpty(orgFunction)) {
            return null;
        }
        // The filter's property name is used as the boolean field read from the organization in
        // needSyncOrgInfo.
        QFilter qFilter = orgServiceHelper.getBizOrgFilter(orgFunction);
        return Objects.isNull(qFilter) ? null : qFilter.getProperty();
    }

    //判断组织在对应职能类型的视图下是否封存
    private boolean isFreezeOrg(DynamicObject orgDy, String orgFunction) {
        // Looks for the structure row where the organization views itself under a view whose tree
        // type number equals the function code. That row's isfreeze flag is returned, and false
        // when no row matches or the view has no treetypeid.
        Long orgId = orgDy.getLong("id");
        DynamicObjectCollection structure = orgDy.getDynamicObjectCollection("structure");
        Optional<DynamicObject> entryRowOpt = structure.stream()
                .filter(dy -> Objects.equals(orgId, dy.getLong("vieworg.id")))
                .filter(dy -> {
                    DynamicObject viewDy = dy.getDynamicObject("view");
                    if (viewDy.containsProperty("treetypeid")) {
                        DynamicObject orgFunctionDy = viewDy.getDynamicObject("treetypeid");
                        return Objects.equals(orgFunction, orgFunctionDy.getString("fnumber"));
                    }
                    return false;
                }).findAny();
        return entryRowOpt.map(dy -> dy.getBoolean("isfreeze")).orElseGet(() -> false);
    }

}
