/*
 * Parameter of ReportSumToPProvider: the report, its parent report and the tree nodes.
 */
package kd.tmc.fpm.business.domain.service.provider;

public class ReportSumTPDataParam {
}
