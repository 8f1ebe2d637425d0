/*
 * Declares the persistence contract for planning data. It covers saving entry rows together with
 * their parent report, and saving or updating whole entities, either by default or on a given
 * DBRoute, optionally inside a transaction. It also covers parameterized SQL updates, which take a
 * list of elements and a DataParamFillBack from each element to a List<Object> that supplies the
 * statement's placeholder values. Statements come from the Constants enum, from a SqlInfo, or from
 * a raw string that updateBySql wraps in a SqlInfo; Constants and SqlInfo both fall back to the
 * TMC route when no route is set. batchExecuteSize sets the batch size implementations use.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.db.DBRoute;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fpm.business.dataproc.save.domain.SqlEntity;
import kd.tmc.fpm.business.dataproc.save.domain.UpdateResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.DataParamFillBack;

/**
 * 数据持久化接口
 *
 */
public interface IDataSaveService {
    // 保存分录数据
    <T, P> FpmOperateResult<Void> saveEntryData(List<T> entryRows, P report);
    <T, P> FpmOperateResult<Void> saveEntryDataThrow(List<T> entryRows, P report);
    // 通过指定路由保存分录数据
    <T, P> FpmOperateResult<Void> saveEntryData(DBRoute dbRoute, List<T> entryRows, P report, boolean isInTransaction);
    // 持久化单据
    <T> FpmOperateResult<Void> saveEntity(T e);
    // 持久化单据
    <T> FpmOperateResult<Void> saveEntityList(List<T> dynamicObjectList);
    <T> FpmOperateResult<Void> saveEntityList(DBRoute dbRoute, List<T> dynamicObjectList);
    // 使用事务保存分录
    <T, P> FpmOperateResult<Void> saveEntryDataInTransaction(List<T> entryRows, P report);
    <T, P> FpmOperateResult<Void> saveEntryDataInTransaction(DBRoute dbRoute, List<T> entryRows, P report);
    // 更新单据
    <T> FpmOperateResult<UpdateResult> updateEntity(T entity, Consumer<Set<String>> fieldConsumer);
    // 更新单据数组
    <T> FpmOperateResult<UpdateResult> updateEntityList(List<T> dynamicObjects, Consumer<Set<String>> fieldConsumer);
    // 通过路由更新单据
    <T> FpmOperateResult<UpdateResult> updateEntityList(DBRoute dbRoute, List<T> dynamicObjects, Consumer<Set<String>> fieldConsumer);
    <T> FpmOperateResult<UpdateResult> update(SqlEntity<T> entryData, DataParamFillBack<T, List<Object>> planSumSqlParams);
    // 快捷更新静态状态接口
    <T> FpmOperateResult<UpdateResult> update(IDataSaveService.Constants type, List<T> entryData, DataParamFillBack<T, List<Object>> planSumSqlParams);
    // 使用 tmc 库更新
    <T> FpmOperateResult<UpdateResult> updateTmcDb(String sql, List<T> entryData, DataParamFillBack<T, List<Object>> fillBack);
    // 更新并检查结果
    <T> void updateAndCheckResult(IDataSaveService.Constants type, List<T> entryData, DataParamFillBack<T, List<Object>> planSumSqlParams);
    // 更新并检查结果
    <T> void updateAndCheckResult(IDataSaveService.SqlInfo type, List<T> entryData, DataParamFillBack<T, List<Object>> planSumSqlParams);
    // 快捷更新单个实体静态状态接口
    <T> FpmOperateResult<UpdateResult> updateSingle(IDataSaveService.Constants type, T entryDatum, DataParamFillBack<T, List<Object>> planSumSqlParams);
    <T> FpmOperateResult<UpdateResult> updateInTransaction(SqlEntity<T> sqlEntity, DataParamFillBack<T, List<Object>> planSumSqlParams);

    <T> FpmOperateResult<UpdateResult> updateInTransaction(IDataSaveService.Constants constants, List<T> entryData, DataParamFillBack<T, List<Object>> planSumSqlParams);

    // 根据实体数组批量更新
    <T> UpdateResult updateBySqlInfo(IDataSaveService.SqlInfo sql, List<T> entry, DataParamFillBack<T, List<Object>> paramsConsumer);

    /**
     * Adapts a raw SQL string to SqlInfo with a lambda, which works because SqlInfo has only one
     * abstract method; the lambda keeps the default route, so the statement always runs against
     * DBRouteConst.TMC and implementers only need to provide updateBySqlInfo.
     */
    default <T> UpdateResult updateBySql(String sql, List<T> entry, DataParamFillBack<T, List<Object>> paramsConsumer) {
        return updateBySqlInfo(() -> sql, entry, paramsConsumer);
    }

    // 设置批量使用大小
    void batchExecuteSize(int batchSize);

    /**
     * 快捷状态更新语句
     */
    enum Constants {

        // 更新汇总记录状态
        SUM_RECORD_STATUS_UPDATE("update t_fpm_reportplansum set fplanstatus=? where fid=?"),
        // 主报表更新状态
        REPORT_STATUS_UPDATE("update t_fpm_report set fplanstatus=? where fid=?"),
        // 主报表更新状态
        REPORT_BILL_STATUS_UPDATE("update t_fpm_report set fplanstatus=?,fbillstatus=? where fid=?"),
        // sdk更新报表分录
        SUM_REPORT_REPORT_DATA_UPDATE_BY_SDK("update t_fpm_reportdatamain set fplanamt=? ,freportplanamt=?,forgplanamt=?,fplanreferenceamt=?,flockamt=?,frealamt=? where fentryid=?"),
        // 更新合并报表汇总表状态
        SUM_REPORT_SUM_RECORD_STATUS_UPDATE("update t_fpm_report_sumrecord set fsumstatus=? where fid=? and fsumorgreportid=?"),
        // 按分录将填写数更新为组织填写数
        LAST_STAGE_REPORT_DATA_PLAN_AMT_UPDATE("update t_fpm_reportdatamain set fplanamt=forgplanamt where fentryid=?"),
        // 合并报表审批正式数
        SUM_REPORT_APPROVAL_REPORT_DATA_UPDATE("update t_fpm_reportdatamain set fplanamt=? ,forgplanamt=? where fentryid=?"),
        // 更新报表数据生效标识
        REPORT_DATA_EFFECTIVE_UPDATE("update t_fpm_reportdatamain set feffectflag=? where fid=?"),
        // 更新汇总表计数值
        SUM_RECORD_REPORT_COUNT_UPDATE("update t_fpm_reportplansum set fsubplannum=?,fsubsumplannum=?,freportedplannum=?,funreportedplannum=? where fid=?"),
        // 主报表更新单据状态
        SUM_REPORT_SUBMIT_STATUS_UPDATE("update t_fpm_report set fbillstatus=? where fid=?"),
        // 更新组织报表填写金额
        REPORT_DATA_ORG_PLAN_AMT_UPDATE("update t_fpm_reportdatamain set fplanamt=forgplanamt where fid=?"),
        /* 更新控制方案执行记录
         * */
        CONTROL_PLAN_EXECUTE_RECORD_UPDATE("update t_fpm_executeplan set fdeleteflag=?,fexecuteoperatorstatus=?, faclremainamt=? where fid=? and fexecuteoperatorstatus=? and fdeleteflag=?"),
        /* 更新分录数据
         * */
        CONTROL_PLAN_EXECUTE_RECORD_E_UPDATE("update t_fpm_executeplan_e set frelaterecordid=?,foriginalrecordid=?  where fid=?"),

        /*
        占用
         */
        CONTROL_OCCUPY_HOLD_REPORT_DATA_UPDATE("update t_fpm_reportdatamain set fholdlockamt=fholdlockamt+?  where fentryid=? and ? -flockamt-frealamt-fholdlockamt-fholdrealamt-? >= 0"),
        /**
         * Unlike the occupy constant just above, this statement adds to both hold amounts with no
         * limit check; its parameters are lock hold, real hold, then entry id. The one above only
         * matches when the first amount minus flockamt, frealamt, fholdlockamt, fholdrealamt and
         * the new hold stays non-negative: 100-30-20-10-0-25=15 updates the row, while adding 50
         * gives -10 and updates nothing.
         */
        CONTROL_OCCUPY_RELATE_REPORT_DATA_UPDATE("update t_fpm_reportdatamain set fholdlockamt=fholdlockamt+?,fholdrealamt=fholdrealamt+? where fentryid=?"),
        /*
        回滚
         */
        CONTROL_ROLLBACK_REPORT_DATA_UPDATE("update t_fpm_reportdatamain set fholdlockamt=fholdlockamt-?,fholdrealamt=fholdrealamt-?  where fentryid=?"),
        /*
        确认
        更新 锁定 变为实占
         */
        CONTROL_OCCUPY_CONFIRM_REPORT_DATA_UPDATE("update t_fpm_reportdatamain set flockamt=flockamt+?,frealamt=frealamt+?,fholdlockamt=fholdlockamt-?,fholdrealamt=fholdrealamt-?  where fentryid=?"),

        /**
         * Same effect as the relate statement, but with the placeholders reversed: the real hold
         * amount comes first and the lock hold second, so a parameter list built for one cannot be
         * reused for the other.
         */
        CONTROL_ACT_HOLD_REPORT_DATA_UPDATE("update t_fpm_reportdatamain set fholdrealamt=fholdrealamt+?,fholdlockamt=fholdlockamt+?  where fentryid=? "),

        INSPECTION_LOG_REPAIR_RESULT_UPDATE("update t_fpm_inspection_log set frepairresult=? where fid=? "),

        INSPECTION_CONSISTENCY_LOG_ENTRY_REPAIR_RESULT_UPDATE("update t_fpm_inspect_log_cons set frepairresult=?  where fid=? "),

        /**
         * Needs both the row id and the execute record id, while the other repair result updates
         * match on fid alone.
         */
        INSPECTION_BILL_NOT_EXIST_LOG_ENTRY_REPAIR_RESULT_UPDATE("update t_fpm_inspect_log_record set frepairresult=?  where fid=? and fexecrecordid=? "),

        REPORT_SUMMARY_PARAM_CONFIG_SNAPSHOT_UPDATE("update t_fpm_report set fsummaryconfigsnpid = ? where fid = ?");


        /**
         * Every constant above uses the single-argument constructor, so dbRoute stays null for all
         * of them and getDbRoute returns the TMC route.
         */
        Constants(DBRoute dbRoute, String sql) {
            this.sql = sql;
            this.dbRoute = dbRoute;
        }

        Constants(String sql) {
            this.sql = sql;
        }

        private String sql;

        private DBRoute dbRoute;

        public String getSql() {
            return sql;
        }

        /**
         * A null route means the TMC database, matching the default in SqlInfo, so Constants and
         * custom SqlInfo statements run on the same route unless one is given explicitly.
         */
        public DBRoute getDbRoute() {
            if (Objects.isNull(dbRoute)) {
                return DBRouteConst.TMC;
            }
            return dbRoute;
        }
    }

    /**
     * Lets callers pass their own statement to updateBySqlInfo or updateAndCheckResult; overriding
     * getDbRoute moves the statement to another database.
     */
    interface SqlInfo {
        String getSql();
        default DBRoute getDbRoute() { return DBRouteConst.TMC; }
    }
}
