/*
 * Carries the result of a save call as a code, an optional message and a typed payload. Static
 * factories build success or error instances, and isSuccess tests the stored code against the
 * enum's success code. setResponseCode later rewrites the code and message together and leaves the
 * data untouched.
 */
package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.FpmErrorCodeEnum;

public class FpmResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String message;
    private T data;

    public FpmResponse(String code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> FpmResponse<T> success(T data) {
        // Uses the literal code rather than the enum, so isSuccess is true here only while
        // FpmErrorCodeEnum.SUCCESS has the same code.
        return new FpmResponse<>("00000", null, data);
    }

    public static <T> FpmResponse<T> error(String code, String errorMessage) {
        return new FpmResponse<>(code, errorMessage, null);
    }

    /**
     * A two-argument call binds to the overload above, since Java prefers fixed arity. Here,
     * ("E1", "bill %s missing", "A01") gives "bill A01 missing", and null or empty args keep the
     * message unformatted.
     */
    public static <T> FpmResponse<T> error(String code, String errorMessage, Object... args) {
        return args != null && args.length > 0 ?
                new FpmResponse<>(code, String.format(errorMessage, args), null) :
                new FpmResponse<>(code, errorMessage, null);
    }

    public static <T> FpmResponse<T> error(FpmErrorCodeEnum responseCodeEnum) {
        return new FpmResponse<>(responseCodeEnum.getCode(), responseCodeEnum.getMessage(), null);
    }

    public static <T> FpmResponse<T> build(FpmErrorCodeEnum responseCodeEnum, T data) {
        return new FpmResponse<>(responseCodeEnum.getCode(), responseCodeEnum.getMessage(), data);
    }

    public boolean isSuccess() {
        // equals is called on the enum's code, so a null code field gives false rather than
        // throwing.
        return FpmErrorCodeEnum.SUCCESS.getCode().equals(code);
    }

    public void setResponseCode(FpmErrorCodeEnum responseCodeEnum) {
        this.setCode(responseCodeEnum.getCode());
        this.setMessage(responseCodeEnum.getMessage());
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
