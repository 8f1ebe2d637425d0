/*
 * Stores change records for org-dimension members and checks incoming member objects against their
 * stored fpm_member rows. The simple methods pass straight to a repository.
 * checkChangeAndSaveRecord keeps existing ORG members from the new data and loads their stored
 * rows. For each member whose field map differs, it saves a record holding the stored values, that
 * is, the state before the change.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.helper.DynamicObjectCompareHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.DimOrgMemberChangeRecord;
import kd.tmc.fpm.business.mvc.repository.IDimOrgMemberChangeRecordRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimOrgMemberChangeRecordRepositoryImpl;
import kd.tmc.fpm.business.mvc.service.IDimOrgMemberChangeRecordService;
import kd.tmc.fpm.business.mvc.service.dto.DimOrgChangeCheckDTO;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class DimOrgMemberChangeRecordServiceImpl implements IDimOrgMemberChangeRecordService {


    /**
     * Created in the constructor, so every instance writes through its own
     * DimOrgMemberChangeRecordRepositoryImpl.
     */
    private IDimOrgMemberChangeRecordRepository recordRepository;

    public DimOrgMemberChangeRecordServiceImpl() {
        this.recordRepository = new DimOrgMemberChangeRecordRepositoryImpl();
    }

    @Override
    public List<DimOrgMemberChangeRecord> queryRecordByOrgMemberId(Long orgMemberId) {
        return recordRepository.queryRecordByOrgMemberId(orgMemberId);
    }

    @Override
    public void saveRecord(DimOrgMemberChangeRecord record) {
        recordRepository.saveRecord(record);
    }

    @Override
    public void batchSaveRecord(List<DimOrgMemberChangeRecord> recordList) {
        // A null or empty list never reaches the repository.
        if(EmptyUtil.isEmpty(recordList)) return;
        recordRepository.batchSaveRecord(recordList);
    }

    @Override
    public void checkChangeAndSaveRecord(DimOrgChangeCheckDTO dto) {
        FpmAssertUtil.isNotNull(dto, "param is null");
        List<DynamicObject> newData = dto.getNewData();
        // Only members whose dimtype resolves to ORG and that already have an id are checked; rows
        // with no dimtype are dropped before the enum lookup.
        Set<Long> memberIds = newData.stream()
                .filter(i -> !StringUtils.isEmpty(i.getString("dimtype")) && DimsionEnums.getDimsionByNumber(i.getString("dimtype")) == DimsionEnums.ORG)
                .map(i -> i.getLong("id"))
                //此处为保存记录，id为空的新增成员记录无需处理
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(memberIds)) {
            return;
        }
        // These fields are loaded both for comparison with the new data and for filling the
        // record.
        String prop = "id," +
                "name," +
                "number," +
                "parent," +
                "parent.name," +
                "caporg," +
                "caporg.name," +
                "isleaf," +
                "description," +
                "enabledate," +
                "disabledate";
        // The dimtype filter repeats the ORG restriction against stored data, so only stored ORG
        // members come back.
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_member", prop,
                new QFilter[]{
                        new QFilter("id", "in", memberIds),
                        new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber())
                });

        if (EmptyUtil.isEmpty(query)) {
            return;
        }
        // Stored rows are keyed by id so each incoming member finds its old state directly.
        Map<Object, DynamicObject> memberFromDBMap = query.stream().collect(Collectors.toMap(k -> k.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));
        List<DimOrgMemberChangeRecord> recordList = new ArrayList<>(query.size());
        //过滤重复数据
        Collection<DynamicObject> distinctData = newData.stream().collect(Collectors.toMap(k -> k.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new)).values();
        for (DynamicObject member : distinctData) {
            DynamicObject dbObj = memberFromDBMap.get(member.getLong("id"));
            if(EmptyUtil.isEmpty(dbObj)) {
                continue;
            }
            Map<String, Object> newDataEntity = DynamicObjectCompareHelper.dynamicObj2Map(member);
            //parent为空时默认为0，否则匹配不上
            newDataEntity.putIfAbsent("parent", 0L);
            Map<String, Object> oldDataEntity = DynamicObjectCompareHelper.dynamicObj2Map(dbObj);
            // A record is written only when the old and new field maps differ; members with no
            // difference produce nothing.
            Map<String, List<Object>> diffs = DynamicObjectCompareHelper.entriesDiffering(oldDataEntity, newDataEntity);
            if(EmptyUtil.isEmpty(diffs)) continue;
            // Every field is taken from dbObj, not from the new data, so the record keeps the
            // member's state before the save.
            DimOrgMemberChangeRecord record = new DimOrgMemberChangeRecord();
            record.setOrgName(dbObj.getString("name"));
            record.setOrgNumber(dbObj.getString("number"));
            record.setLeaf(dbObj.getBoolean("isleaf"));
            record.setParent(dbObj.getLong("parent"));
            record.setParentName(dbObj.getString("parent.name"));
            record.setRelBizOrg(dbObj.getLong("caporg"));
            record.setRelOrgMemberName(dbObj.getString("caporg.name"));
            record.setRelOrgMember(dbObj.getLong("id"));
            record.setEnableDate(dbObj.getDate("enabledate"));
            record.setDisableDate(dbObj.getDate("disabledate"));
            record.setComment(dbObj.getString("description"));


            recordList.add(record);
        }
        // Goes through batchSaveRecord, so nothing is saved when no member changed.
        batchSaveRecord(recordList);
    }
}
