/*
 * Builds the context of a data repair from its header: the plan system is loaded by id, the log id
 * and the execution record ids are taken over.
 */
package kd.tmc.fpm.business.mvc.service.inspection.factory;

import kd.tmc.fpm.business.domain.model.inspection.header.RepairHeader;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.service.inspection.context.RepairContext;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class InspectContextFactory {

    public static RepairContext getRepairContext(RepairHeader repairHeader) {
        RepairContext repairContext = new RepairContext();
        IDimensionRepository dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
        repairContext.setSystem(dimensionRepository.loadSystem(repairHeader.getSystemId()));
        repairContext.setInspectionLogId(repairHeader.getInspectionLogId());
        repairContext.setExecRecordIdList(repairHeader.getExecRecordIdList());
        return repairContext;
    }
}
