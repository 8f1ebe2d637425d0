/*
 * Parameters of one control execute request assembled from a business bill: the match rule, the
 * bill's business info, the operation and, when the bill's control action names one, the amount
 * read from the bill.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;

public class ControlExcuteServiceLogParamDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private BillMatchRule matchRule;

    private BillBizInfo billBizInfo;

    /**
     * 业务操作名称
     */
    private String bizOpName;

    /**
     * 执行操作类型
     */
    private PlanExecuteOpType serviceType;

    private String uniqueId;

    /**
     * 操作金额（释放/更新金额），可为空
     */
    private BigDecimal opAmount;

    public BillMatchRule getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(BillMatchRule matchRule) {
        this.matchRule = matchRule;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public String getBizOpName() {
        return bizOpName;
    }

    public void setBizOpName(String bizOpName) {
        this.bizOpName = bizOpName;
    }

    public PlanExecuteOpType getServiceType() {
        return serviceType;
    }

    public void setServiceType(PlanExecuteOpType serviceType) {
        this.serviceType = serviceType;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public BigDecimal getOpAmount() {
        return opAmount;
    }

    public void setOpAmount(BigDecimal opAmount) {
        this.opAmount = opAmount;
    }
}
