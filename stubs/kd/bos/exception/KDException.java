/* Stand-in for the host platform's base runtime exception: the message of an error code, filled with
 * the arguments when there are any. */
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode, Object... args) {
        super(args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
    }
}
