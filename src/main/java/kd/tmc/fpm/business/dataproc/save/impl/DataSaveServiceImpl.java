/*
 * Writes data for the plan services. Entry objects (report main/detail/remark/source rows, summary
 * records, generation records) are added as entry rows of their parent bill, found by the parent
 * id; entities are saved or have chosen fields updated; SQL updates run as parameter batches on
 * the TMC database, one parameter row per data item filled by the caller's callback.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fpm.business.dataproc.exception.UpdateException;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.domain.SqlEntity;
import kd.tmc.fpm.business.dataproc.save.domain.UpdateResult;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.report.EntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.DetailEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.MainEntryReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.service.DataParamFillBack;

/**
 * Each entry object finds its parent bill and entry property through the two static tables, keyed
 * by the object's simple class name; SQL batches use this instance's batch size.
 */
public class DataSaveServiceImpl implements IDataSaveService {

    private static final Log logger = LogFactory.getLog(DataSaveServiceImpl.class);

    /**
     * Entry object class name -> {parent entity, entry property}.
     */
    private static final Map<String, String[]> ENTRY_TARGETS = new HashMap<>(16);

    /**
     * Entry object class name -> (object field -> entry property); fields not named are not written.
     */
    private static final Map<String, Map<String, String>> FIELD_MAPS = new HashMap<>(16);

    static {
        // Each value is {parent entity, entry property}; any class whose simple name matches a key
        // uses that target, whatever its package.
        ENTRY_TARGETS.put("MainEntryReportData", new String[]{"fpm_report", "maindimentry"});
        ENTRY_TARGETS.put("DetailEntryReportData", new String[]{"fpm_report", "detailentry"});
        ENTRY_TARGETS.put("AuxiliaryReportData", new String[]{"fpm_report", "auxentry"});
        ENTRY_TARGETS.put("SourceIdEntryData", new String[]{"fpm_report", "sourceidentry"});
        ENTRY_TARGETS.put("SunReportSumRecord", new String[]{"fpm_report", "sumentry"});
        ENTRY_TARGETS.put("ReportPrepareRecord", new String[]{"fpm_reportpreparation", "entryentity"});
        // Detail rows have no field map: new and updated detail rows both go through the report
        // entry converter. Main rows are added by the converter but updated through this map.
        FIELD_MAPS.put("MainEntryReportData", fieldMap("id", "id", "planAmt", "planamt", "originalPlanAmt", "orgplanamt",
                "reportPlanAmt", "reportplanamt", "lockAmt", "lockamt", "actAmt", "realamt", "planReferenceAmt", "planreferenceamt",
                "offsetAmt", "offsetamt", "preCalcActAmt", "precalcrealamt"));
        FIELD_MAPS.put("AuxiliaryReportData", fieldMap("id", "id", "reportDataId", "aux_reportdataid",
                "auxiliaryFieldId", "aux_bdtype", "content", "aux_content"));
        FIELD_MAPS.put("SourceIdEntryData", fieldMap("reportDataId", "rdi_reportdataid", "sourceId", "sourcedocid"));
        FIELD_MAPS.put("SunReportSumRecord", fieldMap("id", "id", "sunReportId", "sumorgreportid", "sumStatus", "sumstatus"));
        FIELD_MAPS.put("ReportPrepareRecord", fieldMap("execTime", "exectime", "execResult", "execresult",
                "detail", "execresultdetail", "seq", "seq", "operateUser", "opreateuser"));
    }

    /**
     * The arguments come as field, property pairs: fieldMap("id", "id", "planAmt", "planamt")
     * gives {id=id, planAmt=planamt}.
     */
    private static Map<String, String> fieldMap(String... fieldAndProps) {
        Map<String, String> map = new HashMap<>(fieldAndProps.length);
        for (int i = 0; i < fieldAndProps.length; i += 2) {
            map.put(fieldAndProps[i], fieldAndProps[i + 1]);
        }
        return map;
    }

    /**
     * The number of parameter rows sent in one executeBatch call; batchExecuteSize changes it for
     * all later updates on this instance.
     */
    private int batchSize = 1000;

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryData(List<T> entryRows, P report) {
        return saveEntryData(DBRouteConst.TMC, entryRows, report, false);
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryDataThrow(List<T> entryRows, P report) {
        // There is no catch here, so any exception from loading or saving reaches the caller.
        doSaveEntryData(entryRows, report);
        return FpmOperateResult.success();
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryData(DBRoute dbRoute, List<T> entryRows, P report, boolean isInTransaction) {
        // With a transaction, rollback is marked on failure; without one, the exception is only
        // logged and returned as an error result.
        if (isInTransaction) {
            return saveEntryDataInTransaction(dbRoute, entryRows, report);
        }
        try {
            doSaveEntryData(entryRows, report);
            return FpmOperateResult.success();
        } catch (Exception e) {
            logger.error("保存分录数据失败", e);
            return FpmOperateResult.error(e.getMessage());
        }
    }

    @Override
    public <T> FpmOperateResult<Void> saveEntity(T e) {
        return saveEntityList(Collections.singletonList(e));
    }

    @Override
    public <T> FpmOperateResult<Void> saveEntityList(List<T> dynamicObjectList) {
        return saveEntityList(DBRouteConst.TMC, dynamicObjectList);
    }

    @Override
    public <T> FpmOperateResult<Void> saveEntityList(DBRoute dbRoute, List<T> dynamicObjectList) {
        // Null or empty input is a success with nothing saved.
        if (dynamicObjectList == null || dynamicObjectList.isEmpty()) {
            return FpmOperateResult.success();
        }
        try {
            // Every element must be a DynamicObject; any other type fails when the array is built
            // and comes back as an error result.
            SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
            return FpmOperateResult.success();
        } catch (Exception e) {
            logger.error("保存单据失败", e);
            return FpmOperateResult.error(e.getMessage());
        }
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryDataInTransaction(List<T> entryRows, P report) {
        return saveEntryDataInTransaction(DBRouteConst.TMC, entryRows, report);
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryDataInTransaction(DBRoute dbRoute, List<T> entryRows, P report) {
        try (TXHandle txHandle = TX.required()) {
            try {
                doSaveEntryData(entryRows, report);
                return FpmOperateResult.success();
            } catch (Exception e) {
                txHandle.markRollback();
                logger.error("保存分录数据失败", e);
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateEntity(T entity, Consumer<Set<String>> fieldConsumer) {
        return updateEntityList(Collections.singletonList(entity), fieldConsumer);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateEntityList(List<T> dynamicObjects, Consumer<Set<String>> fieldConsumer) {
        return updateEntityList(DBRouteConst.TMC, dynamicObjects, fieldConsumer);
    }

    /**
     * Writes only the named fields of each object onto its stored row (a DynamicObject onto its
     * stored bill, an entry object onto the entry row with its id). Objects whose row is not found
     * count as failed.
     */
    @Override
    public <T> FpmOperateResult<UpdateResult> updateEntityList(DBRoute dbRoute, List<T> dynamicObjects, Consumer<Set<String>> fieldConsumer) {
        Set<String> fields = new HashSet<>(16);
        // The caller's consumer fills the set with the property names to write; an empty set
        // writes nothing but still counts each found row as updated.
        fieldConsumer.accept(fields);
        List<Integer> failedIndexList = new ArrayList<>(0);
        int updateCount = 0;
        try {
            for (int i = 0; i < dynamicObjects.size(); i++) {
                // A failed index is the object's position in the input list: if only the third
                // object's row is missing, failedIndexList is [2].
                if (updateStoredRow(dynamicObjects.get(i), fields)) {
                    updateCount++;
                } else {
                    failedIndexList.add(i);
                }
            }
        } catch (Exception e) {
            // An exception ends the loop; each row before it has already been written by its own
            // update call.
            logger.error("更新单据失败", e);
            return FpmOperateResult.error(e.getMessage());
        }
        return FpmOperateResult.success(newUpdateResult(updateCount, failedIndexList));
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> update(SqlEntity<T> entryData, DataParamFillBack<T, List<Object>> planSumSqlParams) {
        return update(entryData.getDbRoute(), entryData.getSql(), entryData.getDataList(), planSumSqlParams);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> update(Constants type, List<T> entryData, DataParamFillBack<T, List<Object>> planSumSqlParams) {
        return update(type.getDbRoute(), type.getSql(), entryData, planSumSqlParams);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateTmcDb(String sql, List<T> entryData, DataParamFillBack<T, List<Object>> fillBack) {
        return update(DBRouteConst.TMC, sql, entryData, fillBack);
    }

    @Override
    public <T> void updateAndCheckResult(Constants type, List<T> entryData, DataParamFillBack<T, List<Object>> planSumSqlParams) {
        // Unlike update, errors from doUpdate are not caught here, and any item that changed no
        // row makes checkResult throw.
        checkResult(type.getSql(), entryData, planSumSqlParams, doUpdate(type.getDbRoute(), type.getSql(), entryData, planSumSqlParams));
    }

    @Override
    public <T> void updateAndCheckResult(SqlInfo type, List<T> entryData, DataParamFillBack<T, List<Object>> planSumSqlParams) {
        checkResult(type.getSql(), entryData, planSumSqlParams, doUpdate(type.getDbRoute(), type.getSql(), entryData, planSumSqlParams));
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateSingle(Constants type, T entryDatum, DataParamFillBack<T, List<Object>> planSumSqlParams) {
        return update(type, Collections.singletonList(entryDatum), planSumSqlParams);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateInTransaction(SqlEntity<T> sqlEntity, DataParamFillBack<T, List<Object>> planSumSqlParams) {
        // Rollback is marked only when the result is an error, that is, when doUpdate threw; items
        // that updated nothing still give a success and are not rolled back.
        try (TXHandle txHandle = TX.required()) {
            FpmOperateResult<UpdateResult> result = update(sqlEntity, planSumSqlParams);
            if (!result.isSuccess()) {
                txHandle.markRollback();
            }
            return result;
        }
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateInTransaction(Constants constants, List<T> entryData, DataParamFillBack<T, List<Object>> planSumSqlParams) {
        try (TXHandle txHandle = TX.required()) {
            FpmOperateResult<UpdateResult> result = update(constants, entryData, planSumSqlParams);
            if (!result.isSuccess()) {
                txHandle.markRollback();
            }
            return result;
        }
    }

    @Override
    public <T> UpdateResult updateBySqlInfo(SqlInfo sql, List<T> entry, DataParamFillBack<T, List<Object>> paramsConsumer) {
        // Exceptions are not caught here and reach the caller.
        return doUpdate(sql.getDbRoute(), sql.getSql(), entry, paramsConsumer);
    }

    @Override
    public void batchExecuteSize(int batchSize) {
        this.batchSize = batchSize;
    }

    private <T> FpmOperateResult<UpdateResult> update(DBRoute dbRoute, String sql, List<T> entryData, DataParamFillBack<T, List<Object>> fillBack) {
        try {
            return FpmOperateResult.success(doUpdate(dbRoute, sql, entryData, fillBack));
        } catch (Exception e) {
            logger.error("更新失败：" + sql, e);
            return FpmOperateResult.error(e.getMessage());
        }
    }

    /**
     * Runs the SQL once per data item, in batches of batchSize; an item whose statement changed
     * no row is recorded as failed by its index.
     */
    private <T> UpdateResult doUpdate(DBRoute dbRoute, String sql, List<T> entryData, DataParamFillBack<T, List<Object>> fillBack) {
        // A trailing semicolon is cut from the trimmed text, so "update t set a = ?;" runs as
        // "update t set a = ?"; without one the SQL is used as given.
        String executeSql = sql.trim().endsWith(";") ? sql.trim().substring(0, sql.trim().length() - 1) : sql;
        List<Integer> failedIndexList = new ArrayList<>(0);
        int updateCount = 0;
        if (entryData == null || entryData.isEmpty()) {
            return newUpdateResult(0, failedIndexList);
        }
        // Every parameter row is built before the first batch runs, so the callback has filled all
        // items before any SQL is sent.
        List<Object[]> params = buildParams(entryData, fillBack);
        for (int from = 0; from < params.size(); from += batchSize) {
            // The batches are sub-lists of the parameter rows: with 2500 items and a size of 1000
            // they cover 0 to 1000, 1000 to 2000 and 2000 to 2500.
            int[] counts = DB.executeBatch(dbRoute, executeSql, params.subList(from, Math.min(from + batchSize, params.size())));
            for (int i = 0; i < counts.length; i++) {
                // from + i turns a batch position back into an input index: a zero count at
                // position 3 of the second batch records index 1003.
                if (counts[i] > 0) {
                    updateCount += counts[i];
                } else {
                    failedIndexList.add(from + i);
                }
            }
        }
        return newUpdateResult(updateCount, failedIndexList);
    }

    private <T> List<Object[]> buildParams(List<T> entryData, DataParamFillBack<T, List<Object>> fillBack) {
        List<Object[]> params = new ArrayList<>(entryData.size());
        for (T item : entryData) {
            List<Object> row = new ArrayList<>(8);
            fillBack.accept(item, row);
            // The array keeps the order in which the callback added values, which must match the
            // order of the placeholders.
            params.add(row.toArray());
        }
        return params;
    }

    private <T> void checkResult(String sql, List<T> entryData, DataParamFillBack<T, List<Object>> fillBack, UpdateResult result) {
        if (!result.getFailedIndexList().isEmpty()) {
            // The callback runs again for every item so that the exception can show each parameter
            // row as text, next to the failed count and the SQL.
            Object[] params = buildParams(entryData, fillBack).stream().map(Arrays::toString).toArray();
            throw new UpdateException("update failed! failed count:" + result.getFailedIndexList().size(), sql, params,
                    result.getUpdateCount());
        }
    }

    private UpdateResult newUpdateResult(int updateCount, List<Integer> failedIndexList) {
        UpdateResult updateResult = new UpdateResult();
        updateResult.setUpdateCount(updateCount);
        updateResult.setFailedIndexList(failedIndexList);
        return updateResult;
    }

    /**
     * Adds every row as a new entry row of the parent bill with the given id and saves the bill.
     * Report rows are written by the report entry converters; the other rows by their field map.
     */
    private <T, P> void doSaveEntryData(List<T> entryRows, P parentId) {
        if (entryRows == null || entryRows.isEmpty()) {
            return;
        }
        // The first row picks the parent entity and entry for the whole list, and parentId must be
        // that parent bill's id.
        String[] target = targetOf(entryRows.get(0));
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, target[0]);
        DynamicObjectCollection entry = parent.getDynamicObjectCollection(target[1]);
        for (T row : entryRows) {
            // Every row is added as a new entry row; rows already stored are not looked up or
            // replaced.
            DynamicObject newRow = entry.addNew();
            if (row instanceof MainEntryReportData) {
                MainEntryReportData data = (MainEntryReportData) row;
                // The converter gets a copy of the row's custom dimension order map with the
                // system id.
                ConverterUtils.convertWithArgs(DynamicObject.class, new EntryReportData(data.getSystemId(), data), newRow,
                        new HashMap<>(data.getCustomDimSeqMap()));
            } else if (row instanceof DetailEntryReportData) {
                DetailEntryReportData data = (DetailEntryReportData) row;
                ConverterUtils.convertWithArgs(DynamicObject.class, new EntryReportData(data.getSystemId(), data), newRow);
            } else {
                // A null property set copies every mapped field; a class with no field map adds an
                // empty row.
                copyFields(row, newRow, null);
            }
        }
        // One save per call writes the parent with all the rows added above.
        SaveServiceHelper.save(new DynamicObject[]{parent});
    }

    private boolean updateStoredRow(Object data, Set<String> fields) {
        if (data instanceof DynamicObject) {
            DynamicObject dataObj = (DynamicObject) data;
            // The stored bill is reloaded by the object's primary key and entity name, and only
            // the named properties are copied from the given object onto it.
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(dataObj.getPkValue(), dataObj.getDataEntityType().getName());
            if (stored == null) {
                return false;
            }
            fields.forEach(field -> stored.set(field, dataObj.get(field)));
            SaveServiceHelper.update(stored);
            return true;
        }
        String[] target = targetOf(data);
        Object id = readField(data, "id");
        // Only the id and the target entry are loaded for the parents whose entry holds a row with
        // this id.
        DynamicObject[] parents = BusinessDataServiceHelper.load(target[0], "id," + target[1],
                new QFilter[]{new QFilter(target[1] + ".id", "=", id)});
        for (DynamicObject parent : parents) {
            for (DynamicObject row : parent.getDynamicObjectCollection(target[1])) {
                // A row matches when the object's id field equals the row's primary key; an object
                // with no id field reads null and never matches, so it counts as failed.
                if (id != null && id.equals(row.getPkValue())) {
                    if (data instanceof DetailEntryReportData) {
                        DetailEntryReportData detail = (DetailEntryReportData) data;
                        // The whole detail row is converted into a fresh object of the row's type,
                        // and then only the named properties are taken from it.
                        DynamicObject converted = new DynamicObject(row.getDynamicObjectType());
                        ConverterUtils.convertWithArgs(DynamicObject.class, new EntryReportData(detail.getSystemId(), detail), converted);
                        fields.forEach(field -> row.set(field, converted.get(field)));
                    } else {
                        copyFields(data, row, fields);
                    }
                    // The parent is saved at the first match and the search stops.
                    SaveServiceHelper.update(parent);
                    return true;
                }
            }
        }
        return false;
    }

    private String[] targetOf(Object row) {
        // The lookup uses the simple class name, so a subclass with another name has no target and
        // is refused.
        String[] target = ENTRY_TARGETS.get(row.getClass().getSimpleName());
        if (target == null) {
            throw new IllegalArgumentException("no entry target for " + row.getClass().getName());
        }
        return target;
    }

    /**
     * Copies the mapped fields of the object onto the row (an enum as its number); with a property
     * set, only those properties.
     */
    private void copyFields(Object source, DynamicObject row, Set<String> onlyProps) {
        Map<String, String> fieldMap = FIELD_MAPS.getOrDefault(source.getClass().getSimpleName(), new HashMap<>(0));
        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            // The property set is checked against entry property names, not object field names:
            // {"planamt"} writes only planAmt.
            if (onlyProps != null && !onlyProps.contains(entry.getValue())) {
                continue;
            }
            Object value = readField(source, entry.getKey());
            // An ITypeEnum is stored as its number and any other enum as its constant name; all
            // other values are set unchanged.
            if (value instanceof ITypeEnum) {
                value = ((ITypeEnum) value).getNumber();
            } else if (value instanceof Enum) {
                value = ((Enum<?>) value).name();
            }
            row.set(entry.getValue(), value);
        }
    }

    private Object readField(Object source, String name) {
        // The search starts at the object's own class and goes up, so a field declared in a
        // subclass is found before one with the same name in a superclass.
        for (Class<?> c = source.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(source);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // A field that no class in the chain declares reads as null.
        return null;
    }
}
