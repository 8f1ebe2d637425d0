/*
 * Lets a caller fill a query object that the query service creates.
 */
package kd.tmc.fpm.business.dataproc.query;

@FunctionalInterface
public interface QueryServiceParamConsumer<T> {

    void accept(T queryParam);
}
