/*
 * Thrown while handling an API request whose content is wrong (e.g. an unknown member code). It
 * carries the error code and the message text filled with the given arguments.
 */
package kd.tmc.fpm.business.dataproc.exception;

import kd.tmc.fpm.business.domain.enums.FpmErrorCodeEnum;

public class FpmRequestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    private final String errorMeg;

    public FpmRequestException(FpmErrorCodeEnum errorCodeEnum, Object... args) {
        this(errorCodeEnum.getCode(), args != null && args.length > 0
                ? String.format(errorCodeEnum.getMessage(), args) : errorCodeEnum.getMessage());
    }

    public FpmRequestException(String errorCode, String errorMeg) {
        super(errorMeg);
        this.errorCode = errorCode;
        this.errorMeg = errorMeg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMeg() {
        return errorMeg;
    }
}
