/*
 * Base of the handlers that copy one kind of base data of the source fund plan system: each record
 * is copied under a new id onto the new system, references to records already copied in this run
 * point at the copies, and the old/new id pairs go into the shared context under the entity name.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;

/**
 * 体系基础资料复制处理器基类
 */
public abstract class SystemBaseDataCopyHandler extends BaseDataCopyHandler {

    private static final String[] EXCLUDE_FIELDS = {"id", "createtime", "creator", "modifytime", "modifier"};

    protected BaseDataCopyContext.CopyBaseDataInfo getFundSysInfo() {
        return context.getCopyBDInfoS("fpm_bodysysmanage").get(0);
    }

    /**
     * Copies the records of the entity that the filter finds; each copy gets systemProps set to
     * the new system (when given). Returns the pairs, also stored in the context.
     */
    protected List<BaseDataCopyContext.CopyBaseDataInfo> copy(String entityName, QFilter filter, String... systemProps) {
        List<Object> ids = QueryServiceHelper.query(entityName, "id", new QFilter[]{filter}).stream()
                .map(row -> row.get("id")).distinct().collect(Collectors.toList());
        List<BaseDataCopyContext.CopyBaseDataInfo> copyBDInfos = new ArrayList<>(ids.size());
        if (ids.isEmpty()) {
            context.setCopyBDInfoS(entityName, copyBDInfos);
            return copyBDInfos;
        }
        DynamicObject[] oldDataArr = TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(entityName));
        DynamicObject newSystem = TmcDataServiceHelper.loadSingle(getFundSysInfo().getNewId(), "fpm_bodysysmanage");
        DynamicObject user = TmcDataServiceHelper.loadSingle(Long.valueOf(RequestContext.get().getCurrUserId()), "bos_user");
        // 先分配新id，使同类资料之间的引用（如上级成员）也能替换
        for (DynamicObject oldData : oldDataArr) {
            BaseDataCopyContext.CopyBaseDataInfo info = new BaseDataCopyContext.CopyBaseDataInfo();
            info.setOldId((Long) oldData.getPkValue());
            info.setNewId(DB.genGlobalLongId());
            copyBDInfos.add(info);
        }
        context.setCopyBDInfoS(entityName, copyBDInfos);
        List<DynamicObject> newDataList = new ArrayList<>(oldDataArr.length);
        for (int i = 0; i < oldDataArr.length; i++) {
            DynamicObject newData = TmcDataServiceHelper.newDynamicObject(entityName);
            DynamicObjectUtil.copy(oldDataArr[i], newData, EXCLUDE_FIELDS);
            newData.set("id", copyBDInfos.get(i).getNewId());
            copyBDInfos.get(i).setNewObj(newData);
            newDataList.add(newData);
        }
        for (DynamicObject newData : newDataList) {
            replaceReference(newData);
            for (String systemProp : systemProps) {
                newData.set(systemProp, newSystem);
            }
            newData.set("creator", user);
            newData.set("createtime", new Date());
        }
        SaveServiceHelper.save(newDataList.toArray(new DynamicObject[0]));
        return copyBDInfos;
    }

    /**
     * Points every reference (also in entry rows and multi-select rows) to a copied record at its
     * copy; other references are kept.
     */
    private void replaceReference(DynamicObject data) {
        for (IDataEntityProperty property : new ArrayList<>(data.getDataEntityType().getProperties())) {
            Object value = data.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    replaceReference(row);
                }
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                Optional<BaseDataCopyContext.CopyBaseDataInfo> copied = findCopy(ref.getDataEntityType().getName(), ref.getPkValue());
                if (copied.isPresent()) {
                    Long newId = copied.get().getNewId();
                    DynamicObject newRef = copied.get().getNewObj() != null ? copied.get().getNewObj()
                            : TmcDataServiceHelper.loadSingle(newId, ref.getDataEntityType().getName());
                    if (data.containsProperty(property.getName() + "_id")) {
                        data.set(property.getName() + "_id", newId);
                    }
                    data.set(property.getName(), newRef);
                }
            }
        }
    }

    /**
     * Members and subject members share one id space, so a member reference is looked up in
     * both.
     */
    private Optional<BaseDataCopyContext.CopyBaseDataInfo> findCopy(String entityName, Object oldId) {
        List<String> entityNames = "fpm_member".equals(entityName) || "fpm_membersubject".equals(entityName)
                ? Arrays.asList("fpm_member", "fpm_membersubject") : Collections.singletonList(entityName);
        return entityNames.stream().flatMap(name -> context.getCopyBDInfoS(name).stream())
                .filter(info -> Objects.equals(info.getOldId(), oldId))
                .findFirst();
    }
}
