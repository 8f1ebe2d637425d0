/*
 * Order of dimensions in the messages of the plan change submit checks: a template dimension
 * scores like its dimension type (org first, then currency, period, subject, ...).
 */
package kd.tmc.fpm.business.validate.report;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;

public class ReportChangeSubmitValidator {

    public static int getScore(TemplateDim templateDim) {
        Dimension dimension = new Dimension();
        dimension.setDimType(templateDim.getDimType());
        return DimensionInfoHelper.getScoreByDimensionType(dimension);
    }
}
