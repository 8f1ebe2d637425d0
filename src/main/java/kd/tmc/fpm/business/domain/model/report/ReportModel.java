/*
 * The calculation models of a report's pages, filled by the report data actions.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 报表模型
 */
public class ReportModel implements Serializable {

    private List<ReportCalcModel> reportCalcModelList = new ArrayList<>(4);

    public List<ReportCalcModel> getReportCalcModelList() {
        return reportCalcModelList;
    }

    public void setReportCalcModelList(List<ReportCalcModel> reportCalcModelList) {
        this.reportCalcModelList = reportCalcModelList;
    }
}
