/* Stand-in for the host platform's ResultSetHandler: reads a JDBC result set into a value. */
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet resultSet) throws Exception;
}
