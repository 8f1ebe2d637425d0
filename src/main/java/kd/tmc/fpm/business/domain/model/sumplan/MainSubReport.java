/*
 * A main report and the sub reports (child-template reports of the same org) that belong to it.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.Report;

/**
 * 主子表
 */
public class MainSubReport implements Serializable {

    private Report mainReport;

    private List<Report> childReports = new ArrayList<>(4);

    public MainSubReport(Report mainReport) {
        this.mainReport = mainReport;
    }

    public void addChildReport(Report childReport) {
        childReports.add(childReport);
    }

    public Report getMainReport() {
        return mainReport;
    }

    public List<Report> getChildReports() {
        return childReports;
    }
}
