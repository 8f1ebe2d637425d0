/*
 * One plan execute record (执行记录): a business bill's operation that occupied, wrote or released
 * plan amounts on matched report data, with its amounts, status and the dimensions it matched on.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * Mostly a plain holder: apart from getUnReleaseAmt every method reads or writes a single field,
 * and lists and maps are stored and handed out as they are, so callers share them with the record.
 */
public class PlanExecuteRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String recordNumber;

    /**
     * 关联执行记录id
     */
    private Long relateRecordId;

    /**
     * 原始执行记录id
     */
    private Long originalRecordId;

    /**
     * 是否精确匹配
     */
    private boolean accurateMatch;

    /**
     * 浮动匹配维度id
     */
    private List<Long> floatMatchedDimIdS = new ArrayList<>();

    /**
     * 明细匹配维度id
     */
    private List<Long> detailMatchedDimIdS = new ArrayList<>();

    /**
     * 匹配到的明细维度及值
     */
    private Map<TemplateDim, Object> detailMatchInfo;

    /**
     * These ids are boxed Longs that stay null until set, and nothing here checks that they agree
     * with the ids on reportData.
     */
    private Long systemId;

    private Long reportOrgId;

    private Long subjectId;

    private Long reportTypeId;

    private Long matchRuleId;

    /**
     * executeStatus and originalExecuteStatus are separate fields: setting one never touches the
     * other, so code that needs both must set each.
     */
    private PlanExecuteStatus executeStatus;

    private PlanExecuteStatus originalExecuteStatus;

    private PlanExecuteOpType executeOpType;

    private Date executeDate;

    private Date createTime;

    private String version;

    /**
     * 执行操作
     */
    private String bizOpName;

    /**
     * 执行失败原因
     */
    private String errReason;

    /**
     * Boxed Boolean, so the flag has three states (true, false, never set); unboxing a record
     * whose flag was never set throws NullPointerException.
     */
    private Boolean deleteStatus;

    private Boolean originalDeleteStatus;

    /**
     * 业务单据金额
     */
    private BigDecimal bizBillAmount;

    /**
     * 业务单据币别
     */
    private Long bizCurrencyId;

    /**
     * rateDate and rate are only stored; no amount in this class is converted with them, so
     * actAmount is not derived from bizBillAmount and rate here.
     */
    private Date rateDate;

    private BigDecimal rate;

    /**
     * 执行金额（报表币别）
     */
    private BigDecimal actAmount;

    /**
     * 可用余额
     */
    private BigDecimal aclRemainAmt;

    /**
     * 已释放金额
     */
    private BigDecimal releasedAmt;

    /**
     * 主匹配报表数据
     */
    private ReportData reportData;

    /**
     * Starts null, unlike the two matched dimension id lists that start empty, so callers must
     * null-check it before iterating.
     */
    private List<ReportData> matchedReportDataList;

    private BillBizInfo billBizInfo;

    private String dbRouteKey;

    private Long controlTraceId;

    private Long requestId;

    /**
     * Both lists start null and are stored as given by their setters.
     */
    private List<RecordWithoutHoldingInfo> recordWithoutHoldingInfoList;

    private List<WaitConsumeInfo> waitConsumeInfoList;

    /**
     * 未释放金额：执行金额减已释放金额，空值按0计
     */
    public BigDecimal getUnReleaseAmt() {
        // Each null amount is replaced by BigDecimal.ZERO before subtracting, so the result is
        // never null even on a record with no amounts.
        BigDecimal act = actAmount == null ? BigDecimal.ZERO : actAmount;
        BigDecimal released = releasedAmt == null ? BigDecimal.ZERO : releasedAmt;
        // No clamping: actAmount 100 with releasedAmt 30 gives 70, actAmount null with releasedAmt
        // 30 gives -30, and both null gives 0.
        return act.subtract(released);
    }

    /**
     * Null until set, for a record not yet saved as well as for any whose id was never filled in.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setRecordNumber(String recordNumber) {
        this.recordNumber = recordNumber;
    }

    public Long getRelateRecordId() {
        return relateRecordId;
    }

    public void setRelateRecordId(Long relateRecordId) {
        this.relateRecordId = relateRecordId;
    }

    public Long getOriginalRecordId() {
        return originalRecordId;
    }

    public void setOriginalRecordId(Long originalRecordId) {
        this.originalRecordId = originalRecordId;
    }

    /**
     * Primitive, so a record never marked reads false.
     */
    public boolean isAccurateMatch() {
        return accurateMatch;
    }

    public void setAccurateMatch(boolean accurateMatch) {
        this.accurateMatch = accurateMatch;
    }

    /**
     * Returns the live list: adding to the returned list changes the record itself.
     */
    public List<Long> getFloatMatchedDimIdS() {
        return floatMatchedDimIdS;
    }

    /**
     * A null here replaces the initial empty list, after which the getter returns null.
     */
    public void setFloatMatchedDimIdS(List<Long> floatMatchedDimIdS) {
        this.floatMatchedDimIdS = floatMatchedDimIdS;
    }

    public List<Long> getDetailMatchedDimIdS() {
        return detailMatchedDimIdS;
    }

    public void setDetailMatchedDimIdS(List<Long> detailMatchedDimIdS) {
        this.detailMatchedDimIdS = detailMatchedDimIdS;
    }

    public Map<TemplateDim, Object> getDetailMatchInfo() {
        return detailMatchInfo;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getMatchRuleId() {
        return matchRuleId;
    }

    public void setMatchRuleId(Long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }

    public PlanExecuteStatus getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(PlanExecuteStatus executeStatus) {
        this.executeStatus = executeStatus;
    }

    public void setOriginalExecuteStatus(PlanExecuteStatus originalExecuteStatus) {
        this.originalExecuteStatus = originalExecuteStatus;
    }

    public PlanExecuteOpType getExecuteOpType() {
        return executeOpType;
    }

    public void setExecuteOpType(PlanExecuteOpType executeOpType) {
        this.executeOpType = executeOpType;
    }

    public Date getExecuteDate() {
        return executeDate;
    }

    public void setExecuteDate(Date executeDate) {
        this.executeDate = executeDate;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBizOpName() {
        return bizOpName;
    }

    public void setBizOpName(String bizOpName) {
        this.bizOpName = bizOpName;
    }

    public String getErrReason() {
        return errReason;
    }

    /**
     * Returns the boxed value, which may be null when the flag was never set.
     */
    public Boolean getDeleteStatus() {
        return deleteStatus;
    }

    public void setDeleteStatus(Boolean deleteStatus) {
        this.deleteStatus = deleteStatus;
    }

    public void setOriginalDeleteStatus(Boolean originalDeleteStatus) {
        this.originalDeleteStatus = originalDeleteStatus;
    }

    public void setBizBillAmount(BigDecimal bizBillAmount) {
        this.bizBillAmount = bizBillAmount;
    }

    public Long getBizCurrencyId() {
        return bizCurrencyId;
    }

    public void setBizCurrencyId(Long bizCurrencyId) {
        this.bizCurrencyId = bizCurrencyId;
    }

    public Date getRateDate() {
        return rateDate;
    }

    public void setRateDate(Date rateDate) {
        this.rateDate = rateDate;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    /**
     * Unlike getUnReleaseAmt this returns the raw field, which may be null.
     */
    public BigDecimal getActAmount() {
        return actAmount;
    }

    public void setActAmount(BigDecimal actAmount) {
        this.actAmount = actAmount;
    }

    public BigDecimal getAclRemainAmt() {
        return aclRemainAmt;
    }

    public void setAclRemainAmt(BigDecimal aclRemainAmt) {
        this.aclRemainAmt = aclRemainAmt;
    }

    public BigDecimal getReleasedAmt() {
        return releasedAmt;
    }

    public void setReleasedAmt(BigDecimal releasedAmt) {
        this.releasedAmt = releasedAmt;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    /**
     * Returns the list as stored, possibly null; changes made through it change the record.
     */
    public List<ReportData> getMatchedReportDataList() {
        return matchedReportDataList;
    }

    public void setMatchedReportDataList(List<ReportData> matchedReportDataList) {
        this.matchedReportDataList = matchedReportDataList;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public void setDbRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public Long getControlTraceId() {
        return controlTraceId;
    }

    public void setControlTraceId(Long controlTraceId) {
        this.controlTraceId = controlTraceId;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    /**
     * Returns the list as stored, possibly null.
     */
    public List<RecordWithoutHoldingInfo> getRecordWithoutHoldingInfoList() {
        return recordWithoutHoldingInfoList;
    }

    public void setRecordWithoutHoldingInfoList(List<RecordWithoutHoldingInfo> recordWithoutHoldingInfoList) {
        this.recordWithoutHoldingInfoList = recordWithoutHoldingInfoList;
    }

    /**
     * Returns the list as stored, possibly null.
     */
    public List<WaitConsumeInfo> getWaitConsumeInfoList() {
        return waitConsumeInfoList;
    }

    public void setWaitConsumeInfoList(List<WaitConsumeInfo> waitConsumeInfoList) {
        this.waitConsumeInfoList = waitConsumeInfoList;
    }
}
