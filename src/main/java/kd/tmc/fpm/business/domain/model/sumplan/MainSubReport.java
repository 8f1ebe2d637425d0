/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;
import kd.tmc.fpm.business.domain.model.report.Report;

public class MainSubReport implements Serializable {
    /*GEN*/
    private /*?*/List<Report> childReports;
    private /*?*/Object mainReport;

    public /*?*/List<Report> getChildReports() {
        return childReports;
    }

    public /*?*/Object getMainReport() {
        return mainReport;
    }
//OTHER method addChildReport(Report)  ||  mainSubReport.addChildReport(next); || mainSubReport.addChildReport(subReport);
}
