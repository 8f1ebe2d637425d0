/*
 * Decides which members of a dimension a view covers for one template dimension. A null scope
 * means "no answer", so the next strategy in the list is asked.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public interface IDimensionMemberStrategy {

    List<?> getMemberScope(Dimension dimension, TemplateDim templateDim);
}
