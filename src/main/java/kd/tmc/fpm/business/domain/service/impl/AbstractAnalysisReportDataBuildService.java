/*
 * Base of the analysis report data build services.
 */
package kd.tmc.fpm.business.domain.service.impl;

public abstract class AbstractAnalysisReportDataBuildService {
}
