/*
 * The outcome of gathering one bill: which source bill (and entry) it was, whether it succeeded
 * and the detail text.
 */
package kd.tmc.fpm.business.service.ie.gather.model;

import java.io.Serializable;

/**
 * Mutable per-bill holder; GatherLoggerHelper.gatherExecLogger gets one from
 * GatherLoggerConvert.createGatherRecord for each saved bill, and with no equals or checks, two
 * records for one bill stay separate.
 */
public class GatherRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    // 来源单据id
    private Long sourceBillId;

    // 来源单据编号
    private String sourceNumber;

    // 来源单据分录id
    private Long sourceEntryId;

    // 执行结果
    private Boolean executeResult;

    // 执行详情
    private String execDetail;

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceNumber() {
        return sourceNumber;
    }

    public void setSourceNumber(String sourceNumber) {
        this.sourceNumber = sourceNumber;
    }

    public Long getSourceEntryId() {
        return sourceEntryId;
    }

    /**
     * Boxed Long, so an unset entry id reads null here, while pool bills store 0 for a row without
     * an entry.
     */
    public void setSourceEntryId(Long sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }

    /**
     * Boxed Boolean: null means no outcome was set, unlike false, so callers that unbox it must
     * check for null first.
     */
    public Boolean getExecuteResult() {
        return executeResult;
    }

    public void setExecuteResult(Boolean executeResult) {
        this.executeResult = executeResult;
    }

    public String getExecDetail() {
        return execDetail;
    }

    public void setExecDetail(String execDetail) {
        this.execDetail = execDetail;
    }
}
