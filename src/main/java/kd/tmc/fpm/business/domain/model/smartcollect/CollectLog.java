/*
 * One smart-collect log record: its id, bill number and creation time.
 */
package kd.tmc.fpm.business.domain.model.smartcollect;

import java.io.Serializable;
import java.util.Date;

/**
 * 智能取数日志
 */
public class CollectLog implements Serializable {

    /**
     * Id of the log record; null until setId is called.
     */
    private Long id;

    private String billNo;

    /**
     * Time the log record was created, held as a java.util.Date whose reference the getter returns
     * as is.
     */
    private Date createTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
