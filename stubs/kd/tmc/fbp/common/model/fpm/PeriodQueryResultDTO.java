/* Stand-in for the base library's fpm query model: the dates of the report period found
 * (unset when none). */
package kd.tmc.fbp.common.model.fpm;

import java.io.Serializable;
import java.util.Date;

public class PeriodQueryResultDTO implements Serializable {

    private Date startDate;

    private Date endDate;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
