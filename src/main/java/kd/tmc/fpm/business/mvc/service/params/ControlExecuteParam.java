/*
 * One control request of a control run: a business bill (or bill entry) matched by a rule to a
 * report data row, with the amounts to execute and every candidate row found while matching. The
 * detail-dimension bitmap holds, per detail dimension id, the ids of the rows that matched the
 * bill on that dimension.
 */
package kd.tmc.fpm.business.mvc.service.params;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * Implements Serializable, so every object held in its fields must also be serializable, including
 * ReportData, BitMap and DimensionInfoBean, or serializing an instance fails at runtime.
 */
public class ControlExecuteParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 唯一标识
     */
    private String uniqueId;

    /**
     * 合并到的目标参数唯一标识，空则自身为合并目标
     */
    private String mergeKey;

    private Long systemId;

    private Long reportOrgId;

    private Long reportTypeId;

    private Long subjectId;

    private BillMatchRule matchRule;

    private BillBizInfo billBizInfo;

    /**
     * getSign joins its dimension values into one string, leaving out dimensions added with
     * addSkipDimId, so two requests can be compared on how they were matched.
     */
    private BillDimensionMatchInfo billDimensionMatchInfo;

    /**
     * 执行金额
     */
    private BigDecimal actAmount;

    /**
     * 业务单据币别
     */
    private Long bizCurrencyId;

    /**
     * 是否精确匹配
     */
    private boolean accurateMatch = true;

    /**
     * 失败原因
     */
    private String failedCause;

    /**
     * 匹配到的主维度信息
     */
    private DimensionInfoBean dimensionInfoBean;

    /**
     * 当前匹配的报表数据
     */
    private ReportData reportData;

    /**
     * 匹配到的报表数据
     */
    private List<ReportData> matchedReportDataList = new ArrayList<>();

    /**
     * 同维度的其他报表数据
     */
    private List<ReportData> matchedSameReportDataList = new ArrayList<>();

    /**
     * 可能需要的备选报表数据
     */
    private List<ReportData> optionalMaybeNeedReportDataList = new ArrayList<>();

    /**
     * 关联报表数据
     */
    private List<ReportData> relateReportDataList = new ArrayList<>();

    /**
     * 明细维度id -> 报表数据id
     */
    private BitMap<Long, Long> detailDimBitMap = new BitMap<>();

    /**
     * 当前报表数据匹配到的明细维度id
     */
    private List<Long> detailMatchedDimIdS = new ArrayList<>();

    /**
     * @return 是否匹配到了明细维度
     */
    public boolean matchedDetail() {
        // The null check matters because setDetailMatchedDimIdS accepts any list, including null.
        // An empty list also counts as no detail dimension matched.
        return detailMatchedDimIdS != null && !detailMatchedDimIdS.isEmpty();
    }

    /**
     * Re-reads the detail dimensions matched by the current report data from the bitmap; call it
     * after setReportData.
     */
    public void reBuildDetailDimensionInfo() {
        // Asks the bitmap for the keys tied to the current report data's id; per the field
        // comment, those keys are detail dimension ids. The keys are copied into a new ArrayList,
        // so editing the result leaves the bitmap's collection alone. If reportData is null,
        // reportData.getId() throws a NullPointerException.
        detailMatchedDimIdS = new ArrayList<>(detailDimBitMap.getKeys(reportData.getId()));
    }

    /**
     * @return 全部候选明细数据：当前报表数据及同维度的其他报表数据（新列表）
     */
    public List<ReportData> getAllDetailReportDataList() {
        // Capacity is the size of the same-dimension list plus one for the current row. The
        // current report data always comes first, and it is added even when it is null.
        List<ReportData> all = new ArrayList<>(matchedSameReportDataList.size() + 1);
        all.add(reportData);
        all.addAll(matchedSameReportDataList);
        return all;
    }

    @Override
    public String toString() {
        // Prints only the bill number and the report data id rather than the whole objects. Each
        // is null-guarded, so logging a request that has no bill or no match does not throw.
        return "ControlExecuteParam{uniqueId='" + uniqueId + "', systemId=" + systemId + ", billBizInfo="
                + (billBizInfo == null ? null : billBizInfo.getBillNo()) + ", reportData="
                + (reportData == null ? null : reportData.getId()) + ", actAmount=" + actAmount + "}";
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getMergeKey() {
        return mergeKey;
    }

    public void setMergeKey(String mergeKey) {
        this.mergeKey = mergeKey;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public BillMatchRule getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(BillMatchRule matchRule) {
        this.matchRule = matchRule;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public BillDimensionMatchInfo getBillDimensionMatchInfo() {
        return billDimensionMatchInfo;
    }

    public void setBillDimensionMatchInfo(BillDimensionMatchInfo billDimensionMatchInfo) {
        this.billDimensionMatchInfo = billDimensionMatchInfo;
    }

    public BigDecimal getActAmount() {
        return actAmount;
    }

    public void setActAmount(BigDecimal actAmount) {
        this.actAmount = actAmount;
    }

    public Long getBizCurrencyId() {
        return bizCurrencyId;
    }

    public void setBizCurrencyId(Long bizCurrencyId) {
        this.bizCurrencyId = bizCurrencyId;
    }

    public boolean isAccurateMatch() {
        return accurateMatch;
    }

    /**
     * The field initializer makes this true, so a request counts as an accurate match until a
     * caller sets it to false.
     */
    public void setAccurateMatch(boolean accurateMatch) {
        this.accurateMatch = accurateMatch;
    }

    public String getFailedCause() {
        return failedCause;
    }

    public void setFailedCause(String failedCause) {
        this.failedCause = failedCause;
    }

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    public void setDimensionInfoBean(DimensionInfoBean dimensionInfoBean) {
        this.dimensionInfoBean = dimensionInfoBean;
    }

    public ReportData getReportData() {
        return reportData;
    }

    /**
     * Setting a new current row does not refresh detailMatchedDimIdS, so matchedDetail keeps
     * reporting the previous row's dimensions until reBuildDetailDimensionInfo runs.
     */
    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    /**
     * Returns the live list rather than a copy, so anything a caller adds to it goes straight into
     * this request.
     */
    public List<ReportData> getMatchedReportDataList() {
        return matchedReportDataList;
    }

    public void setMatchedReportDataList(List<ReportData> matchedReportDataList) {
        this.matchedReportDataList = matchedReportDataList;
    }

    public List<ReportData> getMatchedSameReportDataList() {
        return matchedSameReportDataList;
    }

    public void setMatchedSameReportDataList(List<ReportData> matchedSameReportDataList) {
        this.matchedSameReportDataList = matchedSameReportDataList;
    }

    public List<ReportData> getOptionalMaybeNeedReportDataList() {
        return optionalMaybeNeedReportDataList;
    }

    public void setOptionalMaybeNeedReportDataList(List<ReportData> optionalMaybeNeedReportDataList) {
        this.optionalMaybeNeedReportDataList = optionalMaybeNeedReportDataList;
    }

    public List<ReportData> getRelateReportDataList() {
        return relateReportDataList;
    }

    public void setRelateReportDataList(List<ReportData> relateReportDataList) {
        this.relateReportDataList = relateReportDataList;
    }

    public BitMap<Long, Long> getDetailDimBitMap() {
        return detailDimBitMap;
    }

    /**
     * The bitmap is kept by reference. Passing null here makes a later reBuildDetailDimensionInfo
     * throw.
     */
    public void setDetailDimBitMap(BitMap<Long, Long> detailDimBitMap) {
        this.detailDimBitMap = detailDimBitMap;
    }

    public List<Long> getDetailMatchedDimIdS() {
        return detailMatchedDimIdS;
    }

    /**
     * Whatever is set here is replaced the next time reBuildDetailDimensionInfo runs.
     */
    public void setDetailMatchedDimIdS(List<Long> detailMatchedDimIdS) {
        this.detailMatchedDimIdS = detailMatchedDimIdS;
    }
}
