/*
 * Converts a DynamicObject row into a model object of type T.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import kd.bos.dataentity.entity.DynamicObject;

public interface Converter<T> {

    T convert(DynamicObject source);
}
