/*
 * Base data provider for dimension member mappings.
 */
package kd.tmc.fpm.business.provider;

public class DimMappingBaseDataProvider {
}
