/*
 * Data operations of summary plans: writing what one summing run changed.
 */
package kd.tmc.fpm.business.mvc.service;

import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;

public interface SumPlanDataService {

    void batchSaveSumPlanUpdateInfo(SumPlanUpdateInfo sumPlanUpdateInfo);
}
