/*
 * Reads plan execute (control) records and the control strategies of plan systems.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;

public interface IControlRepository {

    List<PlanExecuteRecord> loadPlanExecuteRecords(List<Long> recordIds);

    /**
     * The control strategies of the systems; with onlyEnable true only the enabled ones.
     */
    List<ControlStrategy> loadStrategy(Set<Long> systemIds, boolean onlyEnable);
}
