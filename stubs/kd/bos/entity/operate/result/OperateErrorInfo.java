/* Stand-in for the host platform's OperateErrorInfo: one message of an operation or validation. */
package kd.bos.entity.operate.result;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String errorCode;
    private String title;
    private String message;
    private ErrorLevel level = ErrorLevel.Error;
    private Object pkValue;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, String message, ErrorLevel level, Object pkValue) {
        this.errorCode = errorCode;
        this.message = message;
        this.level = level;
        this.pkValue = pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String toString() {
        return level + " " + (pkValue == null ? "" : "[" + pkValue + "] ") + message;
    }
}
