/*
 * Converts a source object of type S into a target object of type T.
 */
package kd.tmc.fpm.business.mvc.converter.control;

public interface IConverter<T, S> {

    T convert(S source);
}
