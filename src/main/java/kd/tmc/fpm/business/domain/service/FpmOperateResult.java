/*
 * Result of a service operation: a success flag, the messages (errors or warnings) and an optional
 * payload. A new result is successful with no messages until it is told otherwise.
 */
package kd.tmc.fpm.business.domain.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FpmOperateResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * True by default, so a result only fails through setSuccess, addErrMessage or the error
     * factories.
     */
    private boolean success = true;

    /**
     * The three-argument constructor stores the caller's list itself. addErrMessage then appends
     * to that shared list.
     */
    private List<String> messageList = new ArrayList<>();

    private T data;

    /**
     * isWarning reads only this field and not the success flag.
     */
    private String warnMessage;

    private String successMessage;

    /**
     * Tips are kept apart from messageList and never change the success flag.
     */
    private List<String> tipsInfoList = new ArrayList<>();

    public FpmOperateResult() {
    }

    /**
     * The list is kept without copying. A null list would make addErrMessage throw.
     */
    public FpmOperateResult(boolean success, List<String> messageList, T data) {
        this.success = success;
        this.messageList = messageList;
        this.data = data;
    }

    public static <T> FpmOperateResult<T> success() {
        return new FpmOperateResult<>();
    }

    public static <T> FpmOperateResult<T> success(T data) {
        FpmOperateResult<T> result = new FpmOperateResult<>();
        result.setData(data);
        return result;
    }

    public static <T> FpmOperateResult<T> error(String message) {
        List<String> messages = new ArrayList<>(1);
        messages.add(message);
        return new FpmOperateResult<>(false, messages, null);
    }

    /**
     * The messages are copied, so later changes to the caller's collection do not show up in the
     * result.
     */
    public static <T> FpmOperateResult<T> error(Collection<String> messages) {
        return new FpmOperateResult<>(false, new ArrayList<>(messages), null);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<String> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<String> messageList) {
        this.messageList = messageList;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * Adds an error message and marks the result as failed.
     */
    public void addErrMessage(String message) {
        // Calling this on a result that was successful turns it into a failure; nothing turns it
        // back except setSuccess.
        this.success = false;
        this.messageList.add(message);
    }

    /**
     * Unlike addErrMessage, this leaves the success flag untouched.
     */
    public void addTipsMessage(String message) {
        this.tipsInfoList.add(message);
    }

    public List<String> getTipsInfoList() {
        return tipsInfoList;
    }

    /**
     * A warning result carries a warning message, whether or not it is successful.
     */
    public boolean isWarning() {
        return warnMessage != null && !warnMessage.isEmpty();
    }

    public String getWarnMessage() {
        return warnMessage;
    }

    public void setWarnMessage(String warnMessage) {
        this.warnMessage = warnMessage;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    public void setSuccessMessage(String successMessage) {
        this.successMessage = successMessage;
    }
}
