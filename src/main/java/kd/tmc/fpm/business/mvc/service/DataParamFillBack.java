/*
 * Fills the SQL parameters of one row: given the row and the parameter list, it appends the row's
 * values in the order of the statement's placeholders.
 */
package kd.tmc.fpm.business.mvc.service;

@FunctionalInterface
public interface DataParamFillBack<T, R> {

    void accept(T row, R params);
}
