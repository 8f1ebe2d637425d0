/*
 * Repairs the data an inspection found wrong, for one repair context.
 */
package kd.tmc.fpm.business.mvc.service.inspection.repair;

import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.inspection.context.RepairContext;

public interface IInspectDataRepair {

    FpmOperateResult<Object> inspectDataRepair(RepairContext repairContext);
}
