/*
 * Imports the dimension members (fpm_member, all but metric members) of a fund plan system, parents
 * before children: each gets a new id, and once all are registered their references (parent,
 * dimension, system) point to the imported copies; they are saved level by level.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;

public class DimensionMemberImportHandlerImpl extends AbstractBodySystemImportHandler {

    private final List<DynamicObject> newMemberList = new ArrayList<>(16);

    public DimensionMemberImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    @Override
    public String getHandleEntity() {
        return "fpm_member";
    }

    @Override
    protected void beforeHandler(List<DynamicObject> dynamicObjectList) {
        newMemberList.clear();
        // 按层级升序处理，上级先于下级
        dynamicObjectList.sort(Comparator.comparing(dy -> dy.getInt("level")));
    }

    @Override
    protected boolean skip(DynamicObject dynamicObject) {
        return Objects.equals(DimensionType.METRIC.getNumber(), dynamicObject.getString("dimtype"));
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject originalDy) {
        register(getId(originalDy), clone);
        newMemberList.add(clone);
    }

    @Override
    protected void afterHandler(List<DynamicObject> dynamicObjectList) {
        Map<Integer, List<DynamicObject>> levelMap = newMemberList.stream()
                .collect(Collectors.groupingBy(dy -> dy.getInt("level"), TreeMap::new, Collectors.toList()));
        for (List<DynamicObject> members : levelMap.values()) {
            members.forEach(this::resetProp);
            SaveServiceHelper.save(members.toArray(new DynamicObject[0]));
        }
    }
}
