/*
 * Imports a fund body system (fpm_bodysysmanage) from exported data by cloning each exported
 * object and rewriting it for this environment. beforeHandler indexes the existing report types by
 * cycle and detail period type and seeds the report-type id pool. doHandler then works on each
 * object in turn: it maps the object's id, applies the name and duty organisation from the import
 * info, resolves currency and rate table, maps or creates report types, and strips data that must
 * not be imported. afterHandler saves every new body system and registers the duty organisation's
 * members. needUpdateAppInfo and dynamicObjectMapper are batch state shared across these phases,
 * so beforeHandler must run first.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.bodysysimport.BodySysImportInfo;
import kd.tmc.fpm.business.service.fundsys.exportandimport.config.BodySystemExportAndImportConfig;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;
import kd.tmc.fpm.business.service.fundsys.exportandimport.idpool.BodySystemImportIdPool;
import kd.tmc.fpm.business.service.fundsys.exportandimport.mapper.DynamicObjectMapper;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.enums.AppTypeEnum;
import kd.tmc.fpm.common.enums.BodySystemSourceEnum;

public class BodySysImportHandlerImpl extends AbstractBodySystemImportHandler {

    private static final Log logger = LogFactory.getLog(BodySysImportHandlerImpl.class);

    /**
     * Holds the name, duty organisation, currency and rate table chosen for the import. Its values
     * override those in the exported data, and a missing name or organisation aborts the import.
     */
    private final BodySysImportInfo bodySysImportInfo;

    /**
     * Used only to switch disabled report types back to enabled in createReportTypeIfNeed.
     */
    private final IDataSaveService dataSaveService;

    /**
     * Index of the existing fpm_orgreporttype records, keyed by "cycle#detail period type". It is
     * built in beforeHandler, so createReportTypeIfNeed cannot work before that has run.
     */
    private DynamicObjectMapper dynamicObjectMapper;

    /**
     * Reset to false in beforeHandler and set by removeProps when the exported data lacks the
     * apptypevalue field. afterHandler reads it to write source and app type with SQL.
     */
    private boolean needUpdateAppInfo;

    public BodySysImportHandlerImpl(BodySysImportContext bodySysImportContext, BodySysImportInfo bodySysImportInfo) {
        super(bodySysImportContext);
        this.bodySysImportInfo = bodySysImportInfo;
        dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject dynamicObject) {
        // The old id is registered before the steps below because the id pool is what later
        // imports use to translate references to this body system.
        registerAndResetNumber(dynamicObject.getLong("id"), clone);
        // 1、部分字段设置，如名称、组织
        checkAndSet(clone);
        // 2、设置非必填项（若未指定），如本位币、汇率
        setNotMustInputIfNeed(clone);
        // 3、创建新的编报类型（若需要）
        createReportTypeIfNeed(clone);
        // Runs after report types are mapped, so the rerporttype references it meets already point
        // at records in this system.
        resetProp(clone);
        clearNotImport(clone);
        removeProps(clone);
    }

    /**
     * 移除属性：为兼容导入文件版本不一致的问题
     * @param clone
     */
    private void removeProps(DynamicObject clone) {
        // Compares the current metadata's property names with those carried by the exported entity
        // type. Equal counts are taken as matching. A smaller count means older exported data; if
        // apptypevalue is missing, the flag makes afterHandler fill in source and app type. A
        // larger count means properties unknown here, and those are dropped so the save never
        // meets them.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fpm_bodysysmanage");
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        Set<String> fieldNames = properties.stream().map(IDataEntityProperty::getName).collect(Collectors.toSet());
        DataEntityPropertyCollection cloneProps = clone.getDataEntityType().getProperties();
        if (cloneProps.size() == fieldNames.size()) {
            return;
        }
        if (cloneProps.size() < fieldNames.size()) {
            Optional<IDataEntityProperty> any = cloneProps.stream().filter(iDataEntityProperty -> EmptyUtil.equals(iDataEntityProperty.getName(), "apptypevalue")).findAny();
            if (!any.isPresent()) {
                needUpdateAppInfo = Boolean.TRUE;
            }
        } else {
            cloneProps.removeIf(i -> !fieldNames.contains(i.getName()));
        }
    }

    /**
     * Returns false only for rerporttype and the shrek sync status properties; every other
     * property is reported to the base handler as skipped.
     */
    @Override
    protected boolean isSkipProperty(IDataEntityProperty dataEntityProperty) {
        // 除编报类型及 shrek 相关的属性外，其余属性均跳过
        return !Objects.equals(dataEntityProperty.getName(), "rerporttype") &&
                !BodySystemExportAndImportConfig.getShrekSyncStatus().contains(dataEntityProperty.getName());
    }

    /**
     * 清空一些不需要导入并且在正向获取配置方法中不用考虑的字段
     *
     * @param dynamicObject
     */
    private void clearNotImport(DynamicObject dynamicObject) {
        dynamicObject.getDynamicObjectCollection("manageentry").clear();
        // The creator becomes the importing user, and user groups and users are cleared, so the
        // imported body system carries no users from the source environment.
        dynamicObject.set("creatormanage", newDynamicObject("bos_user", RequestContext.get().getCurrUserId()));
        dynamicObject.set("usergroupmanage", null);
        dynamicObject.set("usermanage", null);
    }

    @Override
    protected void beforeHandler(List<DynamicObject> dynamicObjectList) {
        // Runs once per batch; resetting the flag here keeps a value left by an earlier batch from
        // triggering the app-info update.
        needUpdateAppInfo = Boolean.FALSE;
        dynamicObjectMapper = new DynamicObjectMapper(dy -> String.join("#", dy.getString("orgreportcycle"), dy.getString("orgreporttype")));
        dynamicObjectMapper.init("fpm_orgreporttype");
        // Existing report types are registered so that ids already present in this system resolve
        // when createReportTypeIfNeed looks them up.
        BodySystemImportIdPool.IdPool idPoll = bodySystemImportIdPool.register("fpm_orgreporttype");
        dynamicObjectMapper.getDynamicObjectList().forEach(idPoll::registerExists);
    }

    /**
     * 创建新的编报类型（若当前系统不存在），并将新的编报类型替换原有的
     * @param dynamicObject
     */
    private void createReportTypeIfNeed(DynamicObject dynamicObject) {
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("applyrereportentry");
        // 此处导入，仅处理 rereporttypestatus 为可用的行
        dynamicObjectCollection.removeIf(dy -> !Objects.equals("enable", dy.getString("rereporttypestatus")));
        // waitSave collects clones to insert; update2Enable collects ids of matched report types
        // that are disabled.
        List<DynamicObject> waitSave = new ArrayList<>(16);
        List<Long> update2Enable = new ArrayList<>(16);
        for (DynamicObject reportTypeEntry : dynamicObjectCollection) {
            DynamicObject reportType = reportTypeEntry.getDynamicObject("rerporttype");
            // 按编报周期和明细期间类型匹配当前系统的编报类型：不存在则新建，存在则直接使用
            long reportTypeOldId = reportType.getLong("id");
            // A hit means this old id was already resolved, either to an existing record or by an
            // earlier row or body system in this import. The same target is then reused and no
            // duplicate is created.
            Long id = bodySystemImportIdPool.getIdPool("fpm_orgreporttype").getId(reportTypeOldId);
            if (EmptyUtil.isNoEmpty(id)) {
                reportTypeEntry.set("rerporttype", newDynamicObject("fpm_orgreporttype", id));
                continue;
            }
            String key = String.join("#", reportType.getString("orgreportcycle"), reportType.getString("orgreporttype"));
            DynamicObjectMapper.MapperObjectHolder mapperObjectHolder = dynamicObjectMapper.getMapperObjectHolder(key);
            // No report type here has the same cycle and detail period type, so the exported one
            // is cloned, its old id is mapped to the clone, and a number is generated from the
            // code rule. Example: old id 100 with no match gets a clone, and a later row carrying
            // id 100 then hits the pool lookup above.
            if (mapperObjectHolder == null) {
                DynamicObject clone = TmcDataServiceHelper.clone(reportType);
                bodySystemImportIdPool.register("fpm_orgreporttype").register(reportType.getLong("id"), clone);
                String number = CodeRuleHelper.generateNumber("fpm_orgreporttype", clone, null, null);
                clone.set("number", number);
                waitSave.add(clone);
                logger.info("当前系统中没有编报周期为：{}，明细期间类型为：{}的编报类型，新创建对应的编报类型:{}。", reportType.getString("orgreportcycle"), reportType.getString("orgreporttype"), reportType.getString("name"));
            } else {
                // A match exists, so the old id is mapped to it and the entry gets a reference
                // carrying the local record's id and display fields. Example: old id 100 matching
                // local id 200 leaves the entry pointing at 200, with the pool translating 100 to
                // 200.
                DynamicObject clientReportType = mapperObjectHolder.getDynamicObject();
                bodySystemImportIdPool.register("fpm_orgreporttype").registerNewIdExists(reportTypeOldId, clientReportType);
                DynamicObject reportTypeNew = newDynamicObject("fpm_orgreporttype", mapperObjectHolder.getId());
                reportTypeNew.set("number", clientReportType.getString("number"));
                reportTypeNew.set("name", clientReportType.getString("name"));
                reportTypeNew.set("orgreportcycle", clientReportType.getString("orgreportcycle"));
                reportTypeNew.set("orgreporttype", clientReportType.get("orgreporttype"));
                reportTypeNew.set("enable", clientReportType.get("enable"));
                reportTypeNew.set("comment", clientReportType.getString("comment"));
                reportTypeEntry.set("rerporttype", reportTypeNew);
                if (!mapperObjectHolder.isEnable()) {
                    update2Enable.add(mapperObjectHolder.getId());
                    logger.info("当前系统中存在编报周期为：{}，明细期间类型为：{}的编报类型:{}，但为禁用状态，将更新为可用状态。", reportType.getString("orgreportcycle"), reportType.getString("orgreporttype"), mapperObjectHolder.getDynamicObject().getString("name"));
                }
            }
        }
        if (EmptyUtil.isNoEmpty(waitSave)) {
            // New report types are saved in a transaction of their own, which commits
            // independently of any transaction around the import.
            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.save(waitSave.toArray(new DynamicObject[0]));
            }
        }
        if (EmptyUtil.isNoEmpty(update2Enable)) {
            // The SQL only touches rows that are still disabled (fenable='0'), so ids that are
            // already enabled are left unchanged.
            dataSaveService.updateAndCheckResult(()
                    -> "update t_fpm_orgreporttype set fenable = '1' where fid=? and fenable='0'", update2Enable, (t, d) -> d.add(t));
        }
    }

    @Override
    protected void afterHandler(List<DynamicObject> dynamicObjectList) {
        // Takes every new object registered in this handler's id pool, including each clone from
        // doHandler, and saves them together through the save operation.
        List<DynamicObject> allDynamicObjectList = getIdPool().getAllNewDynamicObjectList();
        TmcOperateServiceHelper.execOperate("save", getHandleEntity(), allDynamicObjectList.toArray(new DynamicObject[0]), OperateOption.create());

        // Must follow the save, because it queries members by the ids of the body systems just
        // saved.
        setDutyOrgMemberId(allDynamicObjectList);

        if (needUpdateAppInfo) {
            // Issues one SQL update per body system, marking it as manually sourced and belonging
            // to the FPM app.
            for (DynamicObject dynamicObject : allDynamicObjectList) {
                Object[] objects = {BodySystemSourceEnum.MANUAL.getValue(), AppTypeEnum.FPM.getCode(), AppTypeEnum.FPM.getValue(), dynamicObject.getPkValue()};
                DB.update(DBRouteConst.TMC, "update t_fpm_bodysysmanage set fsource=?,fapptype=?,fapptypevalue=? where fid=?", objects);
            }
        }
    }

    /**
     * 保存体系后，查询体系中责任组织对应的组织成员，
     * 将其注册到成员ID池及导入上下文中
     *
     * @param allDynamicObjectList
     */
    private void setDutyOrgMemberId(List<DynamicObject> allDynamicObjectList) {
        if (EmptyUtil.isEmpty(allDynamicObjectList)) {
            return;
        }
        List<Long> bodySystemIds = allDynamicObjectList.stream().map(this::getId).collect(Collectors.toList());
        // Selects organisation-dimension members of the new body systems whose source is the duty
        // organisation from the import info.
        QFilter qFilter = new QFilter("bodysystem", "in", bodySystemIds)
                .and(new QFilter("dimtype", "=", DimensionType.ORG.getNumber()))
                .and(new QFilter("sourceid", "=", getId(bodySysImportInfo.getDutyOrgId())));
        List<Object> list = QueryServiceHelper.queryPrimaryKeys("fpm_member", new QFilter[]{qFilter}, null, -1);
        if (EmptyUtil.isEmpty(list)) {
            return;
        }
        DynamicObject[] load = BusinessDataServiceHelper.load(list.toArray(), EntityMetadataCache.getDataEntityType("fpm_member"));
        for (DynamicObject dynamicObject : load) {
            // Each member is registered as existing under its own id, and the context records the
            // link from body system id to member id for later handlers.
            bodySystemImportIdPool.register("fpm_member").registerExists(dynamicObject);
            bodySysImportContext.register(getId(dynamicObject.getDynamicObject("bodysystem")), getId(dynamicObject));
        }
    }

    /**
     * 设置非必填项，若未指定，则使用设置默认值
     *
     * @param dynamicObject
     */
    private void setNotMustInputIfNeed(DynamicObject dynamicObject) {
        // 1.设置本位币
        setDutyCurrency(dynamicObject);
        // The old rate table id is read before setRateTable replaces the reference; reading it
        // afterwards would map the new id to itself.
        Long oldRateTableId = getId(dynamicObject.getDynamicObject("ratetype"));
        // 2.设置汇率
        setRateTable(dynamicObject);
        bodySystemImportIdPool.register("bd_exratetable").registerNewIdExists(oldRateTableId, dynamicObject.getDynamicObject("ratetype"));
    }

    private void setRateTable(DynamicObject dynamicObject) {
        // Choice order: the rate table from the import info, then one with the same name as the
        // exported one, then any enabled one. If none exists, the import fails.
        if (EmptyUtil.isNoEmpty(bodySysImportInfo.getRateTableId())) {
            dynamicObject.set("ratetype", bodySysImportInfo.getRateTableId());
        } else {
            DynamicObject rate = dynamicObject.getDynamicObject("ratetype");
            List<Object> list = QueryServiceHelper.queryPrimaryKeys("bd_exratetable", new QFilter[]{new QFilter("name", "=", rate.getString("name"))}, null, 1);
            if (EmptyUtil.isNoEmpty(list)) {
                dynamicObject.set("ratetype", newDynamicObject("bd_exratetable", list.get(0)));
                return;
            }
            List<Object> objectList = QueryServiceHelper.queryPrimaryKeys("bd_exratetable", new QFilter[]{new QFilter("enable", "=", true)}, null, 1);
            if (EmptyUtil.isNoEmpty(objectList)) {
                dynamicObject.set("ratetype", newDynamicObject("bd_exratetable", objectList.get(0)));
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("导入创建新体系“%1$s”失败，没有可用的汇率类型，请确认。", "BodySysImportHandlerImpl_0", "tmc-fpm-business", new Object[0]), bodySysImportInfo.getBodySysName()));
            }
        }
    }

    /**
     * 设置本位币
     *
     * @param dynamicObject
     */
    private void setDutyCurrency(DynamicObject dynamicObject) {
        // Uses the import info's currency when one is given. Otherwise it picks an enabled
        // currency with the exported number, else CNY, else the first group in the map. If no
        // currency is enabled, the exported value is kept. Example: exported USD is not enabled
        // and CNY is, so CNY is chosen.
        if (EmptyUtil.isNoEmpty(bodySysImportInfo.getDutyOrgCurrencyId())) {
            dynamicObject.set("currency", bodySysImportInfo.getDutyOrgCurrencyId());
        } else {
            String selectFields = String.join(",", "id", "number", "name");
            String currencyNumber = dynamicObject.getDynamicObject("currency").getString("number");
            DynamicObjectCollection query = QueryServiceHelper.query("bd_currency", selectFields, new QFilter[]{new QFilter("enable", "=", "1")});

            if (EmptyUtil.isNoEmpty(query)) {
                Map<String, List<DynamicObject>> currencyMap = query.stream().collect(Collectors.groupingBy(dy -> dy.getString("number")));
                // getOrDefault evaluates its fallbacks eagerly, so iterator().next() always runs;
                // the non-empty check above keeps it from throwing.
                DynamicObject currency = currencyMap.getOrDefault(currencyNumber, currencyMap.getOrDefault("CNY", currencyMap.entrySet().iterator().next().getValue())).get(0);
                dynamicObject.set("currency", new NewDynamicObjectBuilder(newDynamicObject("bd_currency", getId(currency))).setValue("name", currency.getString("name")).setValue("number", currency.getString("number")).build());
            }
        }
    }

    /**
     * 检查并设置体系名称、责任组织
     *
     * @param dynamicObject
     */
    private void checkAndSet(DynamicObject dynamicObject) {
        // Name and duty organisation are both required, and each replaces the exported value.
        if (EmptyUtil.isEmpty(bodySysImportInfo.getBodySysName())) {
            throw new KDBizException(ResManager.loadKDString("导入体系失败，体系名称不能为空。", "BodySysImportHandlerImpl_1", "tmc-fpm-business", new Object[0]));
        }
        dynamicObject.set("name", bodySysImportInfo.getBodySysName());

        // 检查 dutyOrgId 是否不为空
        if (EmptyUtil.isEmpty(bodySysImportInfo.getDutyOrgId())) {
            throw new KDBizException(ResManager.loadKDString("导入体系失败，责任组织不能为空。", "BodySysImportHandlerImpl_2", "tmc-fpm-business", new Object[0]));
        }
        dynamicObject.set("org", bodySysImportInfo.getDutyOrgId());
    }

    @Override
    protected boolean skip(DynamicObject dynamicObject) {
        // Never skips. A body system with no enabled report type row throws instead, because
        // createReportTypeIfNeed would remove every row and leave it with none.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("applyrereportentry");
        Optional<DynamicObject> any = dynamicObjectCollection.stream().filter(dy -> Objects.equals(dy.getString("rereporttypestatus"), "enable")).findAny();
        if (!any.isPresent()) {
            throw new KDBizException(String.format(ResManager.loadKDString("导入创建新体系“%1$s”失败，导入文件中体系的适用编报类型无可用状态的，请确认。", "BodySysImportHandlerImpl_3", "tmc-fpm-business", new Object[0]), bodySysImportInfo.getBodySysName()));
        }
        return false;
    }

    @Override
    public String getHandleEntity() {
        return "fpm_bodysysmanage";
    }

    @Override
    protected boolean abort() {
        return true;
    }
}
