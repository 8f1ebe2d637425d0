/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.ie.gather.service.parse;

public interface ICondiExpressParse<T> {
}
