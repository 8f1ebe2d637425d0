/*
 * Repairs plan execution records whose source bill no longer exists, inside a new transaction. The
 * records named in the repair context are loaded once. Records already flagged deleted only get
 * their inspection log entries marked repaired. Each live record is flagged deleted, and its lock
 * or actual amount is taken back out of the report data balances, including related report data
 * recalculated by a diff manager. Afterwards, every undeleted record of the same system that is
 * linked to the same source bill or bill entry is also flagged deleted, and the log header turns
 * repaired once no entry is pending.
 */
package kd.tmc.fpm.business.mvc.service.inspection.repair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.exception.UpdateException;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.service.impl.RelateReportDataDiffManager;
import kd.tmc.fpm.business.mvc.service.inspection.context.RepairContext;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 原始单据不存在的执行记录数据修复服务类
 */
public class BillNotExistDataRepairService implements IInspectDataRepair {

    private static final Log logger = LogFactory.getLog(BillNotExistDataRepairService.class);

    /**
     * Runs every batch SQL statement here; each updateAndCheckResult call throws UpdateException,
     * which the catch blocks log and rethrow.
     */
    private final IDataSaveService dataSaveService;

    private final IControlRepository controlRepository = FpmServiceFactory.getBizService(IControlRepository.class);

    public BillNotExistDataRepairService() {
        this.dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);
    }

    /**
     * Runs doRepair through CommonUtils.processInTransactionRequiresNew and returns success only
     * when doRepair completes without throwing.
     */
    @Override
    public FpmOperateResult<Object> inspectDataRepair(RepairContext repairContext) {
        return CommonUtils.processInTransactionRequiresNew(() -> {
            doRepair(repairContext);
            return FpmOperateResult.success();
        });
    }

    /**
     * The order matters: repairExecRecord removes already-deleted records from the shared list in
     * place, so deleteReleasedRecords sees only the records that were reversed here. The loaded
     * list must therefore support removeIf.
     */
    private void doRepair(RepairContext repairContext) {
        logger.info("[BillNotExistDataRepairService] >>>>> 开始执行数据修复，日志id：[{}]", repairContext.getInspectionLogId());
        List<Long> execRecordIdList = repairContext.getExecRecordIdList();
        List<PlanExecuteRecord> planExecuteRecordList = controlRepository.loadPlanExecuteRecords(execRecordIdList);
        this.repairExecRecord(planExecuteRecordList, repairContext);
        logger.info("[BillNotExistDataRepairService] >>>>> 删除同一个单据关联的其他已释放的执行记录");
        this.deleteReleasedRecords(planExecuteRecordList, repairContext);
        logger.info("[BillNotExistDataRepairService] >>>>> 执行修复完成");
    }

    /**
     * Records with bill info but no entry id are matched by bill id, and records with an entry id
     * are matched by entry id. Records without bill info are skipped, and if both sets are empty
     * nothing is updated.
     */
    private void deleteReleasedRecords(List<PlanExecuteRecord> planExecuteRecordList, RepairContext repairContext) {
        List<Object> needDeleteRecordIdList = new ArrayList<>(planExecuteRecordList.size());

        // 上游若来源于单据，则查询该来源单据关联的未删除执行记录
        Set<Long> bizBillId = planExecuteRecordList.stream()
                .filter(planExecuteRecord -> planExecuteRecord.getBillBizInfo() != null && EmptyUtil.isEmpty(planExecuteRecord.getBillBizInfo().getEntryId()))
                .map(planExecuteRecord -> planExecuteRecord.getBillBizInfo().getBillId())
                .collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(bizBillId)) {
            QFilter qFilter = new QFilter("bizbillid", "in", bizBillId);
            // Only rows not yet flagged deleted and belonging to the repair context's system are
            // selected.
            qFilter.and( new QFilter("deleteflag", "=", '0'));
            qFilter.and(new QFilter("bodysys", "=", repairContext.getSystem().getId()));
            List<Object> pkids = QueryServiceHelper.queryPrimaryKeys("fpm_executeplan", new QFilter[]{qFilter}, null, -1);
            if (pkids.size() > 0) {
                needDeleteRecordIdList.addAll(pkids);
            }
        }

        // Entry ids are turned into strings before being used in the entryid "in" filter.
        Set<String> entryIdLists = planExecuteRecordList.stream()
                .filter(planExecuteRecord -> planExecuteRecord.getBillBizInfo() != null && EmptyUtil.isNoEmpty(planExecuteRecord.getBillBizInfo().getEntryId()))
                .map(planExecuteRecord -> planExecuteRecord.getBillBizInfo().getEntryId().toString())
                .collect(Collectors.toSet());
        // 上游关联的是单据体分录，则查询该单据分录关联的执行记录
        if (EmptyUtil.isNoEmpty(entryIdLists)) {
            QFilter qFilter = new QFilter("entryid", "in", entryIdLists);
            qFilter.and(new QFilter("deleteflag", "=", '0'));
            qFilter.and(new QFilter("bodysys", "=", repairContext.getSystem().getId()));
            List<Object> pkids = QueryServiceHelper.queryPrimaryKeys("fpm_executeplan", new QFilter[]{qFilter}, null, -1);
            if (pkids.size() > 0) {
                needDeleteRecordIdList.addAll(pkids);
            }
        }
        // Each bean carries only the id, the op name and the delete flag, which are the values the
        // two statements below bind.
        List<PlanExecuteRecord> updateBeans = new ArrayList<>(needDeleteRecordIdList.size());
        for (Object pkid : needDeleteRecordIdList) {
            PlanExecuteRecord bean = new PlanExecuteRecord();
            // The cast assumes fpm_executeplan primary keys are Long values.
            bean.setId((Long)pkid);
            bean.setBizOpName("inspect-repair");
            bean.setDeleteStatus(Boolean.TRUE);
            updateBeans.add(bean);
        }
        // The delete flag is written to the main table first, then the op name goes to
        // fexecuteinfo in the _e table. On UpdateException the SQL, its parameters and the
        // affected row count are logged, and the exception is rethrown so the transaction does not
        // succeed.
        try {
            this.dataSaveService.updateAndCheckResult(
                    () -> "update t_fpm_executeplan set fdeleteflag=? where fid=?",
                    updateBeans,
                    (record, values) -> {
                        values.add(CommonUtils.getBooleanStringValue(record.getDeleteStatus()));
                        values.add(record.getId());
                    }
            );
            this.dataSaveService.updateAndCheckResult(
                    () -> "update t_fpm_executeplan_e set  fexecuteinfo=?  where fid=?",
                    updateBeans,
                    (record, values) -> {
                        values.add(record.getBizOpName());
                        values.add(record.getId());
                    });
        } catch (UpdateException e) {
            logger.info("更新失败，sql:{},参数：{},影响的行数：{},异常信息：{}", e.getSql(), Arrays.asList(e.getParams()), e.getUpdateCount(), e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Already-deleted records need no amount reversal, so only their log entries are updated. The
     * rest are reversed one by one before their log entries are updated.
     */
    private void repairExecRecord(List<PlanExecuteRecord> planExecuteRecordList, RepairContext repairContext) {
        // 修复已经被删除的执行记录的日志状态
        List<Long> deletedExecRecordIdList = planExecuteRecordList.stream()
                .filter(PlanExecuteRecord::getDeleteStatus)
                .map(PlanExecuteRecord::getId)
                .collect(Collectors.toList());
        // This is called even when the list is empty; updateStatus then writes no entry rows but
        // still checks whether the log header can become repaired.
        updateStatus(repairContext.getInspectionLogId(), deletedExecRecordIdList);
        logger.info("[BillNotExistDataRepairService] >>>>> 修改已经被删除的执行记录的修复状态，共{}条", deletedExecRecordIdList.size());

        //排除已经被删除的数据
        planExecuteRecordList.removeIf(PlanExecuteRecord::getDeleteStatus);

        if (CollectionUtils.isEmpty(planExecuteRecordList)) {
            logger.info("[BillNotExistDataRepairService] >>>>> 排除被删除的执行记录后没有待修复的执行记录，执行修复完成，日志id：[{}]", repairContext.getInspectionLogId());
            return;
        }
        logger.info("[BillNotExistDataRepairService] >>>>> 待修复的执行记录:[{}]", planExecuteRecordList.stream().map(PlanExecuteRecord::getId).collect(Collectors.toList()));

        //反写本表
        try {
            // The first failing record stops the loop. Its error is rethrown as KDBizException
            // carrying only the message, and updateStatus is then never reached for any of these
            // records.
            planExecuteRecordList.forEach(this::reverseOperate);
            updateStatus(repairContext.getInspectionLogId(), planExecuteRecordList.stream().map(PlanExecuteRecord::getId).collect(Collectors.toList()));
        } catch (Exception e) {
            logger.error("执行修复失败", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 将执行记录置为删除，并从余额表中扣回其占用的金额
     *
     * @param planExecuteRecord 执行记录实体
     */
    private void reverseOperate(PlanExecuteRecord planExecuteRecord) {
        // A new cache per record keeps each record's amount diffs separate from the others.
        ControlAmountCache controlAmountCache = new ControlAmountCache();
        List<ReportData> needUpdateReportDataList = new ArrayList<>(64);
        // This copy is handed to the diff manager in mergeRelateDiffAmountInfo to find related
        // report data.
        needUpdateReportDataList.addAll(planExecuteRecord.getMatchedReportDataList());

        // 设置无效化
        planExecuteRecord.setDeleteStatus(Boolean.TRUE);
        // The op type decides which balance is reversed. Pre-occupy writes and releases touch the
        // lock amount; write, release and update touch the actual amount. Any other type leaves
        // both unchanged, although the record is still flagged deleted.
        PlanExecuteOpType executeOpType = planExecuteRecord.getExecuteOpType();

        //回退执行记录涉及的金额
        for (ReportData reportData : planExecuteRecord.getMatchedReportDataList()) {
            controlAmountCache.init(reportData, planExecuteRecord.getSystemId());
            // The amount comes from reportData.getReportActAmount, given the record's actual
            // amount. For example, if that gives 100 for a WRITE record, the cache holds an actual
            // diff of 100 for that report data.
            BigDecimal execAmt = reportData.getReportActAmount(planExecuteRecord.getActAmount());
            //预占、退预占
            if (executeOpType == PlanExecuteOpType.PRE_OCCUPY_WRITE || executeOpType == PlanExecuteOpType.PRE_OCCUPY_RELEASE) {
                controlAmountCache.updateLockAmount(reportData.getId(), execAmt);
            } else if ((executeOpType == PlanExecuteOpType.WRITE) || (executeOpType == PlanExecuteOpType.RELEASE) || (executeOpType == PlanExecuteOpType.UPDATE)) {
                    controlAmountCache.updateActAmount(reportData.getId(), execAmt);
            }
        }
        planExecuteRecord.setBizOpName("inspect-repair");

        try {
            this.dataSaveService.updateAndCheckResult(
                    () -> "update t_fpm_executeplan set fdeleteflag=?,fplanexecuteop=? where fid=?",
                    Collections.singletonList(planExecuteRecord),
                    (record, values) -> {
                        values.add(CommonUtils.getBooleanStringValue(record.getDeleteStatus()));
                        // The op type value is written back unchanged, so only the delete flag
                        // actually changes in this row.
                        values.add(record.getExecuteOpType().getValue());
                        values.add(record.getId());
                    }
            );
            this.dataSaveService.updateAndCheckResult(
                    () -> "update t_fpm_executeplan_e set  fexecuteinfo=?  where fid=?",
                    Collections.singletonList(planExecuteRecord),
                    (record, values) -> {
                        values.add(record.getBizOpName());
                        values.add(record.getId());
                    });
            // The merged diffs also cover report data reached through the related-data diff
            // manager, not only the directly matched report data.
            List<ControlAmountCache.AmountInfo> amountInfoList = this.mergeRelateDiffAmountInfo(controlAmountCache, needUpdateReportDataList);
            // Each accumulated diff is subtracted from the stored balance. In the example above,
            // frealamt drops by 100 and flockamt by the lock diff, which would be zero.
            this.dataSaveService.updateAndCheckResult(
                    () -> "update t_fpm_reportdatamain set flockamt=flockamt-?,frealamt=frealamt-?  where fentryid=?",
                    amountInfoList,
                    (amountInfo, values) -> {
                        values.add(amountInfo.getLockDiffAmt());
                        values.add(amountInfo.getActDiffAmt());
                        values.add(amountInfo.getReportDataId());
                    }
            );
        } catch (UpdateException e) {
            logger.info("更新失败，sql:{},参数：{},影响的行数：{},异常信息：{}", e.getSql(), Arrays.asList(e.getParams()), e.getUpdateCount(), e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Combines the record's direct diffs with the diffs the diff manager recalculated for related
     * report data, then sorts them by report data id. For example, direct ids 30 and 10 with
     * related id 20 give the update order 10, 20, 30. The recalculated cache's list is extended in
     * place, and an id present in both lists yields two separate subtractions.
     */
    private List<ControlAmountCache.AmountInfo> mergeRelateDiffAmountInfo(ControlAmountCache controlAmountCache, List<ReportData> needUpdateReportDataList) {
        List<ControlAmountCache.AmountInfo> updateAmountInfoList = controlAmountCache.getUpdateData();
        RelateReportDataDiffManager relateReportDataDiffManager = new RelateReportDataDiffManager(needUpdateReportDataList, updateAmountInfoList, null);
        ControlAmountCache reCalculateDagControlAmountCache = relateReportDataDiffManager.getReCalculateDagControlAmountCache();
        List<ControlAmountCache.AmountInfo> updateData = reCalculateDagControlAmountCache.getUpdateData();
        updateData.addAll(updateAmountInfoList);
        return updateData.stream()
                .sorted(Comparator.comparing(ControlAmountCache.AmountInfo::getReportDataId))
                .collect(Collectors.toList());
    }

    /**
     * Marks each (log, record) entry repaired in one batch. The values are bound as repaired
     * number, log id, record id, the order the named constant SQL expects. Then the log is queried
     * for entries still pending; if none remain, the header is set to repaired too.
     */
    private void updateStatus(Long logId, List<Long> originExecRecordIdList) {
        logger.info("[BillNotExistDataRepairService] >>>>> Prepare to update Log Status, Log id:[{}], PlanExecRecord Id:[{}]", logId, originExecRecordIdList);
        List<List<Long>> paramList = new ArrayList<>(originExecRecordIdList.size());
        for (Long execRecordId : originExecRecordIdList) {
            List<Long> params = new ArrayList<>(2);
            params.add(logId);
            params.add(execRecordId);
            paramList.add(params);
        }
        this.dataSaveService.update(
                IDataSaveService.Constants.INSPECTION_BILL_NOT_EXIST_LOG_ENTRY_REPAIR_RESULT_UPDATE,
                paramList,
                (param, values) -> {
                    values.add(InspectionRepairResult.REPAIRED.getNumber());
                    values.add(param.get(0));
                    values.add(param.get(1));
                }
        );
        // These build the entry-field paths "entry_exec_record.e_exec_repairresult" and
        // "entry_exec_record.e_exec_record" used by the pending query.
        String repairResultProp = String.join(".", "entry_exec_record", "e_exec_repairresult");
        String execRecordProp = String.join(".", "entry_exec_record", "e_exec_record");
        QFilter qFilter = new QFilter(repairResultProp, "=", InspectionRepairResult.PENDING.getNumber())
                .and(new QFilter("id", "=", logId));
        DynamicObjectCollection pendingRecords = QueryServiceHelper.query("fpm_inspection_log", execRecordProp, new QFilter[]{qFilter});
        // For example, a log with three entries, where one was repaired earlier and two are
        // repaired now, has no pending entries left, so the header is updated here.
        if (CollectionUtils.isEmpty(pendingRecords)) {
            logger.info("[BillNotExistDataRepairService] >>>>> 所有异常记录都已修复，将单头状态改为已修复，日志Id:[{}]", logId);
            this.dataSaveService.update(
                    IDataSaveService.Constants.INSPECTION_LOG_REPAIR_RESULT_UPDATE,
                    Collections.singletonList(logId),
                    (param, values) -> {
                        values.add(InspectionRepairResult.REPAIRED.getNumber());
                        values.add(param);
                    }
            );
        }
    }
}
