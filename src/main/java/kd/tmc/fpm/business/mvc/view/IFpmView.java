/*
 * What every form view driven by a controller offers: its page id and the way messages of a form
 * operation are shown to the user.
 */
package kd.tmc.fpm.business.mvc.view;

public interface IFpmView {

    String getPageId();

    void showSuccessMessage(String message);

    void showWarnMessage(String message);

    void showErrorMessage(String message);
}
