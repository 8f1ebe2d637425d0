/*
 * Helpers on report periods (report period types and their period types).
 */
package kd.tmc.fpm.business.helper;

import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;

public class ReportPeriodHelper {

    /**
     * Whether the report period type's own period type is the given one; a null report period
     * type matches nothing.
     */
    public static boolean periodTypeEqual(ReportPeriodType reportPeriodType, PeriodType periodType) {
        return reportPeriodType != null && reportPeriodType.getPeriodType() == periodType;
    }
}
