package kd.tmc.fpm.business.dataproc.save.sqlconstants;

/**
 * 常用sql语句的 常量类
 *
 */
public class FpmSqlConstants {

    /**
     * 更新 组织计划金额、预操作金额 fentryid：更新的分录行id
     */
    public static final String REPORT_UPDATE_ORGPLAN_PREACTAMT_AMT = "update t_fpm_reportdatamain set forgplanamt=?, fprecalcrealamt = ? where fentryid=?";
    /**
     * 更新 预操作金额 fid：更新的单据id, fentryid：更新的分录行id
     */
    public static final String PLANCHANGE_UPDATEPREACTAMT = "update t_fpm_reportdatamain set fprecalcrealamt = ? where fid = ?  and fentryid = ?;";

    /**
     * 更新 计划金额、执行金额、预操作金额 fentryid：更新的分录行id
     */
    public static final String PLANCHANGE_UPDATE_PLANAMT_ACTAMT_PREACTAMT = "update t_fpm_reportdatamain set fplanamt=?, frealamt=?, fprecalcrealamt = ? where fentryid=?;";

    /**
     * 更新 计划金额、上报计划金额、组织计划金额、计划参考金额、预操作金额
     */
    public static final String SUMPLAN_UPDATEAMT = "update t_fpm_reportdatamain set fplanamt=? ,freportplanamt=?,forgplanamt=?, fplanreferenceamt=?, fprecalcrealamt = ? where fentryid=?;";

}
