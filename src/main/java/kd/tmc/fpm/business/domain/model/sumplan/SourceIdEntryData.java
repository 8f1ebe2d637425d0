/*
 * The link from a summary report row to one source row summed into it. Equal when report, row and
 * source are.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.Objects;

/**
 * 来源数据分录
 */
public class SourceIdEntryData implements Serializable {

    private Long reportId;

    private Long reportDataId;

    private Long sourceId;

    /**
     * One link per summary report id, summary row id and source id. None of the ids is checked for
     * null.
     */
    public SourceIdEntryData(Long reportId, Long reportDataId, Long sourceId) {
        this.reportId = reportId;
        this.reportDataId = reportDataId;
        this.sourceId = sourceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SourceIdEntryData)) {
            return false;
        }
        SourceIdEntryData that = (SourceIdEntryData) o;
        // All three ids must match. So linking the same source to the same row of the same report
        // twice gives two equal links, and a Set keeps only one of them.
        return Objects.equals(reportId, that.reportId) && Objects.equals(reportDataId, that.reportDataId) && Objects.equals(sourceId, that.sourceId);
    }

    @Override
    public int hashCode() {
        // Built from the same three ids as equals, so links can be deduplicated in a hash set,
        // such as the LinkedHashSet in SumPlanUpdateInfo.
        return Objects.hash(reportId, reportDataId, sourceId);
    }

    public Long getReportId() {
        return reportId;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public Long getSourceId() {
        return sourceId;
    }
}
