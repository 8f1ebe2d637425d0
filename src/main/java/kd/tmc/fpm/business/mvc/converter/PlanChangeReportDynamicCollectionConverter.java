/*
 * Writes a ListPlanChangeReport into an "fpm_reportplan_adjust" record and returns that record.
 * convert reuses the record given to the constructor when its id matches, or else loads or creates
 * one. It then syncs the main, detail and auxiliary entries from every ReportChangeData in the
 * reports. Last, it rebuilds the adjust-amount entry from scratch. A main entry and its detail
 * entry are paired by report data id: the main entry's pk equals the detail entry's
 * detail_maindimdataid. Entries whose id is not among the current report data are dropped before
 * any dirty row is written.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.AdjustAmtInfo;
import kd.tmc.fpm.business.domain.model.report.ListPlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionMappingHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class PlanChangeReportDynamicCollectionConverter implements IConverter<DynamicObject, ListPlanChangeReport> {

    /**
     * Loads the map from custom dimension id to storage sequence for a system. It is fetched from
     * the service factory in both constructors.
     */
    private ICustomDimSeqService iCustomDimSeqService;
    /**
     * 变更记录空对象
     */
    private DynamicObject planChangeRecordDynamicObj;

    public PlanChangeReportDynamicCollectionConverter() {
        iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
    }

    /**
     * convert writes into this record only when its id equals the list's record id; otherwise the
     * record is loaded or created.
     */
    public PlanChangeReportDynamicCollectionConverter(DynamicObject planChangeRecordDynamicObj) {
        this.planChangeRecordDynamicObj = planChangeRecordDynamicObj;
        iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
    }

    @Override
    public DynamicObject convert(ListPlanChangeReport listPlanChangeReport) {
        DynamicObject dynamicObject = getChangeRecord(listPlanChangeReport.getRecordId());
        List<PlanChangeReport> reportList = listPlanChangeReport.getReportList();
        // 填充主维度和明细信息
        fillMainAndDetailEntryData(dynamicObject, reportList);
        // 填充调整金额信息
        fillAdjustAmountInfoEntryData(dynamicObject, listPlanChangeReport.getAdjustAmtInfoList());

        return dynamicObject;
    }

    /**
     * The adjust entry is always cleared first, so its rows are fully replaced on every convert,
     * and a null or empty list leaves it empty. Each AdjustAmtInfo becomes one row. Currency and
     * both custom page members come from its combination key, and the amount unit is stored by its
     * number.
     */
    private void fillAdjustAmountInfoEntryData(DynamicObject dynamicObject, List<AdjustAmtInfo> adjustAmtInfoList) {
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("adjust_entryentity");
        clearEntry(dynamicObjectCollection);
        if(CollectionUtils.isEmpty(adjustAmtInfoList)){
            return;
        }
        for (AdjustAmtInfo adjustAmtInfo : adjustAmtInfoList) {
            // 新增
            DynamicObject amtAdjustInfoEntry = dynamicObjectCollection.addNew();
            amtAdjustInfoEntry.set("adjust_currency",adjustAmtInfo.getCombinationKey().getCurrencyId());
            amtAdjustInfoEntry.set("adjust_custompage1",adjustAmtInfo.getCombinationKey().getCustomPageDimensionMember1());
            amtAdjustInfoEntry.set("adjust_custompage2",adjustAmtInfo.getCombinationKey().getCustomPageDimensionMember2());
            amtAdjustInfoEntry.set("adjust_amtunit",adjustAmtInfo.getAmountUnit().getNumber());
            amtAdjustInfoEntry.set("adjust_adjustsumamtin",adjustAmtInfo.getAdjustSumAmtIn());
            amtAdjustInfoEntry.set("adjust_adjustsumamtout",adjustAmtInfo.getAdjustSumAmtOut());
            amtAdjustInfoEntry.set("adjust_adjustsumamtbal",adjustAmtInfo.getAdjustSumAmtBal());
        }

    }

    /**
     * Clears each given collection in place; the null check only covers a null array, not null
     * elements.
     */
    private void clearEntry(DynamicObjectCollection... dynamicObjectCollections) {
        if (Objects.isNull(dynamicObjectCollections)) {
            return;
        }
        for (DynamicObjectCollection dynamicObjectCollection : dynamicObjectCollections) {
            dynamicObjectCollection.clear();
        }
    }

    private void fillMainAndDetailEntryData(DynamicObject dynamicObject, List<PlanChangeReport> reportList) {
        // 主维度分录集合
        DynamicObjectCollection mainDynamicObjectCollection = dynamicObject.getDynamicObjectCollection("main_entryentity");
        // 明细分录集合
        DynamicObjectCollection detailDynamicObjectCollection = dynamicObject.getDynamicObjectCollection("detail_entryentity");
        // 辅助资料分录
        DynamicObjectCollection auxDynamicObjectCollection = dynamicObject.getDynamicObjectCollection("auxentry");
        // 主维度分录ID与对象映射
        Map<Object, DynamicObject> mainEntryDataMappingMap = mainDynamicObjectCollection.stream()
                .collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));
        // 明细ReportData ID与对象映射
        Map<Long, DynamicObject> detailEntryDataMappingMap = detailDynamicObjectCollection.stream()
                .collect(Collectors.toMap(o-> o.getLong("detail_maindimdataid"), Function.identity()));
        // A null or empty report list returns before any removal, so the existing main, detail and
        // aux entries are all kept unchanged.
        if(CollectionUtils.isEmpty(reportList)){
            return;
        }

        // Only ReportChangeData instances are synced; plain ReportData rows in a report are
        // skipped.
        List<ReportChangeData> reportChangeDataList = reportList
                .stream()
                .flatMap(report -> report.getReportDataList().stream())
                .filter(ReportChangeData.class::isInstance)
                .map(reportData -> (ReportChangeData) reportData).collect(Collectors.toList());

        Set<Long> reportDataIdSet = reportChangeDataList.stream().map(ReportData::getId).collect(Collectors.toSet());

        // 移除不在本次报表数据中的分录
        removeEntryDataIfNotInReportDataList(mainDynamicObjectCollection, "id", reportDataIdSet);
        // Example: with ids {1, 2}, detail rows whose detail_maindimdataid is 1 or 3 lose the 3,
        // and the main row with id 3 is dropped the same way just above.
        removeEntryDataIfNotInReportDataList(detailDynamicObjectCollection, "detail_maindimdataid", reportDataIdSet);
        // 根据ReportDataId 删除脏数据辅助资料
        removeEntryDataIfNotInReportDataList(auxDynamicObjectCollection, "aux_reportdataid", reportDataIdSet);

        // The dimension mapping and the custom sequence map are loaded once per convert for the
        // record's system, then shared by every row.
        long systemId = dynamicObject.getLong("bodysys.id");
        // 维度与分录属性名映射
        Map<String, String> dimensionMappingMap = DimensionMappingHelper.getAdjustAllDimMappingWithoutEntry(systemId);
        // 根据维度ID获取dimSeq
        Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(systemId);
        for (ReportChangeData reportChangeData : reportChangeDataList) {
            // Only rows whose dirty flag is true are written; a null flag counts as clean. Clean
            // rows keep their surviving entries untouched.
            if (Objects.isNull(reportChangeData.isDirty())||!reportChangeData.isDirty()) continue;
            DynamicObject mainEntry, detailEntry;
            // A row with no matching main entry, including a new row with no id yet, gets a fresh
            // main and detail pair. Otherwise the detail entry is looked up by the same id.
            if (!mainEntryDataMappingMap.containsKey(reportChangeData.getId())) {
                // 没找到 新增加
                mainEntry = mainDynamicObjectCollection.addNew();
                detailEntry = detailDynamicObjectCollection.addNew();
            } else {
                mainEntry = mainEntryDataMappingMap.get(reportChangeData.getId());
                detailEntry = detailEntryDataMappingMap.get(reportChangeData.getId());
            }

            // A deleted row removes its pair from both collections, including a pair added just
            // above for an unknown id.
            if (reportChangeData.isDelete()) {
                mainDynamicObjectCollection.remove(mainEntry);
                detailDynamicObjectCollection.remove(detailEntry);
                continue;
            }
            // 填充主数据
            fillMainEntryField(dynamicObject, reportChangeData, mainEntry);
            // 填充明细数据
            fillDetailEntryField(dynamicObject, reportChangeData, detailEntry);
            // 维度列表
            List<TemplateDim> dimList = reportChangeData.getDimList();
            // 维度值
            List<Object> dimValList = reportChangeData.getDimValList();
            Object value = null;
            // dimList and dimValList are parallel: index i of one matches index i of the other.
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                value = dimValList.get(i);
                DimensionType dimType = templateDim.getDimType();
                // A detail dimension is written to the detail entry only when the mapping has a
                // property for its detail type. For extra fields, a Date value is stored as epoch
                // milliseconds.
                if (DimensionType.DETAILDIM.getNumber().equals(dimType.getNumber())) {
                    // 如果是明细字段
                    DetailDimType detailDimType = templateDim.getDetailDimType();
                    if (dimensionMappingMap.containsKey(detailDimType.getNumber())) {
                        if (DetailDimType.isExtraField(detailDimType)) {
                            if (value instanceof Date) {
                                value = ((Date) value).getTime();
                            }
                        }
                        detailEntry.set(dimensionMappingMap.get(detailDimType.getNumber()), value);
                    }
                } else if (DimensionType.CUSTOM.getNumber().equals(dimType.getNumber())) {
                    fillCustomDimVal(mainEntry, value, templateDim, customDimSeqMap);
                } else {
                    // Any other dimension type is written straight to the main entry property
                    // named by the mapping.
                    mainEntry.set(dimensionMappingMap.get(dimType.getNumber()), value);
                }
            }

            // 填充辅助资料信息
            fillAuxEntry(reportChangeData, auxDynamicObjectCollection);
        }
    }

    /**
     * For each (base type id, content) pair, the code looks for an aux row with the same report
     * data id and aux_bdtype id. A matching row is updated even when the content is empty. A
     * missing row is added only for non-empty content. Aux rows for types absent from the map are
     * left as they are.
     */
    private void fillAuxEntry(ReportChangeData reportChangeData, DynamicObjectCollection auxDynamicObjectCollection) {
        Map<Long, String> auxiliaryValMap = reportChangeData.getAuxiliaryValMap();
        if (MapUtils.isNotEmpty(auxiliaryValMap)) {
            auxiliaryValMap.forEach((k,v)->{
                // A linear scan of all aux rows is made for each map entry.
                Optional<DynamicObject> dynamicObjectOpt = auxDynamicObjectCollection
                        .stream()
                        .filter(dy -> reportChangeData.getId().compareTo(dy.getLong("aux_reportdataid")) == 0)
                        .filter(dy -> k.compareTo(dy.getDynamicObject("aux_bdtype").getLong("id")) == 0)
                        .findAny();
                if(dynamicObjectOpt.isPresent()){
                    // 更新
                    DynamicObject dynamicObject = dynamicObjectOpt.get();
                    dynamicObject.set("aux_reportdataid", reportChangeData.getId());
                    dynamicObject.set("aux_bdtype", k);
                    dynamicObject.set("aux_content", v);
                }else {
                    // 新增(值不为空才新增)
                    if (EmptyUtil.isNotEmpty(v)) {
                        DynamicObject dynamicObject = auxDynamicObjectCollection.addNew();
                        dynamicObject.set("aux_reportdataid", reportChangeData.getId());
                        dynamicObject.set("aux_bdtype", k);
                        dynamicObject.set("aux_content", v);
                    }
                }
            });
        }
    }

    /**
     * Links the detail entry to its main entry through the report data id and copies the row
     * remark; the record parameter is not read.
     */
    private void fillDetailEntryField(DynamicObject dynamicObject, ReportChangeData reportChangeData, DynamicObject detailEntry) {
        detailEntry.set("detail_maindimdataid", reportChangeData.getId());
        detailEntry.set("detail_remark", reportChangeData.getRemark());
    }

    /**
     * 填充主维度分录主要字段数据
     */
    private void fillMainEntryField(DynamicObject dynamicObject, ReportChangeData reportChangeData, DynamicObject mainEntry) {
        // When the row has no id, a global long id is generated and written back into the
        // ReportChangeData. This lets the later detail and aux steps, and the caller, see the same
        // id.
        if (EmptyUtil.isEmpty(reportChangeData.getId())) {
            reportChangeData.setId(DB.genGlobalLongId());
        }
        mainEntry.set("id", reportChangeData.getId());
        mainEntry.set("main_originalreportid", reportChangeData.getOriginalReportId());
        mainEntry.set("main_originalreportdataid", reportChangeData.getOriginalReportDataId());
        // Each main entry carries the header's bodysys object.
        mainEntry.set("main_bodysys", dynamicObject.getDynamicObject("bodysys"));
        mainEntry.set("main_planamt", reportChangeData.getPlanAmt());
        mainEntry.set("main_originalplanamt", reportChangeData.getOriginalPlanAmt());
        mainEntry.set("main_lockamt", reportChangeData.getLockAmt());
        mainEntry.set("main_realamt", reportChangeData.getActAmt());
        mainEntry.set("main_currentadjustamt", reportChangeData.getCurrentAdjustAmt());
        mainEntry.set("main_adjustedplanamt", reportChangeData.getAdjustedPlanAmt());
        mainEntry.set("precalcrealamt", reportChangeData.getPreCalcActAmt());
        mainEntry.set("main_origindatarow", reportChangeData.getRow());
        mainEntry.set("main_origindatacol", reportChangeData.getCol());
        mainEntry.set("main_effectflag", reportChangeData.isEffectFlag());
        // The main-table flag is stored as the string "1" or "0". A missing amount unit is stored
        // as an empty string.
        mainEntry.set("main_maintable", reportChangeData.isMainTable() ? "1" : "0");
        mainEntry.set("main_amountunit", Objects.isNull(reportChangeData.getAmountUnit()) ? ""
                : reportChangeData.getAmountUnit().getNumber());
        mainEntry.set("main_reportperiod", reportChangeData.getReportPeriodId());
    }

    /**
     * 获取变更表
     */
    private DynamicObject getChangeRecord(Long id) {
        // 已经存在该对象 直接返回
        if (EmptyUtil.isNoEmpty(planChangeRecordDynamicObj)
                && Objects.equals(planChangeRecordDynamicObj.getLong("id"), id)) {
            return planChangeRecordDynamicObj;
        }
        // When the cached record does not match, the record with this id is loaded if it exists;
        // otherwise a blank fpm_reportplan_adjust object is created.
        boolean exists = TmcDataServiceHelper.exists(id, "fpm_reportplan_adjust");
        DynamicObject changeReportDynamicObject;
        if (exists) {
            changeReportDynamicObject = TmcDataServiceHelper.loadSingle(id, "fpm_reportplan_adjust");
        } else {
            changeReportDynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_reportplan_adjust");
        }
        return changeReportDynamicObject;
    }

    /**
     * 如果不存在于重报data中则移除
     */
    private void removeEntryDataIfNotInReportDataList(DynamicObjectCollection entry
            , String reportDataIdProp, Set<Long> reportDataIdSet) {
        // Removes in place every entry whose value in reportDataIdProp is not in the set. The main
        // entry uses "id", while detail and aux use their own link properties.
        entry.removeIf(dy -> {
            Long reportDataId = dy.getLong(reportDataIdProp);
            return !reportDataIdSet.contains(reportDataId);
        });
    }

    /**
     * 填充自定义维度
     */
    private void fillCustomDimVal(DynamicObject mainEntry, Object value
            , TemplateDim templateDim, Map<Long, Integer> customDimSeqMap) {
        // The dimension id gives a sequence, and the sequence picks a column through
        // seq2AdjustReportCustomPropertyMap. The value is stored as given, with no member object
        // wrapped around it.
        Integer storeSeq = customDimSeqMap.get(templateDim.getDimensionId());
        String storeProperty = CustomDimSeqServiceImpl.seq2AdjustReportCustomPropertyMap.get(storeSeq);
        mainEntry.set(storeProperty, value);
    }

}
