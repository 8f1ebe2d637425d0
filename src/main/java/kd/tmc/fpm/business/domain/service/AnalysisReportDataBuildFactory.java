/*
 * Picks the analysis report data build service for a plan system and analysis header.
 */
package kd.tmc.fpm.business.domain.service;

public class AnalysisReportDataBuildFactory {
}
