/*
 * Maps organisation-member change records both ways between their stored data object and the
 * DimOrgMemberChangeRecord model, copying field by field.
 */
package kd.tmc.fpm.business.mvc.converter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.DimOrgMemberChangeRecord;

public class DimOrgMemberChangeConvert {

    public static DimOrgMemberChangeRecord convert(DynamicObject dynamicObject) {
        DimOrgMemberChangeRecord record = new DimOrgMemberChangeRecord();
        // Reads each field by its stored name. Reference fields such as relbizorg, parentid and
        // modifier are taken as plain long ids.
        record.setId(dynamicObject.getLong("id"));
        record.setBillNo(dynamicObject.getString("billno"));
        record.setRelBizOrg(dynamicObject.getLong("relbizorg"));
        record.setOrgName(dynamicObject.getString("orgname"));
        record.setOrgNumber(dynamicObject.getString("orgnumber"));
        record.setLeaf(dynamicObject.getBoolean("isleaf"));
        record.setParent(dynamicObject.getLong("parentid"));
        record.setParentName(dynamicObject.getString("parentname"));
        record.setComment(dynamicObject.getString("comment"));
        record.setEnableDate(dynamicObject.getDate("enabledate"));
        record.setDisableDate(dynamicObject.getDate("disabledate"));
        record.setModifier(dynamicObject.getLong("modifier"));
        record.setModifyTime(dynamicObject.getDate("modifytime"));
        record.setRelOrgMember(dynamicObject.getLong("relorgmember"));
        record.setRelOrgMemberName(dynamicObject.getString("relbizorgname"));
        return record;
    }

    /**
     * Builds a new fpm_org_memberchg_record object from the model. Bill number, modifier and
     * modify time are not written to it, so only the fields set below carry over.
     */
    public static DynamicObject convert(DimOrgMemberChangeRecord record) {
        DynamicObject recordObj = BusinessDataServiceHelper.newDynamicObject("fpm_org_memberchg_record");
        recordObj.set("id", record.getId());
        recordObj.set("relbizorg", record.getRelBizOrg());
        recordObj.set("orgname", record.getOrgName());
        recordObj.set("orgnumber", record.getOrgNumber());
        recordObj.set("isleaf", record.isLeaf());
        recordObj.set("comment", record.getComment());
        recordObj.set("parentid", record.getParent());
        recordObj.set("parentname", record.getParentName());
        recordObj.set("enabledate", record.getEnableDate());
        recordObj.set("disabledate", record.getDisableDate());
        recordObj.set("relorgmember", record.getRelOrgMember());
        recordObj.set("relbizorgname", record.getRelOrgMemberName());
        return recordObj;
    }

}
