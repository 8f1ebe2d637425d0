/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

public class SumPlanParamConfigSnapshot implements Serializable {
    /*GEN*/
    private /*?*/Object configInfoListMD5;

    public /*?*/Object getConfigInfoListMD5() {
        return configInfoListMD5;
    }
}
