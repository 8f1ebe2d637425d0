/*
 * Carries the outcome of synchronizing one unit: its member id, its number and name before and
 * after the sync, a flag, the update result, a log text, and who changed it and when. It only
 * stores and returns these values, with no checks or derived state, and is Serializable so it can
 * be passed around as one object.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;
import java.util.Date;

import kd.tmc.fpm.common.enums.OrgInfoUpdateResultEnum;

/**
 * 同步被投单位信息
 *
 */
public class SyncOrgInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 同步的单位id
     */
    private Long memberId;

    /**
     * 同步前的单位编码
     */
    private String numberBeforeSync;

    /**
     * 同步后的单位编码
     */
    private String numberAfterSync;

    /**
     * 同步前的单位名称
     */
    private String nameBeforeSync;

    /**
     * 同步后的单位名称
     */
    private String nameAfterSync;

    private boolean onlyRecordUpdateResult;

    /**
     * 更新结果
     */
    private OrgInfoUpdateResultEnum updateResultEnum;

    /**
     * 更新日志
     */
    private String updateLog;

    /**
     * 更新人
     */
    private Long modifier;

    /**
     * 更新时间
     */
    private Date modifyTime;

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getNumberBeforeSync() {
        return numberBeforeSync;
    }

    public void setNumberBeforeSync(String numberBeforeSync) {
        this.numberBeforeSync = numberBeforeSync;
    }

    public String getNumberAfterSync() {
        return numberAfterSync;
    }

    public void setNumberAfterSync(String numberAfterSync) {
        this.numberAfterSync = numberAfterSync;
    }

    public String getNameBeforeSync() {
        return nameBeforeSync;
    }

    public void setNameBeforeSync(String nameBeforeSync) {
        this.nameBeforeSync = nameBeforeSync;
    }

    public String getNameAfterSync() {
        return nameAfterSync;
    }

    public void setNameAfterSync(String nameAfterSync) {
        this.nameAfterSync = nameAfterSync;
    }

    /**
     * This accessor is named after the field rather than isOnlyRecordUpdateResult, so code that
     * relies on JavaBeans naming does not see it as a property getter.
     */
    public boolean onlyRecordUpdateResult() {
        return onlyRecordUpdateResult;
    }

    public void setOnlyRecordUpdateResult(boolean onlyRecordUpdateResult) {
        this.onlyRecordUpdateResult = onlyRecordUpdateResult;
    }

    public OrgInfoUpdateResultEnum getUpdateResultEnum() {
        return updateResultEnum;
    }

    public void setUpdateResultEnum(OrgInfoUpdateResultEnum updateResultEnum) {
        this.updateResultEnum = updateResultEnum;
    }

    public String getUpdateLog() {
        return updateLog;
    }

    public void setUpdateLog(String updateLog) {
        this.updateLog = updateLog;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    /**
     * The Date reference is stored and returned as is. Changing the Date that was passed in or
     * returned therefore changes this record as well.
     */
    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
