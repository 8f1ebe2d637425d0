/*
 * Reads and writes organization member change records ("fpm_org_memberchg_record"). Reads query by
 * the related organization member and convert each row to the domain model. Writes convert models
 * to DynamicObjects, give each one a new global id and a billno from the code rule, then save. The
 * single save and the batch save differ in how the numbers are obtained.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fpm.business.domain.model.dimension.DimOrgMemberChangeRecord;
import kd.tmc.fpm.business.mvc.converter.DimOrgMemberChangeConvert;
import kd.tmc.fpm.business.mvc.repository.IDimOrgMemberChangeRecordRepository;
import kd.tmc.fpm.common.property.DimOrgMemberChangeRecordProp;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * @Description: 组织维度成员变更记录仓储实现类
 */
public class DimOrgMemberChangeRecordRepositoryImpl implements IDimOrgMemberChangeRecordRepository {
    @Override
    public List<DimOrgMemberChangeRecord> queryRecordByOrgMemberId(Long orgMemberId) {
        // A null id fails the assertion before any query runs.
        FpmAssertUtil.isNotNull(orgMemberId, "orgMemberId is null");
        String fields = String.join(",", DimOrgMemberChangeRecordProp.ALL_FIELD);
        DynamicObjectCollection queryResult = QueryServiceHelper.query("fpm_org_memberchg_record", fields,
                new QFilter[]{
                        new QFilter("relorgmember", "=", orgMemberId)
                });
        if (CollectionUtils.isEmpty(queryResult)) {
            // No matching rows yields a new, modifiable empty list.
            return new ArrayList<>(0);
        }
        return queryResult.stream()
                .map(DimOrgMemberChangeConvert::convert)
                .collect(Collectors.toList());
    }

    @Override
    public void saveRecord(DimOrgMemberChangeRecord record) {
        FpmAssertUtil.isNotNull(record, "record model is null");
        DynamicObject obj = DimOrgMemberChangeConvert.convert(record);
        // Each save gets a new global id, so saving the same model twice creates two records.
        obj.set("id", DB.genGlobalLongId());
        String number;
        try {
            number = CodeRuleHelper.generateNumber("fpm_org_memberchg_record", obj, null, null);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        obj.set("billno", number);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    @Override
    public void batchSaveRecord(List<DimOrgMemberChangeRecord> recordList) {
        FpmAssertUtil.isNotEmpty(recordList, "record list is empty");
        List<DynamicObject> objList = recordList.stream().map(DimOrgMemberChangeConvert::convert).collect(Collectors.toList());
        int size = objList.size();
        // All ids are fetched in one call, one for each record.
        long[] ids = DB.genGlobalLongIds(size);
        // 批量获取单据编号
        String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("fpm_org_memberchg_record", BusinessDataServiceHelper.newDynamicObject("fpm_org_memberchg_record"), null, size);
        // Index i pairs record i with ids[i] and batchNumber[i], so both arrays must hold at least
        // size entries.
        for (int i = 0; i < objList.size(); i++) {
            DynamicObject dynamicObject = objList.get(i);
            dynamicObject.set("id", ids[i]);
            dynamicObject.set("billno", batchNumber[i]);
        }
        // All records are written in a single save call.
        SaveServiceHelper.save(objList.toArray(new DynamicObject[0]));
    }
}
