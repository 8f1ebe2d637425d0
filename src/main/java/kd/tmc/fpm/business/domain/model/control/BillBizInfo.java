/*
 * Identifies the business bill (and bill entry) that a plan execution comes from, with the bill
 * fields that were read for matching.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;

public class BillBizInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 业务单据id
     */
    private Long billId;

    private String billNo;

    /**
     * 业务单据实体编码
     */
    private String entityType;

    /**
     * 分录id，单头匹配时为空
     */
    private Long entryId;

    private List<BizProps> bizProps;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public List<BizProps> getBizProps() {
        return bizProps;
    }

    public void setBizProps(List<BizProps> bizProps) {
        this.bizProps = bizProps;
    }
}
