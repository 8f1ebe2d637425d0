/*
 * Base of the dimension member mapping managers.
 */
package kd.tmc.fpm.business.mvc.service.dimmapping.impl;

public abstract class AbstractDimensionMemberMappingManager<T> {
}
