/*
 * Logs the query condition of a relation analysis report.
 */
package kd.tmc.fpm.business.domain.service.impl;

public class RelationQueryConditionLogProcessorImpl implements kd.tmc.fpm.business.domain.service.QueryConditionProcessor<kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject> {
}
