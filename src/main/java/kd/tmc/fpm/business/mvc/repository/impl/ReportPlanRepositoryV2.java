/*
 * Repository held by the report data manager V2. It keeps no state, so it serializes with the
 * manager and is rebuilt as this type when the manager is read back from the page cache.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.io.Serializable;

import kd.tmc.fpm.business.mvc.repository.IReportPlanRepositoryV2;

public class ReportPlanRepositoryV2 implements IReportPlanRepositoryV2, Serializable {

    private static final long serialVersionUID = 1L;
}
