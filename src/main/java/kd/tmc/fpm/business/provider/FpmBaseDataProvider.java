/*
 * Base of the base data providers.
 */
package kd.tmc.fpm.business.provider;

public abstract class FpmBaseDataProvider {
}
