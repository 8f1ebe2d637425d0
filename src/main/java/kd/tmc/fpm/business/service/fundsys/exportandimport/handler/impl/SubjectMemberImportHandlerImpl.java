/*
 * Imports the subject members of a fund system: each clone is recorded in the id pool, and the new
 * ones are then saved level by level. beforeHandler sorts the input by level. doHandler registers
 * every clone under its original id and zeroes its sourceid. afterHandler reads the pool back and
 * also registers each subject in the "fpm_member" pool. It then rewrites the formula, org and
 * system references and saves each level in its own new transaction. afterHandler depends on the
 * pool that doHandler fills, so doHandler must run for every object first.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;
import kd.tmc.fpm.common.enums.WaysEnum;

/**
 * @description : 资金体系导入，科目成员处理服务
 */
public class SubjectMemberImportHandlerImpl extends AbstractBodySystemImportHandler {
    public SubjectMemberImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    @Override
    protected void beforeHandler(List<DynamicObject> dynamicObjectList) {
        // 处理顺序按层级升序，比如 0 0 1 1 1
        dynamicObjectList.sort(Comparator.comparing(dy -> dy.getLong("level")));
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject originalDy) {
        // 登记同个变量池
        register(getId(originalDy), clone);
        // 清理sourceid
        cleanSourceId(clone);
    }

    @Override
    protected void afterHandler(List<DynamicObject> dynamicObjectList) {
        // 获取需要新增的数据
        List<DynamicObject> allNewDynamicObjectList = getIdPool().getAllNewDynamicObjectList();
        // 获取所有成员的旧id
        Set<Long> oldIds = getIdPool().getOldIds();
        // 登记维度成员
        for (Long oldId : oldIds) {
            // Shares each subject with the dimension member pool under the same old id; an old id
            // already present there keeps its earlier mapping.
            bodySystemImportIdPool.getIdPool("fpm_member").registerNewIdExists(oldId, getIdPool().getDynamicObjectByOldId(oldId));
        }
        // groupingBy gives one list per level, each list keeping the sorted order; the lists are
        // then saved one level at a time.
        Map<Integer, List<DynamicObject>> collect = allNewDynamicObjectList.stream().sorted(Comparator.comparing(dy -> dy.getLong("level"))).collect(Collectors.groupingBy(dy -> dy.getInt("level")));
        // 保存
        collect.forEach((level, subjects) -> {
            for (DynamicObject subject : subjects) {
                // 填充公式的value和tag
                fillFormulaInfoIfNeed(subject);
                // 更新属性
                resetProp(subject);
                // 替换组织
                resetOrg(subject);
                // 替换体系信息 bodysystem，bodysysmanage
                DynamicObject dynamicObject = subject.getDynamicObject("bodysysmanage");
                subject.set("bodysystem", newDynamicObject(dynamicObject.getDynamicObjectType().getName(), dynamicObject.get("id")));
                subject.set("bodysysmanage", newDynamicObject(dynamicObject.getDynamicObjectType().getName(), dynamicObject.get("id")));
            }
            // 分层级更新
            try (TXHandle txHandle = TX.requiresNew()) {
                SaveServiceHelper.save(subjects.toArray(new DynamicObject[0]));
            }
        });
    }

    /**
     * 填充公式的value和tag
     */
    private void fillFormulaInfoIfNeed(DynamicObject subject) {
        // 公式项需要变更公式文本和公式展示
        String ways = subject.getString("ways");
        // Only formula items carry formula text; for any other ways value, formulavalue and
        // formulavalue_tag are left untouched.
        if (!Objects.equals(ways, WaysEnum.FORMULA_TERM.getValue())) {
            return;
        }
        subject.set("formulavalue", getNewFormulaValue(subject.getString("formulavalue"), getHandleEntity()));
        subject.set("formulavalue_tag", getNewFormulaValue(subject.getString("formulavalue_tag"), getHandleEntity()));
    }

    /**
     * 替换组织
     */
    private void resetOrg(DynamicObject subjectDy) {
        DynamicObject systemDy = subjectDy.getDynamicObject("bodysysmanage");
        // Copies org only when the system object has that property; otherwise the subject keeps
        // its own org.
        boolean containsProperty = systemDy.containsProperty("org");
        if (containsProperty) {
            subjectDy.set("org", systemDy.get("org"));
        }
    }

    /**
     * 清理源id
     */
    private void cleanSourceId(DynamicObject clone) {
        clone.set("sourceid", 0L);
    }

    @Override
    protected DynamicObject getNewBaeDataDy(DynamicObject dynamicObject) {
        return super.getNewBaeDataDy(dynamicObject);
    }

    @Override
    public String getHandleEntity() {
        return "fpm_membersubject";
    }
}
