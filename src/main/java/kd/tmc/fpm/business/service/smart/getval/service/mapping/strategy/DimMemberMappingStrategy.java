/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.smart.getval.service.mapping.strategy;

public class DimMemberMappingStrategy {
}
