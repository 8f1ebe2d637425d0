/*
 * Imports internal cancel rules (fpm_internalcancelrule) by cloning each exported rule and mapping
 * its id. Currencies with no counterpart here are dropped and applicable organisations are always
 * dropped. Ids held inside its JSON config fields are rewritten. The rewrite reads the body
 * system, member and subject id pools, so it relies on those pools having been filled earlier in
 * the same import.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;
import kd.tmc.fpm.common.bean.SubjectCancelConfig;

public class InnerCancelRuleImportHandlerImpl extends AbstractBodySystemImportHandler {
    public InnerCancelRuleImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    @Override
    public String getHandleEntity() {
        return "fpm_internalcancelrule";
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject originalDy) {
        // 注册新ID并重置编码
        registerAndResetNumber(getId(originalDy), clone);
        // 移除不存在的适用币种
        removeCurrencyIfNotExists(clone);
        // 清空适用组织
        clearApplyOrgEntry(clone);
        resetProp(clone);
    }

    private void clearApplyOrgEntry(DynamicObject clone) {
        // Applicable organisations are always emptied rather than mapped.
        DynamicObjectCollection dynamicObjectCollection = clone.getDynamicObjectCollection("apply_entryentity");
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            return;
        }
        dynamicObjectCollection.clear();
    }

    @Override
    protected void doReset(DynamicObject restDy, IDataEntityProperty dataEntityProperty) {
        super.doReset(restDy, dataEntityProperty);
        // Only the two config tag fields hold JSON containing ids; every other property gets just
        // the base reset.
        if (!Objects.equals("entry_inconfigreal_tag", dataEntityProperty.getName())
                && !Objects.equals("entry_outconfigreal_tag", dataEntityProperty.getName())) {
            return;
        }
        String configJson = restDy.getString(dataEntityProperty);
        if (EmptyUtil.isEmpty(configJson)) {
            return;
        }
        // The config's body system id and each subject's id and parent id are translated from
        // exported ids to new ids, and the JSON is then written back to the same property.
        SubjectCancelConfig subjectCancelConfig = SerializationUtils.fromJsonString(configJson, SubjectCancelConfig.class);
        subjectCancelConfig.setBodySysId(bodySystemImportIdPool.getIdPool("fpm_bodysysmanage").getId(subjectCancelConfig.getBodySysId()));
        List<SubjectCancelConfig.Subject> subjectList = subjectCancelConfig.getSubjectList();
        for (SubjectCancelConfig.Subject subject : subjectList) {
            subject.setParentId(bodySystemImportIdPool.getIdPool("fpm_membersubject").getId(subject.getParentId()));
            subject.setId(bodySystemImportIdPool.getIdPool("fpm_membersubject").getId(subject.getId()));
        }
        dataEntityProperty.setValueFast(restDy, SerializationUtils.toJsonString(subjectCancelConfig));
    }

    /**
     * 移除在成员ID池中没有对应新ID的适用币种
     *
     * @param clone
     */
    private void removeCurrencyIfNotExists(DynamicObject clone) {
        DynamicObjectCollection dynamicObjectCollection = clone.getDynamicObjectCollection("applycurrency");
        if (EmptyUtil.isNoEmpty(dynamicObjectCollection)) {
            // A currency row is kept only if its base data id has a new id in the fpm_member pool;
            // rows without one are removed.
            dynamicObjectCollection.removeIf(dy -> EmptyUtil.isEmpty(bodySystemImportIdPool.getIdPool("fpm_member")
                    .getId(getId(dy.getDynamicObject("fbasedataid")))));
        }
    }
}
