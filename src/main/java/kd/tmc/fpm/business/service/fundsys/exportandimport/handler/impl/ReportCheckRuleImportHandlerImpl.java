/*
 * Imports the report check rules of a fund plan system: new id and number, references (templates,
 * dimensions, members) to the imported copies.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;

public class ReportCheckRuleImportHandlerImpl extends AbstractBodySystemImportHandler {

    public ReportCheckRuleImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    @Override
    public String getHandleEntity() {
        return "fpm_reportcheckrule";
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject originalDy) {
        registerAndResetNumber(getId(originalDy), clone);
        resetProp(clone);
    }
}
