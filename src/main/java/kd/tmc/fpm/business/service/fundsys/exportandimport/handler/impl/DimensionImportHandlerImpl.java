/*
 * Imports the dimensions of a fund plan system: each gets a new id (number kept) and its
 * references (system...) point to the imported copies.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;

public class DimensionImportHandlerImpl extends AbstractBodySystemImportHandler {

    public DimensionImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    @Override
    public String getHandleEntity() {
        return "fpm_dimension";
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject originalDy) {
        register(getId(originalDy), clone);
        resetProp(clone);
    }
}
