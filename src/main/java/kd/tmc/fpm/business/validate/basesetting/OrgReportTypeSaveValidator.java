/*
 * Rejects saving an org report type whose combination of reporting cycle and detail period type
 * already belongs to another record. It reads each entity of the batch and loads stored
 * records with the same cycle and type. Unless the match is the entity itself, it adds an error
 * naming the existing record's number.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.enums.OrgReportTypeEnum;

/**
 * description: 编报类型组合唯一性校验
 */
public class OrgReportTypeSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dyObj = extendedDataEntity.getDataEntity();

            String cycle = dyObj.getString("orgreportcycle");
            String type = dyObj.getString("orgreporttype");

            List<QFilter> qFilterList = new ArrayList<>(2);
            // 初始化固定项：编报周期
            qFilterList.add(new QFilter("orgreportcycle", "=", cycle));
            // 编报类型可空
            if (type == null) {
                // A null type is matched against a single-space value, not null, so the filter always
                // compares a concrete string.
                qFilterList.add(new QFilter("orgreporttype", "=", " "));
            } else {
                qFilterList.add(new QFilter("orgreporttype", "=", type));
            }
            DynamicObject[] dbDataArr = TmcDataServiceHelper.load("fpm_orgreporttype", "id,number", qFilterList.toArray(new QFilter[0]));

            if (dbDataArr.length > 0) {
                DynamicObject dbData = dbDataArr[0];
                // Only the first loaded match is compared; when it carries the entity's own id the
                // save is an edit of that record and passes.
                if (dyObj.get("id") != null && dyObj.get("id").equals(dbData.get("id"))) {
                    continue;
                }
                // When the enum has no name for the type, including a null type, the message shows the
                // localized empty label instead.
                String typeName = OrgReportTypeEnum.getName(type) == null ? ResManager.loadKDString("空","OrgReportTypeSaveValidator_0", "tmc-fpm-business") : OrgReportTypeEnum.getName(type);
                addMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败，系统已存在编报周期为“%1$s”，且明细期间类型为“%2$s”的编报类型，对应编码为%3$s，请确认再保存。","OrgReportTypeSaveValidator_1", "tmc-fpm-business")
                        ,OrgReportTypeCycleEnum.getName(cycle), typeName, dbData.get("number")), ErrorLevel.Error);
            }
        }
    }
}
