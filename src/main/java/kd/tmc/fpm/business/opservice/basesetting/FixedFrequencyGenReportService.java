/*
 * Generates the report for one report-prepare record on a fixed schedule, guarded by a distributed
 * lock named from the account, "fpm_taskrecord", the plan system id and the prepare id. With the
 * lock, generation runs in its own new transaction, then the newest row of t_fpm_fpmbillgenrecord
 * for that prepare is read and a failure detail becomes an error on the caller's OperationResult.
 * Without the lock, the record's fseq is bumped, a busy message is reported and saved as an entry.
 * The lock is released in a finally block.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.report.generate.IReportGenerateService;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateParam;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportPrepareRecord;
import kd.tmc.fpm.business.mvc.service.report.generate.enums.ExecuteResult;
import kd.tmc.fpm.business.mvc.service.report.generate.impl.ReportGenerateServiceImpl;
import kd.tmc.fpm.business.opservice.report.mutex.GeneralDLockStrategy;

public class FixedFrequencyGenReportService {

    final private IReportRepository reportRepository = new ReportRepository();

    final private IDimensionRepository dimensionRepository = new DimensionRepository();

    final private IDataSaveService dataSaveService = new DataSaveServiceImpl();

    /**
     * Owned by the caller and changed only through error(), which marks it failed when there is a
     * non-empty message.
     */
    private OperationResult operationResult;

    public FixedFrequencyGenReportService(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public  void fixedFrequencyGenReport(Long reportPreparedId) {
        ReportPrepare prepare = reportRepository.loadReportPrepare(reportPreparedId);
        // 加锁防止重复执行或编制报告同时执行
        String reportPrepareLockName = String.format("%s.%s.%s.%s", CacheKeyUtil.getAcctId(), "fpm_taskrecord", prepare.getSystemId(), reportPreparedId);
        // With account "A", system 5 and prepare 9 the name is "A.fpm_taskrecord.5.9", so two runs
        // on one prepare contend while different prepares do not.
        GeneralDLockStrategy dLockStrategy = new GeneralDLockStrategy(reportPrepareLockName);
        // The prepare and its system are loaded before the try, so a failure there ends the method
        // before the lock is tried.
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(prepare.getSystemId());
        try {
            if (dLockStrategy.tryLock()) {
                // The new transaction ends when this block closes, before the record query below
                // runs, so the query runs outside it.
                try (TXHandle ignore =TX.requiresNew()) {
                    IReportGenerateService reportGenerateService = new ReportGenerateServiceImpl();
                    reportGenerateService.generate(new ReportGenerateParam(prepare,fundPlanSystem));
                }
                // 取最近一次生成记录，失败时返回失败详情
                String msg = DB.query(DBRouteConst.TMC, "select top 1 fexecresult,fexecresultdetail from t_fpm_fpmbillgenrecord where fid=? order by fexectime desc",
                        new Object[]{reportPreparedId}, new ResultSetHandler<String>() {
                            @Override
                            public String handle(ResultSet resultSet) throws Exception {
                                // With "top 1" at most one row arrives; no rows, or a latest
                                // result that is not FAILURE, gives "".
                                while (resultSet.next()) {
                                    String execResult = resultSet.getString("fexecresult");
                                    // Objects.equals also treats a null fexecresult as not failed,
                                    // giving "" rather than an exception.
                                    if (!Objects.equals(execResult, ExecuteResult.FAILURE.getNumber())) {
                                        return "";
                                    }
                                    return resultSet.getString("fexecresultdetail");
                                }
                                return "";
                            }
                        });
                // An empty message is ignored inside error(), so a successful run leaves the
                // result untouched.
                error(prepare,msg);
            }else {
                // The single prepare id is the only parameter, so every generation record with
                // that fid has its fseq raised by one.
                dataSaveService.updateBySqlInfo(() -> "update t_fpm_fpmbillgenrecord set fseq=fseq+1 where fid=?",
                        Collections.singletonList(reportPreparedId),(t,d) -> d.add(t));
                ReportPrepareRecord reportPrepareRecord = ReportPrepareRecord.error(ResManager.loadKDString("数据正在处理中，请稍后重试。", "ReportBizService_8", "tmc-fpm-business", new Object[0]));
                error(prepare,reportPrepareRecord.getDetail());
                // The busy record is stored against the prepare id after its message has already
                // been added to the result.
                dataSaveService.saveEntryDataThrow(Collections.singletonList(reportPrepareRecord),reportPreparedId);
            }
        } finally {
            // Runs on every exit path, including an exception from generation or from the
            // busy-path saves.
            dLockStrategy.unLock();
        }
    }

    /**
     * Turns a non-empty message into one error row keyed by the prepare id; String.join over a
     * single string returns it unchanged, so number "RP001" and message "x" give "RP001:x".
     */
    private void error(ReportPrepare reportPrepare,String msg){
        if(EmptyUtil.isEmpty(msg)){
            return;
        }
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setMessage(reportPrepare.getNumber()+":"+String.join(";",msg));
        operateErrorInfo.setPkValue(reportPrepare.getId());
        operationResult.addErrorInfo(operateErrorInfo);
        operationResult.setSuccess(false);
    }

}
