/*
 * View of report verification: shows warnings and the verify result dialog.
 */
package kd.tmc.fpm.business.mvc.view;

import java.util.Map;

public interface IReportVerifyView extends IFpmView {

    /**
     * Opens the verify result dialog with the given custom parameters.
     */
    void showVerifyResultDialog(Map<String, String> customShowParameter);
}
