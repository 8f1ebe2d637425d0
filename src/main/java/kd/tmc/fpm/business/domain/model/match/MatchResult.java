/*
 * Records the result of matching one bill against report data. It holds the primary report data
 * and its dimension info, three candidate lists (matched, same-dimension and optional) and a
 * bitmap of matched detail dimensions. matchedReportDataIds keeps matched entries unique by id and
 * keeps already-matched ids out of the other two lists, but only for entries added after the
 * match. Success means that no MatchException has been set.
 */
package kd.tmc.fpm.business.domain.model.match;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * @description: 单据匹配结果
 **/
public class MatchResult {
    private BillBizInfo billBizInfo;

    private BillMatchRule matchRule;

    private ReportData reportData;

    private DimensionInfoBean dimensionInfoBean;

    private List<ReportData> matchedReportDataList;

    private List<ReportData> sameDimReportDataList;

    private List<ReportData> optionalReportDataList;

    /**
     * Defaults to true through the two shorter constructors.
     */
    private boolean accurateMatched;

    private BitMap<Long, Long> matchedDetailDim;

    private MatchException matchException;

    private Long reportPeriod;

    private String uniqueKey;

    private Long reportTypeId;

    /**
     * Id set behind deduplication; it is filled only by addMatchedReportData, not by
     * setMatchedReportDataList.
     */
    private Set<Long> matchedReportDataIds;

    /**
     * Leaves report data and dimension info null and marks the result as an accurate match.
     */
    public MatchResult() {
        this(null, null);
    }

    public MatchResult(ReportData reportData, DimensionInfoBean dimensionInfoBean) {
        this(reportData, dimensionInfoBean,true);
    }

    /**
     * Creates every collection empty here, so their getters return null only after a setter stores
     * null.
     */
    public MatchResult(ReportData reportData, DimensionInfoBean dimensionInfoBean, boolean accurateMatched) {
        this.reportData = reportData;
        this.dimensionInfoBean = dimensionInfoBean;
        this.accurateMatched = accurateMatched;
        this.matchedReportDataList = new ArrayList<>(16);
        this.sameDimReportDataList = new ArrayList<>(16);
        this.matchedDetailDim = new BitMap<>(32);
        this.optionalReportDataList = new ArrayList<>(64);
        this.matchedReportDataIds = new HashSet<>(16);

    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public BillMatchRule getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(BillMatchRule matchRule) {
        this.matchRule = matchRule;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    public void setDimensionInfoBean(DimensionInfoBean dimensionInfoBean) {
        this.dimensionInfoBean = dimensionInfoBean;
    }

    public List<ReportData> getMatchedReportDataList() {
        return matchedReportDataList;
    }

    public void setMatchedReportDataList(List<ReportData> matchedReportDataList) {
        this.matchedReportDataList = matchedReportDataList;
    }

    public List<ReportData> getSameDimReportDataList() {
        return sameDimReportDataList;
    }

    public void setSameDimReportDataList(List<ReportData> sameDimReportDataList) {
        this.sameDimReportDataList = sameDimReportDataList;
    }

    public boolean isAccurateMatched() {
        return accurateMatched;
    }

    public void setAccurateMatched(boolean accurateMatched) {
        this.accurateMatched = accurateMatched;
    }

    public BitMap<Long, Long> getMatchedDetailDim() {
        return matchedDetailDim;
    }

    public void setMatchedDetailDim(BitMap<Long, Long> matchedDetailDim) {
        this.matchedDetailDim = matchedDetailDim;
    }

    public MatchException getMatchException() {
        return matchException;
    }

    public void setMatchException(MatchException matchException) {
        this.matchException = matchException;
    }

    /**
     * True as long as no exception has been set, whatever the candidate lists hold.
     */
    public boolean isSuccess() {
        return Objects.isNull(matchException);
    }

    /**
     * Returns an empty string rather than null when the match succeeded.
     */
    public String getErrorMsg() {
        if (Objects.isNull(this.matchException)) {
            return "";
        }
        return this.matchException.getErrorMsg();
    }

    /**
     * The id is added to the set first, and the list is only appended when that add succeeds, so a
     * second report data with the same id is skipped.
     */
    public void addMatchedReportData(ReportData reportData) {
        if (this.matchedReportDataIds.add(reportData.getId())) {
            this.matchedReportDataList.add(reportData);
        }
    }

    /**
     * Filters only against ids matched so far: an entry matched later stays in this list, and
     * duplicates within this list are not removed.
     */
    public void addSameDimReportDataList(List<ReportData> reportDataList) {
        reportDataList.forEach(rd -> {
            if (!this.matchedReportDataIds.contains(rd.getId())) {
                this.sameDimReportDataList.add(rd);
            }
        });
    }

    public Long getReportPeriod() {
        return reportPeriod;
    }

    public void setReportPeriod(Long reportPeriod) {
        this.reportPeriod = reportPeriod;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public List<ReportData> getOptionalReportDataList() {
        return optionalReportDataList;
    }

    public void setOptionalReportDataList(List<ReportData> optionalReportDataList) {
        this.optionalReportDataList = optionalReportDataList;
    }

    /**
     * Same rule as the same-dimension list: only ids already matched are excluded, and order of
     * calls decides the outcome.
     */
    public void addOptionalReportData(ReportData reportData) {
        if (!this.matchedReportDataIds.contains(reportData.getId())) {
            this.optionalReportDataList.add(reportData);
        }
    }

    /**
     * Read-only view of the live set, so it shows later matches, and callers cannot add to it.
     */
    public Set<Long> getMatchedReportDataIds() {
        return Collections.unmodifiableSet(matchedReportDataIds);
    }

    /**
     * True only when the bitmap exists and holds at least one entry.
     */
    public boolean isMatchedDetail() {
        return Objects.nonNull(matchedDetailDim) && !matchedDetailDim.isEmpty();
    }

    @Override
    public String toString() {
        // billBizInfo and matchRule must be non-null here, unlike reportData and matchException,
        // which print as empty text when absent.
        return "MatchResult{" +
                "billBizInfo=" + billBizInfo.getBillNo() +
                ", matchRule=" + matchRule.getNumber() +
                ", reportData=" + (Objects.nonNull(reportData) ? reportData.getId() : "") +
                ", dimensionInfoBean=" + dimensionInfoBean +
                ", matchedDetailDim=" + isMatchedDetail() +
                ", matchException=" + (Objects.nonNull(matchException) ? matchException.getErrorMsg() : "") +
                ", reportPeriod=" + reportPeriod +
                ", uniqueKey='" + uniqueKey + '\'' +
                ", reportTypeId=" + reportTypeId +
                '}';
    }
}
