/*
 * Thrown when a batch SQL update changed fewer rows than expected. It keeps the SQL, the parameter
 * rows and the update count so that the caller can log them.
 */
package kd.tmc.fpm.business.dataproc.exception;

public class UpdateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String sql;

    private final Object[] params;

    private final int updateCount;

    public UpdateException(String message, String sql, Object[] params, int updateCount) {
        super(message);
        this.sql = sql;
        this.params = params;
        this.updateCount = updateCount;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }

    public int getUpdateCount() {
        return updateCount;
    }
}
