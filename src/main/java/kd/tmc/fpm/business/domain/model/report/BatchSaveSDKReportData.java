/*
 * A report row handed in through the batch-save SDK; summing folds it into the summary report as a
 * difference of amounts.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.TemplateMetricType;

/**
 * SDK批量保存的报表数据
 */
public class BatchSaveSDKReportData extends ReportData {

    private static final long serialVersionUID = 1L;

    //各度量的差额
    private Map<TemplateMetricType, BigDecimal> diffAmtMap = new HashMap<>(8);

    /**
     * The difference this row brings for the metric, zero when it brings none.
     */
    public BigDecimal getDiffAmt(TemplateMetricType metricType) {
        return diffAmtMap.getOrDefault(metricType, BigDecimal.ZERO);
    }

    public void setDiffAmtMap(Map<TemplateMetricType, BigDecimal> diffAmtMap) {
        this.diffAmtMap = diffAmtMap;
    }
}
