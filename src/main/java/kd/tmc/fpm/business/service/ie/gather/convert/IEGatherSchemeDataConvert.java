/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.ie.gather.convert;

public class IEGatherSchemeDataConvert {
}
