/*
 * Imports the match rules of a fund plan system: new id and number, references to the imported copies.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;

public class MatchRuleImportHandlerImpl extends AbstractBodySystemImportHandler {

    public MatchRuleImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    @Override
    public String getHandleEntity() {
        return "fpm_matchrule";
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject originalDy) {
        registerAndResetNumber(getId(originalDy), clone);
        resetProp(clone);
    }
}
