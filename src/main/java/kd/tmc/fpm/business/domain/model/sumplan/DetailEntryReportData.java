/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

public class DetailEntryReportData implements Serializable {
    /*GEN*/
    private Long systemId;

    private Long id;

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
