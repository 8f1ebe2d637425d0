/*
 * Holds the outcome of one one-click repair run: who ran it and when, a result text, the failed
 * bills text, and success and failure counters. Callers tally each item through addCount and then
 * read getRepairCountInfo for a localized summary of the two counts.
 */
package kd.tmc.fpm.business.domain.model.inspection.log;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description: 一键修复记录
 **/
public class RepairRecord {
    private Long id;
    private Date repairDate;
    private Long executeMan;
    private String executeResult;

    private String failedBills;
    /**
     * Both counters start at 0 and are plain ints, incremented without locking.
     */
    private int successCount;
    private int failedCount;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getRepairDate() {
        return repairDate;
    }

    public void setRepairDate(Date repairDate) {
        this.repairDate = repairDate;
    }

    public Long getExecuteMan() {
        return executeMan;
    }

    public void setExecuteMan(Long executeMan) {
        this.executeMan = executeMan;
    }

    public String getExecuteResult() {
        return executeResult;
    }

    public void setExecuteResult(String executeResult) {
        this.executeResult = executeResult;
    }

    public String getFailedBills() {
        return failedBills;
    }

    public void setFailedBills(String failedBills) {
        this.failedBills = failedBills;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public void addSuccessCount() {
        this.successCount++;
    }

    public void addFailedCount() {
        this.failedCount++;
    }


    /**
     * Routes each item to exactly one counter, so the sum of the two counts equals the number of
     * items reported through this method.
     */
    public void addCount(boolean isSuccess) {
        if (isSuccess) {
            this.addSuccessCount();
        } else {
            this.addFailedCount();
        }
    }

    /**
     * Loads the localized template under key RepairRecord_0 from resource tmc-fpm-business. %1$s
     * and %2$s take the two counts by position, so counts 5 and 2 fill in "5" and "2".
     */
    public String getRepairCountInfo() {
        return String.format(
                ResManager.loadKDString(
                        "成功修复记录“%1$s”条；失败记录“%2$s”条。",
                        "RepairRecord_0",
                        "tmc-fpm-business"),
                successCount,
                failedCount);
    }
}
