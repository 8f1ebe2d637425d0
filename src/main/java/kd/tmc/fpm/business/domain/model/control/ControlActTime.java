/*
 * One control action setting of a business bill: at which operations the actual amount is
 * released or updated, and which bill fields hold those amounts.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.Arrays;

public class ControlActTime implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 业务单据实体编码
     */
    private String bizBill;

    /**
     * 释放执行时机（操作编码）
     */
    private String releaseActTime;

    /**
     * 更新执行时机（操作编码）
     */
    private String actUpdateTime;

    /**
     * 释放金额字段
     */
    private String factBackAmtField;

    /**
     * 更新金额字段
     */
    private String aclUpdateAmtField;

    public String getBizBill() {
        return bizBill;
    }

    public void setBizBill(String bizBill) {
        this.bizBill = bizBill;
    }

    public String getReleaseActTime() {
        return releaseActTime;
    }

    public void setReleaseActTime(String releaseActTime) {
        this.releaseActTime = releaseActTime;
    }

    public String getActUpdateTime() {
        return actUpdateTime;
    }

    public void setActUpdateTime(String actUpdateTime) {
        this.actUpdateTime = actUpdateTime;
    }

    public String getFactBackAmtField() {
        return factBackAmtField;
    }

    public void setFactBackAmtField(String factBackAmtField) {
        this.factBackAmtField = factBackAmtField;
    }

    public String getAclUpdateAmtField() {
        return aclUpdateAmtField;
    }

    public void setAclUpdateAmtField(String aclUpdateAmtField) {
        this.aclUpdateAmtField = aclUpdateAmtField;
    }

    /**
     * Whether a comma-separated operation list, a release or update timing, names the operation
     * as a whole entry: "save,unaudit" names unaudit but not audit.
     */
    public static boolean namesOperation(String actTime, String opName) {
        return actTime != null && Arrays.stream(actTime.split(",")).anyMatch(op -> op.trim().equals(opName));
    }
}
