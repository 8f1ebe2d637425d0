/*
 * Property names of the plan report entity (fpm_report) for particular reads.
 */
package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.List;

public class ReportProp {

    /**
     * 重算报表金额时加载的报表字段
     */
    public static List<String> loadRecalculateAmtProps() {
        return Arrays.asList("id", "reportorg.id", "templatebak.ismaintable", "templatebak.templatetype");
    }
}
