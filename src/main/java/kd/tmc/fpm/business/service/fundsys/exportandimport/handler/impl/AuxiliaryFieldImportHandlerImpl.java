/*
 * Imports the auxiliary fields of a fund plan system: new id, references to the imported copies.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;

public class AuxiliaryFieldImportHandlerImpl extends AbstractBodySystemImportHandler {

    public AuxiliaryFieldImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    @Override
    public String getHandleEntity() {
        return "fpm_auxiliaryfield";
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject originalDy) {
        register(getId(originalDy), clone);
        resetProp(clone);
    }
}
