/*
 * A data save service that hands every write to the wrapped IDataSaveService and also offers the
 * sync of plan reports to the multidimensional cube (Shrek). The cube is kept outside this module
 * (kd.tmc.fpm.olap only reads it), so a sync here records the request in the log.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.ISyncShrekReportDataService;
import kd.tmc.fpm.business.dataproc.save.domain.SqlEntity;
import kd.tmc.fpm.business.dataproc.save.domain.UpdateResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.DataParamFillBack;

/**
 * Wraps another IDataSaveService and passes every save and update call to it unchanged, with the
 * same arguments, returning its result as is; syncReport is the only behaviour of its own. Both
 * syncReport overloads end in the collection version, which only writes an info log entry. No
 * state is kept apart from the wrapped service, so batching and transaction handling are whatever
 * that service does.
 */
public class SyncShrekReportDataSaveServiceImpl implements IDataSaveService, ISyncShrekReportDataService {

    /**
     * Logger for the sync request; syncReport is the only method of this class that writes to it.
     */
    private static final Log logger = LogFactory.getLog(SyncShrekReportDataSaveServiceImpl.class);

    /**
     * Delegate for all IDataSaveService calls, fixed at construction; every save and update
     * behaves exactly as this object does.
     */
    private final IDataSaveService dataSaveService;

    /**
     * Default wiring that delegates to a new DataSaveServiceImpl.
     */
    public SyncShrekReportDataSaveServiceImpl() {
        this(new DataSaveServiceImpl());
    }

    /**
     * Stores the delegate as given with no check, so a null delegate only shows up as a
     * NullPointerException on the first delegated call.
     */
    public SyncShrekReportDataSaveServiceImpl(IDataSaveService dataSaveService) {
        this.dataSaveService = dataSaveService;
    }

    @Override
    public void syncReport(Long reportId) {
        // Wraps the single id in an immutable one-element list so that one-report and many-report
        // syncs share the same path; a null id gives a list that holds null.
        syncReport(Collections.singletonList(reportId));
    }

    @Override
    public void syncReport(Collection<Long> reportIds) {
        // Only logs the id collection, with the placeholder filled by its string form; no data is
        // read or written, and an empty or null collection is logged the same way.
        logger.info("同步报表数据到多维数据库：{}", reportIds);
    }

    /**
     * This and the following save overloads forward directly, so the result, including any failure
     * carried in FpmOperateResult or thrown, comes from the delegate.
     */
    @Override
    public <T, P> FpmOperateResult<Void> saveEntryData(List<T> entryRows, P report) {
        return dataSaveService.saveEntryData(entryRows, report);
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryDataThrow(List<T> entryRows, P report) {
        return dataSaveService.saveEntryDataThrow(entryRows, report);
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryData(DBRoute dbRoute, List<T> entryRows, P report, boolean isInTransaction) {
        return dataSaveService.saveEntryData(dbRoute, entryRows, report, isInTransaction);
    }

    @Override
    public <T> FpmOperateResult<Void> saveEntity(T e) {
        return dataSaveService.saveEntity(e);
    }

    @Override
    public <T> FpmOperateResult<Void> saveEntityList(List<T> dynamicObjectList) {
        return dataSaveService.saveEntityList(dynamicObjectList);
    }

    @Override
    public <T> FpmOperateResult<Void> saveEntityList(DBRoute dbRoute, List<T> dynamicObjectList) {
        return dataSaveService.saveEntityList(dbRoute, dynamicObjectList);
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryDataInTransaction(List<T> entryRows, P report) {
        return dataSaveService.saveEntryDataInTransaction(entryRows, report);
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryDataInTransaction(DBRoute dbRoute, List<T> entryRows, P report) {
        return dataSaveService.saveEntryDataInTransaction(dbRoute, entryRows, report);
    }

    /**
     * The field consumer is passed on untouched, so which field names reach it is decided by the
     * delegate.
     */
    @Override
    public <T> FpmOperateResult<UpdateResult> updateEntity(T entity, Consumer<Set<String>> fieldConsumer) {
        return dataSaveService.updateEntity(entity, fieldConsumer);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateEntityList(List<T> dynamicObjects, Consumer<Set<String>> fieldConsumer) {
        return dataSaveService.updateEntityList(dynamicObjects, fieldConsumer);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateEntityList(DBRoute dbRoute, List<T> dynamicObjects, Consumer<Set<String>> fieldConsumer) {
        return dataSaveService.updateEntityList(dbRoute, dynamicObjects, fieldConsumer);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> update(SqlEntity<T> entryData, DataParamFillBack<T, List<Object>> planSumSqlParams) {
        return dataSaveService.update(entryData, planSumSqlParams);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> update(Constants type, List<T> entryData, DataParamFillBack<T, List<Object>> planSumSqlParams) {
        return dataSaveService.update(type, entryData, planSumSqlParams);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateTmcDb(String sql, List<T> entryData, DataParamFillBack<T, List<Object>> fillBack) {
        return dataSaveService.updateTmcDb(sql, entryData, fillBack);
    }

    /**
     * Returns nothing: the check on the update result happens inside the delegate, so any error it
     * raises surfaces from there.
     */
    @Override
    public <T> void updateAndCheckResult(Constants type, List<T> entryData, DataParamFillBack<T, List<Object>> planSumSqlParams) {
        dataSaveService.updateAndCheckResult(type, entryData, planSumSqlParams);
    }

    @Override
    public <T> void updateAndCheckResult(SqlInfo type, List<T> entryData, DataParamFillBack<T, List<Object>> planSumSqlParams) {
        dataSaveService.updateAndCheckResult(type, entryData, planSumSqlParams);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateSingle(Constants type, T entryDatum, DataParamFillBack<T, List<Object>> planSumSqlParams) {
        return dataSaveService.updateSingle(type, entryDatum, planSumSqlParams);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateInTransaction(SqlEntity<T> sqlEntity, DataParamFillBack<T, List<Object>> planSumSqlParams) {
        return dataSaveService.updateInTransaction(sqlEntity, planSumSqlParams);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateInTransaction(Constants constants, List<T> entryData, DataParamFillBack<T, List<Object>> planSumSqlParams) {
        return dataSaveService.updateInTransaction(constants, entryData, planSumSqlParams);
    }

    @Override
    public <T> UpdateResult updateBySqlInfo(SqlInfo sql, List<T> entry, DataParamFillBack<T, List<Object>> paramsConsumer) {
        return dataSaveService.updateBySqlInfo(sql, entry, paramsConsumer);
    }

    @Override
    public void batchExecuteSize(int batchSize) {
        // Sets the batch size on the delegate itself rather than on this wrapper, so it also
        // applies to any other code that uses the same delegate instance.
        dataSaveService.batchExecuteSize(batchSize);
    }
}
