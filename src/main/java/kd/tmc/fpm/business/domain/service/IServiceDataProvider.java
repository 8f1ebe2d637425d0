/*
 * Supplies data of type R for a parameter of type P.
 */
package kd.tmc.fpm.business.domain.service;

public interface IServiceDataProvider<P, R> {

    R getData(P dataParam);
}
