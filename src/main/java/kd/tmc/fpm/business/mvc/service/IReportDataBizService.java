/*
 * Business operations on report data.
 */
package kd.tmc.fpm.business.mvc.service;

public interface IReportDataBizService {
}
