/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;

public class InnerCancelDetail implements Serializable {
    /*GEN*/
    private /*?*/BigDecimal cancelAmt;
    private /*?*/Long reportDataId;

    public /*?*/BigDecimal getCancelAmt() {
        return cancelAmt;
    }

    public /*?*/Long getReportDataId() {
        return reportDataId;
    }
}
