/*
 * One form operation run by a controller: the view it reports to, its name (used in the messages)
 * and whether a success message is shown. Subclasses give the body in doOperate and may replace
 * the success, error and after hooks.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.view.IFpmView;

public abstract class AbstractFpmFormOperate<T> {

    private final IFpmView view;

    private final String option;

    private final Boolean showSuccessMessage;

    public AbstractFpmFormOperate(IFpmView view, String option) {
        this(view, option, Boolean.TRUE);
    }

    public AbstractFpmFormOperate(IFpmView view, String option, Boolean showSuccessMessage) {
        this.view = view;
        this.option = option;
        this.showSuccessMessage = showSuccessMessage;
    }

    public abstract FpmOperateResult<T> doOperate();

    /**
     * Shows the result's success message, or "<option> succeeded", unless the operation was built
     * with showSuccessMessage false; a warning on the result is shown as well.
     */
    public void onOperateSuccess(FpmOperateResult<T> result) {
        if (Boolean.TRUE.equals(showSuccessMessage)) {
            String message = EmptyUtil.isNoEmpty(result.getSuccessMessage()) ? result.getSuccessMessage()
                    : String.format(ResManager.loadKDString("%s成功。", "AbstractFpmFormOperate_0", "tmc-fpm-business"), option);
            view.showSuccessMessage(message);
        }
        if (result.isWarning()) {
            view.showWarnMessage(result.getWarnMessage());
        }
    }

    /**
     * Shows the result's messages, joined by line breaks, or its warning when it has no messages.
     */
    public void onOperateError(FpmOperateResult<T> result) {
        if (EmptyUtil.isNoEmpty(result.getMessageList())) {
            view.showErrorMessage(String.join("\n", result.getMessageList()));
        } else if (result.isWarning()) {
            view.showWarnMessage(result.getWarnMessage());
        } else {
            view.showErrorMessage(String.format(ResManager.loadKDString("%s失败。", "AbstractFpmFormOperate_1", "tmc-fpm-business"), option));
        }
    }

    /**
     * Runs after the success or error hook, whatever the outcome.
     */
    public void afterDoThings(FpmOperateResult<T> result) {
    }

    public String getOption() {
        return option;
    }
}
