/*
 * The log of one smart collection run (saved as fpm_log_collectlog): the scheme and source bill,
 * counts and summary, the error that broke the run, the per-bill records and the orgs involved.
 */
package kd.tmc.fpm.business.service.ie.gather.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Plain mutable holder with no logic: until a setter runs, every reference field is null and
 * gatherCount is 0, and the collection getters hand back the stored objects themselves, so changes
 * made through them show in this log.
 */
public class GatherLogger implements Serializable {

    /**
     * Explicit serial id for Java serialization; it must change when the fields change in a way
     * old serialized logs can no longer be read.
     */
    private static final long serialVersionUID = 1L;

    // 日志编号
    private String billNo;

    // 来源单据
    private String sourceBill;

    // 采集方案id
    private Long collectCase;

    // 执行概要
    private String executeDetail;

    // 采集数量
    private int gatherCount;

    // 中断错误信息
    private String errorInfo;

    // 采集记录
    private List<GatherRecord> records;

    // 适用组织
    private Set<Long> applyOrgIds;

    // 审核日期
    private Date auditDate;

    // 单据状态
    private String billStatus;

    // 创建时间
    private Date createTime;

    // 修改时间
    private Date modifyTime;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    /**
     * Boxed Long, so a log whose scheme was never set reads null rather than 0.
     */
    public Long getCollectCase() {
        return collectCase;
    }

    public void setCollectCase(Long collectCase) {
        this.collectCase = collectCase;
    }

    public String getExecuteDetail() {
        return executeDetail;
    }

    public void setExecuteDetail(String executeDetail) {
        this.executeDetail = executeDetail;
    }

    /**
     * Primitive int: a log never given a count reads 0, so 0 alone cannot tell "nothing gathered"
     * from "never set".
     */
    public int getGatherCount() {
        return gatherCount;
    }

    public void setGatherCount(int gatherCount) {
        this.gatherCount = gatherCount;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    /**
     * Stored as given; GatherLoggerHelper.cut can trim a text to the 255-character error field
     * before it is set here.
     */
    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public List<GatherRecord> getRecords() {
        return records;
    }

    /**
     * The list is kept by reference, not copied; GatherLoggerHelper.gatherExecLogger returns one
     * GatherRecord per saved bill that can be set here.
     */
    public void setRecords(List<GatherRecord> records) {
        this.records = records;
    }

    public Set<Long> getApplyOrgIds() {
        return applyOrgIds;
    }

    /**
     * Kept by reference; null and an empty set stay distinct, so callers must handle both.
     */
    public void setApplyOrgIds(Set<Long> applyOrgIds) {
        this.applyOrgIds = applyOrgIds;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    public void setAuditDate(Date auditDate) {
        this.auditDate = auditDate;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
