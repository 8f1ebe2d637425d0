/*
 * Parameter of ReportSumToPProvider: the report (or its parent report, which takes precedence),
 * the tree nodes whose data is needed and the system's dimensions by id.
 */
package kd.tmc.fpm.business.domain.service.provider;

import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;

public class ReportSumTPDataParam {

    private Long reportId;

    private Report parentReport;

    private List<TreeNode> effectDataList;

    private Map<Long, Dimension> dimMap;

    public Long getReportId() {
        return reportId;
    }

    public Report getParentReport() {
        return parentReport;
    }

    public List<TreeNode> getEffectDataList() {
        return effectDataList;
    }

    public Map<Long, Dimension> getDimMap() {
        return dimMap;
    }
}
