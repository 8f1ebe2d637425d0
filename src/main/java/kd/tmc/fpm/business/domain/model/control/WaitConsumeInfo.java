/*
 * One wait entry of a plan execute record: a record that waits to consume this one.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

public class WaitConsumeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long waitConsumeRecordId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getWaitConsumeRecordId() {
        return waitConsumeRecordId;
    }

    public void setWaitConsumeRecordId(Long waitConsumeRecordId) {
        this.waitConsumeRecordId = waitConsumeRecordId;
    }
}
