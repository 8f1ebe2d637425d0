/*
 * Imports the metric members (fpm_member of the metric dimension) of a fund plan system, as
 * DimensionMemberImportHandlerImpl does for the other members.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;

public class MetricMemberImportHandlerImpl extends DimensionMemberImportHandlerImpl {

    public MetricMemberImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    @Override
    protected boolean skip(DynamicObject dynamicObject) {
        return !Objects.equals(DimensionType.METRIC.getNumber(), dynamicObject.getString("dimtype"));
    }
}
