/*
 * Writes plan report data in two ways. It edits an in-memory report DynamicObject (head fields,
 * main and detail dimension entries, remark rows and source-document rows), and it writes entry
 * objects through IDataSaveService by report id. saveOrUpdateReportData fills a DataSaveResult
 * with deleted, updated and saved entry ids. saveOrUpdateRemarkEntry and saveOrUpdateSourceIdEntry
 * read the deleted ids from that result to drop their own rows. A custom-dimension sequence map,
 * loaded per system id, is passed into every main-entry conversion. A separate transactional path
 * inserts or updates auxiliary info for wrapped report data, splitting new data from existing
 * data.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import com.google.common.base.Functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.IReportEntrySaveService;
import kd.tmc.fpm.business.dataproc.save.domain.DataSaveResult;
import kd.tmc.fpm.business.dataproc.save.domain.UpdateResult;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.report.EntryReportData;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataWrapper;
import kd.tmc.fpm.business.domain.model.sumplan.AuxiliaryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.DetailEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.MainEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.SourceIdEntryData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.service.DataParamFillBack;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class ReportEntrySaveServiceImpl implements IReportEntrySaveService {
    /**
     * Shared by the private save helpers and the SQL update methods; several public methods fetch
     * their own ICustomDimSeqService locally instead of using the field below.
     */
    private IDataSaveService dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);
    private ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);

    private static final Log logger = LogFactory.getLog(ReportEntrySaveServiceImpl.class);

    @Override
    public void updateReportHead(Report report, DynamicObject reportDy) {
        FpmAssertUtil.isNotNull(report, "report is null");
        // 初始化标志为true时，不能修改初始化标志为false；
        if (!reportDy.getBoolean("initflag") && report.getInitFlag() != null) {// 原来的初始化标志为false，可以设置成true
            reportDy.set("initflag", report.getInitFlag());
        }
        // The zero-report flag is always overwritten, unlike the other head fields, which keep
        // their stored value when the report value is null.
        reportDy.set("zeroreport", report.isZeroReport());
        if (report.getInformantErId() != null) { // 信息填报人
            reportDy.set("informant_id", report.getInformantErId());
        }
        if (report.getChangeStatus() != null) { // 修改状态
            // The mapping goes by enum constant name, so every change status on the Report must
            // have a same-named ReportPlanChangeStatusEnum constant, or valueOf throws
            // IllegalArgumentException. A null status resets the field to UNCHANGE rather than
            // leaving it as stored.
            reportDy.set("changestatus", ReportPlanChangeStatusEnum.valueOf(report.getChangeStatus().name()).getValue());
        } else {
            reportDy.set("changestatus", ReportPlanChangeStatusEnum.UNCHANGE.getValue());
        }
        ReportStatus reportStatus = report.getReportStatus();
        if (reportStatus != null) {
            reportDy.set("planstatus", reportStatus.getVal());
        }
    }

    @Override
    public void saveReportData(List<ReportData> reportDataList, Long systemId) {

        // This early return also guarantees that reportIds holds at least one id when
        // iterator().next() runs below.
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }

        ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
        Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(systemId);

        List<MainEntryReportData> mainEntryReportDataList = new ArrayList<>(reportDataList.size());
        List<DetailEntryReportData> detailEntryReportDataList = new ArrayList<>(reportDataList.size());

        Set<Long> reportIds = new HashSet<>(2);
        for (ReportData reportData : reportDataList) {
            reportIds.add(reportData.getReportId());
            // Stops at the second distinct report id; the lists built so far are discarded because
            // the check after the loop throws. Example: ids [A, A, B] build two pairs, then the
            // method throws.
            if (reportIds.size() > 1) {
                break;
            }

            MainEntryReportData mainEntryReportData = new MainEntryReportData(reportData, customDimSeqMap);
            mainEntryReportData.setSystemId(systemId);
            mainEntryReportDataList.add(mainEntryReportData);
            mainEntryReportData.setId(reportData.getId());

            DetailEntryReportData detailEntryReportData = new DetailEntryReportData(reportData);
            detailEntryReportData.setId(reportData.getId());
            detailEntryReportData.setSystemId(systemId);
            detailEntryReportDataList.add(detailEntryReportData);
        }
        if (reportIds.size() > 1) {
            throw new KDBizException("reportDataList should from the same Report!");
        }
        Long reportId = reportIds.iterator().next();
        // Main rows are written before detail rows, both keyed by the one report id collected in
        // the loop.
        dataSaveService.saveEntryDataThrow(mainEntryReportDataList, reportId);
        dataSaveService.saveEntryDataThrow(detailEntryReportDataList, reportId);

    }

    @Override
    public void updateReportData(List<ReportData> reportDataList, Long systemId) {
        ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
        Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(systemId);

        List<MainEntryReportData> mainEntryReportDataList = new ArrayList<>(reportDataList.size());
        for (ReportData reportData : reportDataList) {
            MainEntryReportData mainEntryReportData = new MainEntryReportData(reportData, customDimSeqMap);
            mainEntryReportData.setId(reportData.getId());
            mainEntryReportData.setSystemId(systemId);
            mainEntryReportDataList.add(mainEntryReportData);
        }

        // The consumer fills the set of column names that updateEntityList writes. Any amount
        // field not added here keeps its stored value.
        FpmOperateResult<UpdateResult> result = dataSaveService.updateEntityList(mainEntryReportDataList, set -> {
            set.add("planamt");
            set.add("orgplanamt");
            set.add("reportplanamt");
            set.add("lockamt");
            set.add("realamt");
            set.add("planreferenceamt");
            set.add("offsetamt");
            set.add("precalcrealamt");
        });
        if (!result.isSuccess()) {
            // A null message list becomes an empty one, so the exception text is an empty string
            // instead of a NullPointerException.
            throw new KDBizException(String.join(",",
                    Optional.ofNullable(result.getMessageList()).orElseGet(Collections::emptyList)));
        }
        UpdateResult data = result.getData();
        // Each input row must update exactly one row. Example: 10 rows in and 9 updated throws,
        // reporting the size of the failed index list.
        if (data.getUpdateCount() != reportDataList.size()) {
            throw new KDBizException("update failed! failed count:" + data.getFailedIndexList().size());
        }
    }

    @Override
    public DataSaveResult saveOrUpdateReportData(List<ReportData> reportDataList, DynamicObject reportDy) {
        DataSaveResult dataSaveResult = new DataSaveResult();

        // 更新已有分录，并收集需删除的分录
        doUpdateReportData(reportDataList, reportDy, dataSaveResult);
        // 保存
        doSave(reportDataList, reportDy, dataSaveResult);
        return dataSaveResult;
    }

    @Override
    public void saveOrUpdateRemarkEntry(List<ReportData> reportDataList, DataSaveResult dataSaveResult,
                                        DynamicObject reportDy) {
        // Syncs the report's auxiliary remark rows with dirty auxiliary ReportData. Rows whose
        // report data id was deleted by saveOrUpdateReportData are dropped first, so stale remarks
        // don't survive.
        DynamicObjectCollection auxEntry = reportDy.getDynamicObjectCollection("auxentry");
        auxEntry.removeIf(entry -> dataSaveResult.containsDeleteId(entry.getLong("aux_reportdataid")));

        // Indexes the rows by report data id, then by aux type id. Two rows with the same type
        // under one report data id make toMap throw IllegalStateException.
        Map<Long, Map<Long, DynamicObject>> auxReportDataMapMap = auxEntry.stream()
                .collect(Collectors.groupingBy(d -> d.getLong("aux_reportdataid"),
                        Collectors.toMap(d -> (Long) d.getDynamicObject("aux_bdtype").getPkValue(),
                                Function.identity())));

        for (ReportData reportData : reportDataList) {
            if (!reportData.isAuxiliaryInfo()) {
                continue;
            }
            Boolean dirty = reportData.isDirty();
            // A null dirty flag counts as not dirty, so untouched rows keep their stored remarks.
            if (Objects.isNull(dirty) || !dirty) {
                continue;
            }

            Map<Long, String> auxiliaryValMap = reportData.getAuxiliaryValMap();
            if (MapUtils.isEmpty(auxiliaryValMap)) {
                continue;
            }

            Long reportDataId = reportData.getId();
            Map<Long, DynamicObject> auxMap = auxReportDataMapMap.getOrDefault(reportDataId, Collections.emptyMap());

            // With existing rows, each row's content is rewritten in place and no rows are added.
            // A type missing from the value map becomes "". Example: rows for types 1 and 2 with
            // values {1:"a"} end as "a" and "".
            if (MapUtils.isNotEmpty(auxMap)) {
                for (Map.Entry<Long, DynamicObject> entry : auxMap.entrySet()) {
                    DynamicObject dynamicObject = entry.getValue();
                    Long key = entry.getKey();
                    String value = auxiliaryValMap.getOrDefault(key, "");
                    dynamicObject.set("aux_content", value);
                }
            } else {
                // No rows exist yet for this report data id, so one row is added per entry of the
                // value map, keyed by aux type id.
                for (Map.Entry<Long, String> entry : auxiliaryValMap.entrySet()) {
                    DynamicObject dynamicObject = auxEntry.addNew();
                    dynamicObject.set("aux_reportdataid", reportDataId);
                    dynamicObject.set("aux_bdtype", entry.getKey());
                    dynamicObject.set("aux_content", entry.getValue());
                }
            }
        }
    }

    @Override
    public void saveOrUpdateSourceIdEntry(List<ReportData> reportDataList, DataSaveResult dataSaveResult,
                                          DynamicObject reportDy) {

        // Keeps the report's source-document rows in step with the ReportData. Each pairing,
        // whether removed with a deleted entry or newly added, is recorded in dataSaveResult as a
        // sourceId-to-reportDataId mapping.
        DynamicObjectCollection sourceIdSaveEntry = reportDy.getDynamicObjectCollection("sourceidentry");
        // The predicate records the mapping before the row is removed, since the row's values are
        // no longer readable from the collection afterwards.
        sourceIdSaveEntry.removeIf(entry -> {
            boolean deleteFlag = dataSaveResult.containsDeleteId(entry.getLong("rdi_reportdataid"));
            if (deleteFlag) {
                dataSaveResult.addSourceIdAndIdMapping(entry.getLong("sourcedocid"),
                        entry.getLong("rdi_reportdataid"));
            }
            return deleteFlag;
        });

        // 按reportDataId分组，再按来源单据id索引
        Map<Long, Map<Long, DynamicObject>> sourceIdEntryDataMap = sourceIdSaveEntry.stream().collect(
                Collectors.groupingBy(d -> d.getLong("rdi_reportdataid"),
                        Collectors.toMap(d -> d.getLong("sourcedocid"), Function.identity())));
        for (ReportData reportData : reportDataList) {
            Boolean dirty = reportData.isDirty();
            if (Objects.isNull(dirty) || !dirty) {
                continue;
            }
            Long reportDataId = reportData.getId();
            List<Long> sourceIdList = reportData.getSourceIdList();

            Map<Long, DynamicObject> sourceIdEntryMap = sourceIdEntryDataMap.getOrDefault(reportDataId,
                    Collections.emptyMap());

            // An empty source list adds nothing, and the existing rows for this id are kept.
            if (EmptyUtil.isEmpty(sourceIdList)) {
                continue;
            }
            for (Long sourceId : sourceIdList) {
                // Source ids already stored for this report data id are skipped, so repeated saves
                // add no duplicate rows. Stored ids missing from the list are not removed here.
                if (sourceIdEntryMap.containsKey(sourceId)) {
                    continue;
                }
                DynamicObject dynamicObject = sourceIdSaveEntry.addNew();
                dynamicObject.set("rdi_reportdataid", reportDataId);
                dynamicObject.set("sourcedocid", sourceId);
                dataSaveResult.addSourceIdAndIdMapping(sourceId, reportDataId);
            }
        }
    }

    @Override
    public void saveSourceIdEntry(List<ReportData> reportDataList) {
        List<SourceIdEntryData> sourceIdEntryDataList = new ArrayList<>(reportDataList.size());
        Set<Long> reportIds = new HashSet<>(2);
        for (ReportData reportData : reportDataList) {
            List<Long> sourceIdList = reportData.getSourceIdList();
            if (EmptyUtil.isEmpty(sourceIdList)) {
                continue;
            }
            // Only rows that carry source ids count toward the single-report rule; rows without
            // them may belong to any report.
            reportIds.add(reportData.getReportId());
            if (reportIds.size() > 1) {
                break;
            }
            sourceIdEntryDataList.addAll(sourceIdList.stream()
                    .map(sourceId -> new SourceIdEntryData(reportData.getReportId(), reportData.getId(), sourceId))
                    .collect(Collectors.toList()));
        }
        if (reportIds.size() > 1) {
            throw new KDBizException("reportDataList should from the same Report!");
        }
        // 没有来源单据id，无需保存
        if (reportIds.isEmpty()) {
            return;
        }
        dataSaveService.saveEntryDataThrow(sourceIdEntryDataList, reportIds.iterator().next());
    }

    @Override
    public UpdateResult updateReportData(List<ReportData> reportDataList, Long systemId, String sql,
                                         DataParamFillBack<ReportData, List<Object>> biConsumer) {

        // Wraps the fixed SQL string in a lambda so that it can be passed as an
        // IDataSaveService.SqlInfo to the overload below.
        return updateReportData(reportDataList, systemId, () -> sql, biConsumer);
    }

    @Override
    public UpdateResult updateReportData(List<ReportData> reportDataList, Long systemId,
                                         IDataSaveService.SqlInfo sqlInfo,
                                         DataParamFillBack<ReportData, List<Object>> biConsumer) {

        // The callback fills one parameter row per ReportData for the SQL given by sqlInfo.
        return dataSaveService.updateBySqlInfo(sqlInfo, reportDataList, biConsumer);

    }

    /**
     * Adds new main and detail entry rows to reportDy for dirty data that doUpdateReportData did
     * not already update, and records their ids as saved.
     */
    private void doSave(List<ReportData> reportDataList, DynamicObject reportDy, DataSaveResult dataSaveResult) {
        DynamicObjectCollection mainEntry = reportDy.getDynamicObjectCollection("maindimentry");
        DynamicObjectCollection detailDataEntry = reportDy.getDynamicObjectCollection("detailentry");

        // Reads the system id through the dotted path of the bodysys reference, the same path
        // doUpdateReportData uses.
        Long systemId = reportDy.getLong(String.join(".", "bodysys", "id"));
        Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(systemId);
        // One HashMap copy of the sequence map is passed to the converter for every main row in
        // the loop; detail rows are converted without it.
        HashMap<Long, Integer> customDimSeqMapCopy = new HashMap<>(customDimSeqMap);// 复用
        for (ReportData reportData : reportDataList) {
            Boolean dirty = reportData.isDirty();
            if (Objects.isNull(dirty)) {// 说明不需要保存，跳过
                continue;
            }
            Long reportDataId = reportData.getId();
            // 已经更新过的id，不再新增
            if (dirty && !dataSaveResult.containsUpdateId(reportDataId)) {
                dataSaveResult.addSaveId(reportDataId);
                EntryReportData entryReportData = new EntryReportData(systemId, reportData);
                DynamicObject newEntry = mainEntry.addNew();
                ConverterUtils.convertWithArgs(DynamicObject.class, entryReportData, newEntry, customDimSeqMapCopy);
                DynamicObject detailEntry = detailDataEntry.addNew();
                ConverterUtils.convertWithArgs(DynamicObject.class, entryReportData, detailEntry);
                // 只要有来源单据id属性的，就放入保存的主表数据
                if (CollectionUtils.isNotEmpty(reportData.getSourceIdList())) {
                    dataSaveResult.addSaveMainData(newEntry);
                }
            }
        }
    }

    /**
     * Walks the existing main entries against the incoming ReportData. An entry with no matching
     * data is marked deleted together with its detail row. An entry with matching dirty data is
     * rewritten in place, both the main and the detail row.
     */
    private void doUpdateReportData(List<ReportData> reportDataList, DynamicObject reportDy,
                                    DataSaveResult dataSaveResult) {
        // Duplicate ReportData ids make toMap throw IllegalStateException, so ids must be unique
        // in the list.
        Map<Long, ReportData> reportDataMap = reportDataList.stream()
                .collect(Collectors.toMap(ReportData::getId, Function.identity()));

        Long systemId = reportDy.getLong("bodysys.id");
        DynamicObjectCollection mainEntry = reportDy.getDynamicObjectCollection("maindimentry");
        DynamicObjectCollection detailDataEntry = reportDy.getDynamicObjectCollection("detailentry");
        // Detail rows are linked to main rows through maindimdataid; two detail rows pointing at
        // one main id would throw here.
        Map<Long, DynamicObject> mainDataIdToDetailEntryMap = detailDataEntry.stream()
                .collect(Collectors.toMap(detailObj -> detailObj.getLong("maindimdataid"), Functions.identity()));
        Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(systemId);
        HashMap<Long, Integer> customDimSeqMapCopy = new HashMap<>(customDimSeqMap); // 复用
        List<DynamicObject> waitRemoveEntryList = new LinkedList<>();
        List<DynamicObject> waitRemoveDetailEntryList = new LinkedList<>();

        // 遍历主分录，不在数据中的删除，脏数据更新
        for (DynamicObject entry : mainEntry) {
            Long entryId = (Long) entry.getPkValue();
            ReportData reportData = reportDataMap.get(entryId);
            // The incoming list is treated as the full set of entries, so any stored entry missing
            // from it is deleted.
            if (Objects.isNull(reportData)) {
                dataSaveResult.addDeleteId((Long) entry.getPkValue());
                waitRemoveEntryList.add(entry);
                DynamicObject detailEntry = mainDataIdToDetailEntryMap.get(entryId);
                if (Objects.nonNull(detailEntry)) {
                    waitRemoveDetailEntryList.add(detailEntry);
                }
                continue;
            }
            Boolean dirty = reportData.isDirty();
            if (Objects.nonNull(dirty) && dirty) {
                dataSaveResult.addUpdateId(reportData.getId());
                // The detail row may be absent for this entry id, in which case null is handed to
                // the converter.
                DynamicObject detailEntry = mainDataIdToDetailEntryMap.get(entryId);
                EntryReportData entryReportData = new EntryReportData(systemId, reportData);
                ConverterUtils.convertWithArgs(DynamicObject.class, entryReportData, entry, customDimSeqMapCopy);
                ConverterUtils.convertWithArgs(DynamicObject.class, entryReportData, detailEntry);
            }
        }
        // The removed main rows are handed to the result before they leave the collection.
        dataSaveResult.addDeleteMainDataList(waitRemoveEntryList);
        // Removal happens after the loop, so that mainEntry is not changed while the for-each
        // walks it.
        mainEntry.removeAll(waitRemoveEntryList);
        detailDataEntry.removeAll(waitRemoveDetailEntryList);
    }

    @Override
    public void saveOrUpdateAuxiliaryReportDataForFix(List<ReportDataWrapper> reportDataWrapperList) {
        if (EmptyUtil.isEmpty(reportDataWrapperList)) {
            return;
        }
        // This removes from the caller's list, so that list must be mutable and the caller sees it
        // shrink.
        reportDataWrapperList.removeIf(w -> !w.isAuxiliaryInfo());
        if (EmptyUtil.isEmpty(reportDataWrapperList)) {
            return;
        }
        // The insert and update steps share this transaction. Any exception is logged, the
        // transaction is marked for rollback and the exception is rethrown, so neither step's
        // writes are kept.
        try (TXHandle required = TX.required()) {
            try {
                // Wrappers are split by isNewData: TRUE maps to insert, FALSE to update. An absent
                // key gives an empty list, which each helper accepts.
                Map<Boolean, List<ReportData>> auxiliaryReportDataMap = reportDataWrapperList.stream()
                        .collect(Collectors.groupingBy(ReportDataWrapper::isNewData,
                                Collectors.mapping(ReportDataWrapper::getReportData, Collectors.toList())));

                List<ReportData> saveAuxiliaryDataList = auxiliaryReportDataMap.getOrDefault(Boolean.TRUE,
                        Collections.emptyList());
                doSaveAuxiliaryReportDataForFix(saveAuxiliaryDataList);

                List<ReportData> updateAuxiliaryDataList = auxiliaryReportDataMap.getOrDefault(Boolean.FALSE,
                        Collections.emptyList());
                doUpdateAuxiliaryReportDataForFix(updateAuxiliaryDataList);

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                required.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Turns each value-map entry into an AuxiliaryReportData row. It then asks the database which
     * (report, report data, aux type) rows already exist, updates those with SQL and inserts the
     * rest.
     */
    private void doUpdateAuxiliaryReportDataForFix(List<ReportData> updateAuxiliaryDataList) {
        if (EmptyUtil.isEmpty(updateAuxiliaryDataList)) {
            return;
        }
        List<AuxiliaryReportData> auxiliaryReportDataList = new ArrayList<>(updateAuxiliaryDataList.size());

        for (ReportData reportData : updateAuxiliaryDataList) {
            Map<Long, String> auxiliaryValMap = reportData.getAuxiliaryValMap();
            if (MapUtils.isEmpty(auxiliaryValMap)) {
                continue;
            }
            for (Map.Entry<Long, String> entry : auxiliaryValMap.entrySet()) {
                auxiliaryReportDataList.add(new AuxiliaryReportData().setReportDataId(reportData.getId())
                        .setReportId(reportData.getReportId()).setAuxiliaryFieldId(entry.getKey())
                        .setContent(entry.getValue()));
            }
        }
        if (EmptyUtil.isEmpty(auxiliaryReportDataList)) {
            return;
        }

        // 获取是否有更新、插入的数据
        BitMap<Long, Long> bitMap = getExistsAuxiliaryInfo(auxiliaryReportDataList);
        // A null bitmap means no stored row matched, so every row is inserted without any update.
        if (bitMap == null) {
            // 没有更新数据，都直接插入
            generateIdAndSave(auxiliaryReportDataList);
            return;
        }
        List<AuxiliaryReportData> updateAuxiliaryReportDataList = new ArrayList<>(16);
        List<AuxiliaryReportData> saveAuxiliaryReportDataList = new ArrayList<>(16);
        for (AuxiliaryReportData auxiliaryReportData : auxiliaryReportDataList) {
            Set<Long> keys = new HashSet<>(4);
            keys.add(auxiliaryReportData.getReportId());
            keys.add(auxiliaryReportData.getReportDataId());
            // Looks up the aux type ids held under this report id and report data id in the bitmap
            // built by getExistsAuxiliaryInfo. A contained type means a row already exists, so
            // that row is updated instead of inserted.
            Set<Long> auxIds = bitMap.findSet(keys);
            if (auxIds.contains(auxiliaryReportData.getAuxiliaryFieldId())) {
                // 属于更新数据
                updateAuxiliaryReportDataList.add(auxiliaryReportData);
            } else {
                saveAuxiliaryReportDataList.add(auxiliaryReportData);
            }
        }

        // 逐条更新已有的辅助信息
        dataSaveService.updateAndCheckResult(
                () -> "update t_fpm_report_auxiliary set fcontent=? where fid=? and freportdataid=? and fbdtype=?",
                updateAuxiliaryReportDataList, (item, row) -> {
                    // Values are appended in placeholder order: content, then fid bound to the
                    // report id, then report data id, then aux type. Changing this order breaks
                    // the parameter binding.
                    row.add(item.getContent());
                    row.add(item.getReportId());
                    row.add(item.getReportDataId());
                    row.add(item.getAuxiliaryFieldId());
                });

        // 执行insert
        generateIdAndSave(saveAuxiliaryReportDataList);
    }

    /**
     * Assigns one generated id per row and writes the rows grouped by report id. Example: rows for
     * reports A, A and B take three ids from the deque in list order and need two save calls.
     */
    private void generateIdAndSave(List<AuxiliaryReportData> saveAuxiliaryReportDataList) {
        if (EmptyUtil.isEmpty(saveAuxiliaryReportDataList)) {
            return;
        }

        Deque<Long> deque = CommonUtils.batchGenerateIds(saveAuxiliaryReportDataList.size());
        saveAuxiliaryReportDataList.forEach(rd -> rd.setId(deque.poll()));
        Map<Long, List<AuxiliaryReportData>> reportAuxMap = saveAuxiliaryReportDataList.stream()
                .collect(Collectors.groupingBy(AuxiliaryReportData::getReportId));
        reportAuxMap.forEach((k, v) -> dataSaveService.saveEntryDataThrow(v, k));
    }

    /*
     * 判断需要更新的辅助信息，是否已经存在，若存在，返回以reportId、reportDataId为键，auxiliaryFieldId为值的bitMap
     */
    private BitMap<Long, Long> getExistsAuxiliaryInfo(List<AuxiliaryReportData> auxiliaryReportDataList) {
        // Null is returned both for empty input and for no matching rows; the caller treats both
        // as "insert everything".
        if (EmptyUtil.isEmpty(auxiliaryReportDataList)) {
            return null;
        }
        Set<Long> reportIds = new HashSet<>(4);
        Set<Long> reportDataIds = new HashSet<>(auxiliaryReportDataList.size());
        for (AuxiliaryReportData auxiliaryReportData : auxiliaryReportDataList) {
            reportIds.add(auxiliaryReportData.getReportId());
            reportDataIds.add(auxiliaryReportData.getReportDataId());
        }

        String auxEntryDataIdProp = String.join(".", "auxentry", "aux_reportdataid");
        String auxEntryAuxIdProp = String.join(".", "auxentry", "aux_bdtype");

        String selectFields = String.join(",", "id", auxEntryDataIdProp, auxEntryAuxIdProp);
        // The filter matches any stored report id with any stored report data id in the two sets,
        // not exact pairs. That is why both ids are added as keys for each row below.
        QFilter qFilter = new QFilter("id", "in", reportIds).and(auxEntryDataIdProp, "in", reportDataIds);
        // Reads the report header id together with its aux entry's report data id and aux type,
        // one result row per matching aux entry.
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_report", selectFields, new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(query)) {
            return null;
        }
        // 存放已有数据
        BitMap<Long, Long> bitMap = new BitMap<>(auxiliaryReportDataList.size());
        for (DynamicObject dynamicObject : query) {
            long reportId = dynamicObject.getLong("id");
            long reportDataId = dynamicObject.getLong(auxEntryDataIdProp);
            long auxId = dynamicObject.getLong(auxEntryAuxIdProp);
            // 通过两个值进行检索，一个是reportId，一个是reportDataId
            bitMap.addValue(reportId, auxId);
            bitMap.addValue(reportDataId, auxId);
        }
        return bitMap;
    }

    // 前面已经做了过滤，此处只有insert的情况
    private void doSaveAuxiliaryReportDataForFix(List<ReportData> saveAuxiliaryDataList) {
        // One sequence map is loaded per distinct non-null system id. Data with a null system id
        // gets a null map from the lookup below.
        Set<Long> systemIdSet = saveAuxiliaryDataList.stream().map(ReportData::getSystemId)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
        Map<Long, Map<Long, Integer>> system2CustomDimSeqMap = new HashMap<>(systemIdSet.size());
        for (Long systemId : systemIdSet) {
            Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(systemId);
            system2CustomDimSeqMap.put(systemId, customDimSeqMap);
        }

        // Counts every auxiliary value across the list so that all ids come from one batch.
        // Example: two data with 3 and 2 values give 5 ids.
        Integer count = saveAuxiliaryDataList.stream().map(ReportData::getAuxiliaryValMap)
                .filter(MapUtils::isNotEmpty).map(Map::size).reduce(0, Integer::sum);
        Deque<Long> deque = CommonUtils.batchGenerateIds(count);
        List<MainEntryReportData> mainEntryReportDataList = new ArrayList<>(saveAuxiliaryDataList.size());
        List<DetailEntryReportData> detailEntryReportDataList = new ArrayList<>(saveAuxiliaryDataList.size());
        List<AuxiliaryReportData> auxiliaryReportDataList = new ArrayList<>(count);

        for (ReportData reportData : saveAuxiliaryDataList) {

            // Main and detail entry objects are built for every new data item, even one without
            // auxiliary values.
            MainEntryReportData mainEntryReportData = new MainEntryReportData(reportData,
                    system2CustomDimSeqMap.get(reportData.getSystemId()));
            mainEntryReportData.setSystemId(reportData.getSystemId());
            mainEntryReportDataList.add(mainEntryReportData);

            DetailEntryReportData detailEntryReportData = new DetailEntryReportData(reportData);
            detailEntryReportDataList.add(detailEntryReportData);

            Map<Long, String> auxiliaryValMap = reportData.getAuxiliaryValMap();
            if (MapUtils.isEmpty(auxiliaryValMap)) {
                continue;
            }
            for (Map.Entry<Long, String> entry : auxiliaryValMap.entrySet()) {
                // 只关心插入的辅助信息
                auxiliaryReportDataList.add(new AuxiliaryReportData().setId(deque.poll())
                        .setReportDataId(reportData.getId()).setReportId(reportData.getReportId())
                        .setAuxiliaryFieldId(entry.getKey()).setContent(entry.getValue()));
            }
        }

        // Each entry type is grouped by report id, because saveEntryDataThrow writes one report's
        // rows per call.
        Map<Long, List<MainEntryReportData>> mainEntryReportDataListMap = mainEntryReportDataList.stream()
                .collect(Collectors.groupingBy(ReportData::getReportId));
        Map<Long, List<DetailEntryReportData>> detailEntryReportDataMap = detailEntryReportDataList.stream()
                .collect(Collectors.groupingBy(ReportData::getReportId));
        Map<Long, List<AuxiliaryReportData>> auxiliaryReportDataListMap = auxiliaryReportDataList.stream()
                .collect(Collectors.groupingBy(AuxiliaryReportData::getReportId));

        // Writes go in the order main rows, then detail rows, then auxiliary rows, each issued
        // report by report.
        mainEntryReportDataListMap.forEach((k, v) -> dataSaveService.saveEntryDataThrow(v, k));
        detailEntryReportDataMap.forEach((k, v) -> dataSaveService.saveEntryDataThrow(v, k));
        auxiliaryReportDataListMap.forEach((k, v) -> dataSaveService.saveEntryDataThrow(v, k));

    }

}
