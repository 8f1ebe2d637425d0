/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.ie.gather.helper;

public class GatherLoggerHelper {
}
