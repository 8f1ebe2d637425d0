/*
 * Imports the report preparations of a fund plan system: new id and number, references to the imported
 * copies; the execution log rows of the source are not imported.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;

public class ReportReadyImportHandlerImpl extends AbstractBodySystemImportHandler {

    public ReportReadyImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    @Override
    public String getHandleEntity() {
        return "fpm_reportpreparation";
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject originalDy) {
        registerAndResetNumber(getId(originalDy), clone);
        // 执行记录不导入
        cleanEntry(clone, "entryentity");
        resetProp(clone);
    }
}
