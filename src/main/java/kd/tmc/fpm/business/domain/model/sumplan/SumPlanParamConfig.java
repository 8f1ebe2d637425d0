/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;

public class SumPlanParamConfig implements Serializable {
    /*GEN*/
    private boolean allowSubmit;
    private /*?*/List<SumPlanParamConfigInfo> configInfoList;
    private /*?*/Long id;
    private /*?*/String number;
    private /*?*/Object reportPeriodTypeIdS;
    private /*?*/Long systemId;

    public boolean isAllowSubmit() {
        return allowSubmit;
    }

    public /*?*/List<SumPlanParamConfigInfo> getConfigInfoList() {
        return configInfoList;
    }

    public /*?*/Long getId() {
        return id;
    }

    public /*?*/String getNumber() {
        return number;
    }

    public /*?*/Object getReportPeriodTypeIdS() {
        return reportPeriodTypeIdS;
    }

    public /*?*/Long getSystemId() {
        return systemId;
    }
}
