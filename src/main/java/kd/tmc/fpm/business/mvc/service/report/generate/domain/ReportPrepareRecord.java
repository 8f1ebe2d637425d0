/*
 * One execution log row of a report preparation: when it ran, whether it succeeded, the
 * message (result detail) to show, its seq (the newest run is 1) and the user who ran it.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.domain;

import java.io.Serializable;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.tmc.fpm.common.enums.ReportPrepareExecResultEnum;

public class ReportPrepareRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date execTime;

    /**
     * 执行结果，取ReportPrepareExecResultEnum的值
     */
    private String execResult;

    /**
     * 执行结果详情
     */
    private String detail;

    private int seq = 1;

    private String operateUser = RequestContext.get().getUserId();

    private ReportPrepareRecord(String execResult, String detail) {
        this.execTime = new Date();
        this.execResult = execResult;
        this.detail = detail;
    }

    public static ReportPrepareRecord success(String detail) {
        return new ReportPrepareRecord(ReportPrepareExecResultEnum.SUCCESS.getValue(), detail);
    }

    public static ReportPrepareRecord error(String detail) {
        return new ReportPrepareRecord(ReportPrepareExecResultEnum.FAIL.getValue(), detail);
    }

    public Date getExecTime() {
        return execTime;
    }

    public String getExecResult() {
        return execResult;
    }

    public String getDetail() {
        return detail;
    }
}
