/*
 * Gives the report calculate services: the scope service recalculates the formula cells of a
 * report that depend on a given scope of its data.
 */
package kd.tmc.fpm.business.mvc.service.calculate;

import kd.tmc.fpm.business.mvc.service.calculate.impl.ReportScopeCalculateServiceImpl;

public class ReportCalculateServiceFactory {

    public static ReportCalculateService getScopeService() {
        return new ReportScopeCalculateServiceImpl();
    }
}
