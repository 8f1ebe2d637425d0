/*
 * Adjusts the query object of an analysis report before its data is queried. Processors compare
 * as equal, so a sort keeps the order they were added in.
 */
package kd.tmc.fpm.business.domain.service;

public interface QueryConditionProcessor<T> extends Comparable<QueryConditionProcessor<?>> {

    void beforeSearch(T queryObject);

    @Override
    default int compareTo(QueryConditionProcessor<?> other) {
        return 0;
    }
}
