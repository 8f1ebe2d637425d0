/*
 * Default dimension member strategy: a dimension covers the members in its template dimension's
 * scope.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;

public class CommonDimMemberStrategy implements IDimensionMemberStrategy {

    @Override
    public List<?> getMemberScope(Dimension dimension, TemplateDim templateDim) {
        return new ArrayList<>(templateDim.getMemberScope());
    }
}
