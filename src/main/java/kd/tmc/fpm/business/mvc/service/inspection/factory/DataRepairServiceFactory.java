/*
 * Gives the repair service of a repair context. The only repair offered is the one for execution
 * records whose source bill no longer exists.
 */
package kd.tmc.fpm.business.mvc.service.inspection.factory;

import kd.tmc.fpm.business.mvc.service.inspection.context.RepairContext;
import kd.tmc.fpm.business.mvc.service.inspection.repair.BillNotExistDataRepairService;
import kd.tmc.fpm.business.mvc.service.inspection.repair.IInspectDataRepair;

public class DataRepairServiceFactory {

    public static IInspectDataRepair getInspectDataRepairService(RepairContext repairContext) {
        return new BillNotExistDataRepairService();
    }
}
