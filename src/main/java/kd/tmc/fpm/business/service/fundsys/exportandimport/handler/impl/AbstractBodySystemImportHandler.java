/*
 * Copies previously exported records into the current system and rewrites their references to
 * point at newly created records. `handler` runs the whole batch in one transaction. For each
 * record that `skip` does not reject, it passes a clone and the source to the subclass's
 * `doHandler`, then `afterHandler` saves every new object gathered in the id pool for the handled
 * entity. The id pool comes from the shared import context, so handlers that share a context also
 * share old-id to new-id mappings. The reset helpers walk the main entity and its entry rows and
 * rebuild base-data, multi-select, user, date and sync fields. `getNewFormulaValue` rewrites
 * bracketed ids inside formula strings.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.UserProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.exportandimport.config.BodySystemExportAndImportConfig;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;
import kd.tmc.fpm.business.service.fundsys.exportandimport.handler.IBodySystemImportHandler;
import kd.tmc.fpm.business.service.fundsys.exportandimport.idpool.BodySystemImportIdPool;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.olap.enums.ShrekSyncStatus;

/**
 * @Description : 句柄抽象处理内容
 */
public abstract class AbstractBodySystemImportHandler implements IBodySystemImportHandler {

    /**
     * Old-id to new-id registry taken from the context in the constructor, so handlers built from
     * the same context see each other's registrations.
     */
    protected BodySystemImportIdPool bodySystemImportIdPool;

    protected BodySysImportContext bodySysImportContext;

    /**
     * Matches a run of digits wrapped in square brackets; group 2 is the bare digits, used as an
     * old id.
     */
    private static final Pattern idPattern = Pattern.compile("(\\[)([0-9]+)(\\])");
    private static final Log logger = LogFactory.getLog(AbstractBodySystemImportHandler.class);


    /**
     * The id pool is read once here, so the context must already hold its pool when a handler is
     * built.
     */
    public AbstractBodySystemImportHandler(BodySysImportContext bodySysImportContext) {
        this.bodySysImportContext = bodySysImportContext;
        this.bodySystemImportIdPool = bodySysImportContext.getBodySystemImportIdPool();
    }

    @Override
    public void handler(List<DynamicObject> dynamicObjectList) {
        // Saves made in afterHandler run inside this transaction, so a rollback also discards
        // them.
        try (TXHandle tx = TX.required()) {
            try {
                beforeHandler(dynamicObjectList);
                for (DynamicObject dynamicObject : dynamicObjectList) {
                    if (skip(dynamicObject)) {
                        continue;
                    }
                    // doHandler gets a clone to build the new record from, plus the untouched
                    // source for reading original values and ids.
                    DynamicObject clone = TmcDataServiceHelper.clone(dynamicObject);
                    doHandler(clone, dynamicObject);

                }
                afterHandler(dynamicObjectList);
            } catch (Exception e) {
                // Any failure in beforeHandler, the loop or afterHandler rolls back the whole
                // batch, not just the failing record.
                tx.markRollback();
                logger.error(e.getMessage(), e);
                if (abort()) {
                    throw e;
                }
                // When not aborting, the error is recorded as "entity:message" and the import goes
                // on; a null message is joined as the text "null".
                bodySysImportContext.addErrorMsg(String.join(":", getHandleEntity(), e.getMessage()));
            }
        }
    }

    protected void beforeHandler(List<DynamicObject> dynamicObjectList) {

    }

    protected void afterHandler(List<DynamicObject> dynamicObjectList) {
        // getIdPool registers or fetches the pool for the handled entity, so only that entity's
        // new objects are saved here, all in one call.
        List<DynamicObject> allNewDynamicObjectList = getIdPool().getAllNewDynamicObjectList();
        SaveServiceHelper.save(allNewDynamicObjectList.toArray(new DynamicObject[0]));
    }

    protected void register(Long oldId, DynamicObject dynamicObject) {
        registerAndResetNumberIfNeed(oldId, dynamicObject, false);
    }

    protected void registerAndResetNumber(Long oldId, DynamicObject dynamicObject) {
        registerAndResetNumberIfNeed(oldId, dynamicObject, true);
    }

    /**
     * The mapping is registered before any new number is generated, so it keys on the old id
     * whether or not the number changes.
     */
    protected void registerAndResetNumberIfNeed(Long oldId, DynamicObject dynamicObject, boolean resetNumber) {
        bodySystemImportIdPool.register(oldId, dynamicObject);
        if (resetNumber) {
            // 根据编码规则重新设置编码
            String number = CodeRuleHelper.generateNumber(getHandleEntity(), dynamicObject, null, null);
            dynamicObject.set("number", number);
        }
    }

    protected abstract void doHandler(DynamicObject cloneObject, DynamicObject sourceObject);

    /**
     * 是否跳过该处理
     */
    protected boolean skip(DynamicObject dynamicObject) {
        return false;
    }

    protected void resetProp(DynamicObject dynamicObject) {
        Map<String, EntityType> allEntities = getAllEntities();
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType entityType = entry.getValue();
            DataEntityPropertyCollection properties = entityType.getProperties();
            // For the handled entity's own key the record itself is the single row to reset; every
            // other key names an entry collection on the record, and each row in it is reset.
            List<DynamicObject> waitReset = Objects.equals(getHandleEntity(), entry.getKey()) ? Collections.singletonList(dynamicObject) : dynamicObject.getDynamicObjectCollection(entry.getKey());
            for (DynamicObject restDy : waitReset) {
                // Only properties that also exist on the row's actual type are reset, so entity
                // metadata fields missing from the imported data are left alone.
                Set<String> importDataPropNames = restDy.getDataEntityType().getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet());
                for (IDataEntityProperty dataEntityProperty : properties) {
                    if (importDataPropNames.contains(dataEntityProperty.getName())) {
                        doReset(restDy, dataEntityProperty);
                    }
                }
            }
        }
    }

    /**
     * The checks run in a fixed order and the first one that applies ends the method: skip hook,
     * defaults, sync status, data key, multi-select base data, then single base data.
     */
    protected void doReset(DynamicObject restDy, IDataEntityProperty dataEntityProperty) {
        if (isSkipProperty(dataEntityProperty)) {
            return;
        }

        if (isShouldSetDefault(restDy, dataEntityProperty)) {
            return;
        }

        // Configured sync-status fields are reset to WAIT_SYNC so imported data is picked up for
        // synchronisation again.
        if (BodySystemExportAndImportConfig.getShrekSyncStatus().contains(dataEntityProperty.getName())) {
            restDy.set(dataEntityProperty.getName(), ShrekSyncStatus.WAIT_SYNC.name());
            return;
        }

        if (Objects.equals("shrekdatakey", dataEntityProperty.getName())) {
            restDy.set(dataEntityProperty.getName(), "");
            return;
        }

        // Multi-select rows are remapped in place through getNewMultiSelectBaseDataDc; any other
        // value leaves the method without falling through to the BasedataProp branch.
        if (dataEntityProperty instanceof MulBasedataProp) {
            Object o = restDy.get(dataEntityProperty);
            if (o instanceof DynamicObjectCollection) {
                getNewMultiSelectBaseDataDc((DynamicObjectCollection) o);
                return;
            }

            if (o instanceof Long) {
                restDy.set(dataEntityProperty.getName(), o);
                return;
            }
            return;
        }


        if (!(dataEntityProperty instanceof BasedataProp)) {
            return;
        }
        BasedataProp basedataProp = (BasedataProp) dataEntityProperty;
        // Only references to entities listed as exported are remapped; references to other base
        // data keep their value, and a null reference stays null.
        if (BodySystemExportAndImportConfig.getExportEntities().contains(basedataProp.getBaseEntityId())) {
            DynamicObject dynamicObject = restDy.getDynamicObject(dataEntityProperty);
            if (Objects.isNull(dynamicObject)) {
                return;
            }
            DynamicObject newBaeDataDy = getNewBaeDataDy(dynamicObject);
            restDy.set(dataEntityProperty.getName(), newBaeDataDy);
        }
    }

    /**
     * Date and user properties are cleared first; creator and createtime then override that with
     * the current user and current time. A true result tells doReset to stop.
     */
    protected boolean isShouldSetDefault(DynamicObject restDy, IDataEntityProperty dataEntityProperty) {
        boolean result = false;
        if (isClearProp(dataEntityProperty)) {
            dataEntityProperty.setValueFast(restDy, null);
            result = true;
        }

        if (Objects.equals(dataEntityProperty.getName(), "creator")) {
            // 特殊处理部分默认字段
            dataEntityProperty.setValueFast(restDy, newDynamicObject("bos_user", RequestContext.get().getCurrUserId()));
            return true;
        }

        if (Objects.equals(dataEntityProperty.getName(), "createtime")) {
            dataEntityProperty.setValueFast(restDy, DateUtils.getCurrentTime());
            return true;
        }

        return result;
    }

    protected boolean isClearProp(IDataEntityProperty dataEntityProperty) {
        if (dataEntityProperty instanceof DateProp) {
            return true;
        }

        if (dataEntityProperty instanceof UserProp) {
            return true;
        }
        return false;
    }

    /**
     * Each row's fbasedataid object and its fbasedataid_id column are both replaced, so the object
     * and the raw id stay the same.
     */
    protected void getNewMultiSelectBaseDataDc(DynamicObjectCollection dynamicObjectCollection) {
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            return;
        }

        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            DynamicObject data = dynamicObject.getDynamicObject("fbasedataid");
            DynamicObject newBaeDataDy = getNewBaeDataDy(data);
            dynamicObject.set("fbasedataid", newBaeDataDy);
            dynamicObject.set("fbasedataid_id", newBaeDataDy.get("id"));
        }
    }

    /**
     * 跳过某些
     */
    protected boolean isSkipProperty(IDataEntityProperty dataEntityProperty) {
        return false;
    }

    /**
     * For a type that is not exported, returns a reference with the same id. For an exported type
     * it takes one of three routes: if the pool already holds an object under this id, that record
     * is loaded by id. Otherwise the old id is mapped to a new one, and the result is the pooled
     * object for the new id or a stub carrying it. A missing mapping throws a "not imported" error
     * naming the type and record name.
     */
    protected DynamicObject getNewBaeDataDy(DynamicObject dynamicObject) {
        String name = dynamicObject.getDataEntityType().getName();
        if (!BodySystemExportAndImportConfig.getExportEntities().contains(name)) {
            return newDynamicObject(name, dynamicObject.get("id"));
        }
        BodySystemImportIdPool.IdPool idPool = bodySystemImportIdPool.getIdPool(name);
        long id = dynamicObject.getLong("id");
        DynamicObject newDy = idPool.getDynamicObject(id);
        if (Objects.nonNull(newDy)) {
            return TmcDataServiceHelper.loadSingle(Long.valueOf(id), name);
        }
        Long newId = idPool.getId(id);

        if (EmptyUtil.isEmpty(newId)) {
            StringBuilder sb = new StringBuilder();
            sb.append(name).append("#").append(dynamicObject.getString("name")).append(ResManager.loadKDString("未导入。", "AbstractBodySystemImportHandler_0", "tmc-fpm-business"));
            throw new KDBizException(sb.toString());
        }

        newDy = idPool.getDynamicObject(newId);
        if (Objects.nonNull(newDy)) {
            return newDy;
        }

        return newDynamicObject(name, newId);
    }

    /**
     * Keys are entity names: the main entity and its entry entities. Link entries are left out, so
     * resetProp never touches them.
     */
    protected Map<String, EntityType> getAllEntities() {
        // 单据单表
        String handleEntity = getHandleEntity();
        // 主表
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(handleEntity);
        // 单据所有实体 包含分录
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();

        // 过滤掉链接实体
        return allEntities.entrySet().stream().filter(entry -> {
            return !(entry.getValue() instanceof LinkEntryType);
        }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * 执行过程中遇到异常，是否中止整个导入操作
     */
    protected boolean abort() {
        return false;
    }

    /**
     * Only a Long id is looked up, and only in the handled entity's pool, whatever the type is.
     * Otherwise an empty object of that type is created with just its id set.
     */
    protected DynamicObject newDynamicObject(String type, Object id) {
        DynamicObject dynamicObject = id instanceof Long ? getIdPool().getDynamicObject((Long) id) : null;
        if (Objects.isNull(dynamicObject)) {
            dynamicObject = TmcDataServiceHelper.newDynamicObject(type);
            dynamicObject.set("id", id);
        }
        return dynamicObject;
    }

    protected BodySystemImportIdPool.IdPool getIdPool() {
        return bodySystemImportIdPool.register(getHandleEntity());
    }

    protected Long getId(DynamicObject dynamicObject) {
        return dynamicObject.getLong("id");
    }

    /**
     * Every bracketed id must have a mapping in the named entity's pool or the call throws. For
     * example, "[100]+[200]" with 100→5001 and 200→5002 gives "[5001]+[5002]". Null or blank input
     * is returned unchanged.
     */
    protected String getNewFormulaValue(String oldFormulaValue, String entityName) {

        if (EmptyUtil.isEmpty(StringHelper.getStringValue(oldFormulaValue))) {
            return oldFormulaValue;
        }

        StringBuilder newFormulaValue = new StringBuilder();

        Matcher matcher = idPattern.matcher(oldFormulaValue);

        while (matcher.find()) {
            String oldSubjectId = matcher.group(2);
            Long newSubjectId = bodySystemImportIdPool.getIdPool(entityName).getId(Long.parseLong(oldSubjectId));

            if (EmptyUtil.isEmpty(newSubjectId)) {
                StringBuilder sb = new StringBuilder();
                sb.append(entityName).append("#").append(oldFormulaValue).append("id:").append(oldSubjectId).append(ResManager.loadKDString("未导入。", "AbstractBodySystemImportHandler_0", "tmc-fpm-business"));
                throw new KDBizException(sb.toString());
            }

            // only the matched token is replaced, so an id inside another id stays as it is
            matcher.appendReplacement(newFormulaValue, "$1" + newSubjectId + "$3");
        }
        matcher.appendTail(newFormulaValue);
        return newFormulaValue.toString();
    }

    /**
     * Sets each named property to null; a null or empty name list does nothing.
     */
    protected void cleanProp(DynamicObject dynamicObject, String... propName) {
        if (propName == null || propName.length == 0) {
            return;
        }
        for (String prop : propName) {
            dynamicObject.set(prop, null);
        }
    }

    /**
     * Empties each named entry collection in place and skips collections that are already empty.
     */
    protected void cleanEntry(DynamicObject dynamicObject, String... entryNames) {
        if (entryNames == null || entryNames.length == 0) {
            return;
        }

        for (String entryName : entryNames) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entryName);
            if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
                continue;
            }

            dynamicObjectCollection.clear();
        }
    }

    /**
     * Fluent wrapper that sets values on the object it was given; build returns that same
     * instance, not a copy.
     */
    static class NewDynamicObjectBuilder {
        private DynamicObject dynamicObject;

        public NewDynamicObjectBuilder(DynamicObject dynamicObject) {
            this.dynamicObject = dynamicObject;
        }

        public NewDynamicObjectBuilder setValue(String prop, Object value) {
            this.dynamicObject.set(prop, value);
            return this;
        }

        public DynamicObject build() {
            return dynamicObject;
        }
    }
}
