/*
 * An in/out plan collect record (fpm_inoutcollect): a planned receipt or payment gathered from a
 * source bill, with its applicant, statuses, fund details, contract and project, and the plan reports
 * it is related to. Status fields whose enum this module does not define are kept as ITypeEnum.
 */
package kd.tmc.fpm.business.domain.model.inoutpool;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ApplyStatus;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;

/**
 * 收支归集
 */
public class InoutCollect implements Serializable {

    /**
     * No constructor is declared, so every field starts null, except abandonStatus which starts
     * false, until its setter is called.
     */
    private Long id;

    /**
     * Kept as given; nothing in this class checks its format or that it is unique.
     */
    private String number;

    //业务类型
    private ITypeEnum businessType;

    /**
     * The applying org and user are held only as ids; loading them is up to the caller.
     */
    private Long applyOrgId;

    private Long applyUserId;

    /**
     * Set apart from createTime; nothing here keeps the two dates in step.
     */
    private Date createDate;

    /**
     * Typed as BillStatus, while approvalStatus below may hold any ITypeEnum.
     */
    private BillStatus billStatus;

    //审批状态
    private ITypeEnum approvalStatus;

    /**
     * Its setter overwrites the value directly; no status transition is checked here.
     */
    private ApplyStatus applyStatus;

    private String remark;

    private Long createId;

    private Date createTime;

    //数据来源
    private ITypeEnum dataSourceType;

    //来源单据实体
    private String sourceBill;

    /**
     * With sourceBill, sourceBillId and sourceBillEntryId this locates the source; each is set
     * alone and nothing checks they describe the same bill.
     */
    private String sourceBillNumber;

    private Long sourceBillId;

    private Long sourceBillEntryId;

    /**
     * A primitive, so a record whose flag was never set reads as not abandoned.
     */
    private boolean abandonStatus;

    /**
     * Not cleared when abandonStatus is set back to false.
     */
    private String abandonReason;

    /**
     * Each InoutReportRelation carries its own batchNo; nothing in this class keeps them equal to
     * this one.
     */
    private String batchNo;

    /**
     * Kept apart from applyOrgId; nothing here requires the two to match.
     */
    private Long fundOrgId;

    //收支方向
    private ITypeEnum inoutDirectionType;

    private Long fundPurposeId;

    private Long feeProjectId;

    private Long settleTypeId;

    //对方类型
    private ITypeEnum opUserType;

    /**
     * Free text beside the opUserType classification; no id of the counterparty is held.
     */
    private String opUserName;

    private Long currencyId;

    /**
     * Independent of currentPlanDate; neither setter compares the two.
     */
    private Date expectDate;

    private Date currentPlanDate;

    /**
     * The four amounts are null until set, with no zero default, so code that adds or compares
     * them must handle null.
     */
    private BigDecimal expectCashAmount;

    /**
     * Compare amounts with compareTo rather than equals, because BigDecimal.equals also checks
     * scale: 100.0 and 100.00 are not equal by equals.
     */
    private BigDecimal currentPlanAmount;

    private BigDecimal coreBillSumAmount;

    private BigDecimal coreBillRemainCashAmt;

    /**
     * Contract number and name are stored separately, each as given.
     */
    private String contractNo;

    private String contractName;

    private Long projectId;

    /**
     * Relations to plan reports; serializing this record needs the list implementation and its
     * elements to be serializable, which InoutReportRelation is.
     */
    private List<InoutReportRelation> inoutReportRelationList;

    /**
     * Getters return the stored references, with no copying.
     */
    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public ITypeEnum getBusinessType() {
        return businessType;
    }

    public Long getApplyOrgId() {
        return applyOrgId;
    }

    public Long getApplyUserId() {
        return applyUserId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public BillStatus getBillStatus() {
        return billStatus;
    }

    public ITypeEnum getApprovalStatus() {
        return approvalStatus;
    }

    public ApplyStatus getApplyStatus() {
        return applyStatus;
    }

    public void setApplyStatus(ApplyStatus applyStatus) {
        this.applyStatus = applyStatus;
    }

    public String getRemark() {
        return remark;
    }

    public Long getCreateId() {
        return createId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public ITypeEnum getDataSourceType() {
        return dataSourceType;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public String getSourceBillNumber() {
        return sourceBillNumber;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    /**
     * Named isAbandonStatus, following the JavaBeans form for a boolean property abandonStatus.
     */
    public boolean isAbandonStatus() {
        return abandonStatus;
    }

    public String getAbandonReason() {
        return abandonReason;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public Long getFundOrgId() {
        return fundOrgId;
    }

    public ITypeEnum getInoutDirectionType() {
        return inoutDirectionType;
    }

    public Long getFundPurposeId() {
        return fundPurposeId;
    }

    public Long getFeeProjectId() {
        return feeProjectId;
    }

    public Long getSettleTypeId() {
        return settleTypeId;
    }

    public ITypeEnum getOpUserType() {
        return opUserType;
    }

    public String getOpUserName() {
        return opUserName;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public Date getExpectDate() {
        return expectDate;
    }

    /**
     * Date is mutable, so changing the returned object changes this record's plan date too.
     */
    public Date getCurrentPlanDate() {
        return currentPlanDate;
    }

    public BigDecimal getExpectCashAmount() {
        return expectCashAmount;
    }

    public BigDecimal getCurrentPlanAmount() {
        return currentPlanAmount;
    }

    public BigDecimal getCoreBillSumAmount() {
        return coreBillSumAmount;
    }

    /**
     * Returns null if never set, not zero.
     */
    public BigDecimal getCoreBillRemainCashAmt() {
        return coreBillRemainCashAmt;
    }

    public String getContractNo() {
        return contractNo;
    }

    public String getContractName() {
        return contractName;
    }

    public Long getProjectId() {
        return projectId;
    }

    /**
     * Returns the stored list itself, or null if never set; adding to it adds to this record.
     */
    public List<InoutReportRelation> getInoutReportRelationList() {
        return inoutReportRelationList;
    }

    /**
     * One plan report an in/out collect record is related to, with the plan date and amount it
     * refers to there.
     */
    public static class InoutReportRelation implements Serializable {

        /**
         * Set separately from the parent record's batchNo.
         */
        private String batchNo;

        //关联的计划报表
        private Long planReport;

        /**
         * Held apart from planReport; both are Long and nothing here ties their values.
         */
        private Long planReportId;

        /**
         * The related report's ids, kept as given; nothing here checks them against the report
         * itself.
         */
        private Long bodySysId;

        private Long reportTypeId;

        private Long reportOrgId;

        private Long reportPeriodId;

        /**
         * Plan date and amount on the related report, independent of the parent record's
         * currentPlanDate and currentPlanAmount.
         */
        private Date referPlanDate;

        private BigDecimal referPlanAmount;

        /**
         * Unlike the outer class, each getter here sits next to its setter; setters store whatever
         * reference is passed, null included.
         */
        public String getBatchNo() {
            return batchNo;
        }

        public void setBatchNo(String batchNo) {
            this.batchNo = batchNo;
        }

        public Long getPlanReport() {
            return planReport;
        }

        public void setPlanReport(Long planReport) {
            this.planReport = planReport;
        }

        public Long getPlanReportId() {
            return planReportId;
        }

        public void setPlanReportId(Long planReportId) {
            this.planReportId = planReportId;
        }

        public Long getBodySysId() {
            return bodySysId;
        }

        public void setBodySysId(Long bodySysId) {
            this.bodySysId = bodySysId;
        }

        public Long getReportTypeId() {
            return reportTypeId;
        }

        public void setReportTypeId(Long reportTypeId) {
            this.reportTypeId = reportTypeId;
        }

        public Long getReportOrgId() {
            return reportOrgId;
        }

        public void setReportOrgId(Long reportOrgId) {
            this.reportOrgId = reportOrgId;
        }

        public Long getReportPeriodId() {
            return reportPeriodId;
        }

        public void setReportPeriodId(Long reportPeriodId) {
            this.reportPeriodId = reportPeriodId;
        }

        public Date getReferPlanDate() {
            return referPlanDate;
        }

        public void setReferPlanDate(Date referPlanDate) {
            this.referPlanDate = referPlanDate;
        }

        public BigDecimal getReferPlanAmount() {
            return referPlanAmount;
        }

        /**
         * Stored as given; null is allowed here as for every field of this class.
         */
        public void setReferPlanAmount(BigDecimal referPlanAmount) {
            this.referPlanAmount = referPlanAmount;
        }
    }

    /**
     * Setters from here on store the given value as is, null included, with no checks.
     */
    public void setBillStatus(BillStatus billStatus) {
        this.billStatus = billStatus;
    }

    /**
     * equals and hashCode are not overridden, so two records with the same id are still different
     * objects in sets and maps.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setBusinessType(ITypeEnum businessType) {
        this.businessType = businessType;
    }

    public void setApplyOrgId(Long applyOrgId) {
        this.applyOrgId = applyOrgId;
    }

    public void setApplyUserId(Long applyUserId) {
        this.applyUserId = applyUserId;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setApprovalStatus(ITypeEnum approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCreateId(Long createId) {
        this.createId = createId;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setDataSourceType(ITypeEnum dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public void setSourceBillNumber(String sourceBillNumber) {
        this.sourceBillNumber = sourceBillNumber;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    /**
     * Does not touch abandonReason, so set or clear the reason in a separate call.
     */
    public void setAbandonStatus(boolean abandonStatus) {
        this.abandonStatus = abandonStatus;
    }

    public void setAbandonReason(String abandonReason) {
        this.abandonReason = abandonReason;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public void setFundOrgId(Long fundOrgId) {
        this.fundOrgId = fundOrgId;
    }

    public void setInoutDirectionType(ITypeEnum inoutDirectionType) {
        this.inoutDirectionType = inoutDirectionType;
    }

    public void setFundPurposeId(Long fundPurposeId) {
        this.fundPurposeId = fundPurposeId;
    }

    public void setFeeProjectId(Long feeProjectId) {
        this.feeProjectId = feeProjectId;
    }

    public void setSettleTypeId(Long settleTypeId) {
        this.settleTypeId = settleTypeId;
    }

    public void setOpUserType(ITypeEnum opUserType) {
        this.opUserType = opUserType;
    }

    public void setOpUserName(String opUserName) {
        this.opUserName = opUserName;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public void setExpectDate(Date expectDate) {
        this.expectDate = expectDate;
    }

    public void setCurrentPlanDate(Date currentPlanDate) {
        this.currentPlanDate = currentPlanDate;
    }

    /**
     * Stores the reference; BigDecimal is immutable, so the caller cannot change the stored amount
     * afterwards.
     */
    public void setExpectCashAmount(BigDecimal expectCashAmount) {
        this.expectCashAmount = expectCashAmount;
    }

    public void setCurrentPlanAmount(BigDecimal currentPlanAmount) {
        this.currentPlanAmount = currentPlanAmount;
    }

    public void setCoreBillSumAmount(BigDecimal coreBillSumAmount) {
        this.coreBillSumAmount = coreBillSumAmount;
    }

    public void setCoreBillRemainCashAmt(BigDecimal coreBillRemainCashAmt) {
        this.coreBillRemainCashAmt = coreBillRemainCashAmt;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    /**
     * Keeps the passed list itself, so later changes the caller makes to it show up in this
     * record.
     */
    public void setInoutReportRelationList(List<InoutReportRelation> inoutReportRelationList) {
        this.inoutReportRelationList = inoutReportRelationList;
    }
}
