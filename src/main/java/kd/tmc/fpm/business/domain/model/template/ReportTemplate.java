/*
 * A report template: its page, row and column dimensions with their member scopes, account
 * settings, metrics and report types, and its use and status. It also works out where the data
 * rows start and the member combinations of the page dimensions.
 */
package kd.tmc.fpm.business.domain.model.template;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 报表模板
 */
public class ReportTemplate implements Serializable {

    /**
     * Fixed serialization version for Java serialization of the template and everything it holds.
     */
    private static final long serialVersionUID = 1L;

    /**
     * AnalysisReportDataBuildFactory sets this to 0 for the analysis template it builds in memory.
     */
    private Long id;

    private String number;

    private String name;

    /**
     * Id of the fund plan system the template belongs to; AnalysisReportDataBuildFactory copies it
     * from the system it is given.
     */
    private Long systemId;

    //复制来源模板id (主表模板id)
    private Long copyId;

    /**
     * AnalysisReportDataBuildFactory always builds its analysis template as FIXED.
     */
    private TemplateType templateType;

    /**
     * AnalysisReportDataBuildFactory builds its template with use ANALYSIS.
     */
    private TemplateUseType templateUse;

    private AmountUnit amountUnit;

    /**
     * The template built by AnalysisReportDataBuildFactory is marked as a main table.
     */
    private boolean mainTable;

    private boolean enable;

    private boolean release;

    private Date effectiveDate;

    /**
     * The three dimension lists start empty rather than null. getAllTemplateDim and
     * buildPageDimAndValGroup stream them without null checks, so the setters must not be given
     * null.
     */
    private List<TemplateDim> pageDimList = new ArrayList<>(4);

    private List<TemplateDim> rowDimList = new ArrayList<>(4);

    /**
     * Only entries flagged visible count towards getDataStartRow.
     */
    private List<TemplateDim> colDimList = new ArrayList<>(4);

    //度量维度
    private TemplateDim metricTplDim;

    /**
     * Unlike the dimension lists, metrics has no default and stays null until setMetrics is
     * called, so readers must handle null.
     */
    private List<TemplateMetric> metrics;

    /**
     * Starts empty; setAccountSettings replaces the list.
     */
    private List<TemplateAccountSetting> accountSettings = new ArrayList<>(0);

    /**
     * No default: null until setReportTypeList is called.
     */
    private List<TemplateReportType> reportTypeList;

    //统计分析模板
    private List<ReportTemplate> statAnalysisTemplateList = new ArrayList<>(0);

    /**
     * Set only through setSmartGetValSetType; null until then.
     */
    private TemplateSmartGetValSetType smartGetValSetType;

    //编制人
    private List<Long> userIdList;

    //合计行数
    private int totalRow;

    //最大行数
    private Integer maxLineCount;

    /**
     * Page, row and column dimensions, in that order, in a new list (derived, so not written to JSON).
     */
    @JSONField(serialize = false)
    public List<TemplateDim> getAllTemplateDim() {
        // A new list is built on each call, so adding to or removing from it leaves the template's
        // lists unchanged. The TemplateDim objects in it are still the template's own.
        List<TemplateDim> all = new ArrayList<>();
        all.addAll(pageDimList);
        all.addAll(rowDimList);
        all.addAll(colDimList);
        return all;
    }

    /**
     * Number of header rows above the data: one per visible column dimension, plus one for the
     * detail periods when the report has them. The data itself begins after the template's total
     * rows that follow.
     */
    public int getDataStartRow(boolean hasDetailPeriod) {
        // count() gives a long, which is cast to int. Example: three column dimensions with two of
        // them visible give 2, or 3 when hasDetailPeriod is true.
        int headerRows = (int) colDimList.stream().filter(TemplateDim::isVisible).count();
        return hasDetailPeriod ? headerRows + 1 : headerRows;
    }

    /**
     * Left: the page dimension ids. Right: every combination of their member scopes, each lined up
     * with the ids; e.g. scopes [o1,o2] and [c1] give [o1,c1] and [o2,c1].
     */
    public Pair<List<Long>, List<List<Long>>> buildPageDimAndValGroup() {
        // Ids and scopes come from the same list in the same order, so position i of each
        // combination belongs to id i.
        List<Long> pageDimIdList = pageDimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        List<List<Long>> scopeList = pageDimList.stream().map(TemplateDim::getMemberScope).collect(Collectors.toList());
        // With no page dimensions, Guava's cartesianProduct gives one empty combination. Any page
        // dimension with an empty scope gives no combinations at all. A null scope throws. The
        // result is immutable.
        return Pair.of(pageDimIdList, Lists.cartesianProduct(scopeList));
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Long getSystemId() {
        return systemId;
    }

    public Long getCopyId() {
        return copyId;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public TemplateUseType getTemplateUse() {
        return templateUse;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isRelease() {
        return release;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    /**
     * Returns the live list, so changes the caller makes show up in getAllTemplateDim and
     * buildPageDimAndValGroup.
     */
    public List<TemplateDim> getPageDimList() {
        return pageDimList;
    }

    public List<TemplateDim> getRowDimList() {
        return rowDimList;
    }

    /**
     * Live list; its visible entries decide getDataStartRow.
     */
    public List<TemplateDim> getColDimList() {
        return colDimList;
    }

    public TemplateDim getMetricTplDim() {
        return metricTplDim;
    }

    public void setMetricTplDim(TemplateDim metricTplDim) {
        this.metricTplDim = metricTplDim;
    }

    public List<TemplateMetric> getMetrics() {
        return metrics;
    }

    public List<TemplateAccountSetting> getAccountSettings() {
        return accountSettings;
    }

    public List<TemplateReportType> getReportTypeList() {
        return reportTypeList;
    }

    /**
     * There is no setter for this list, so it is filled through the live list this returns.
     */
    public List<ReportTemplate> getStatAnalysisTemplateList() {
        return statAnalysisTemplateList;
    }

    public TemplateSmartGetValSetType getSmartGetValSetType() {
        return smartGetValSetType;
    }

    public List<Long> getUserIdList() {
        return userIdList;
    }

    /**
     * A primitive, so it reads 0 until it is set.
     */
    public int getTotalRow() {
        return totalRow;
    }

    /**
     * A boxed value, so unlike totalRow it can be null when no maximum has been set.
     */
    public Integer getMaxLineCount() {
        return maxLineCount;
    }

    public void setMaxLineCount(Integer maxLineCount) {
        this.maxLineCount = maxLineCount;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public void setTemplateUse(TemplateUseType templateUse) {
        this.templateUse = templateUse;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public void setCopyId(Long copyId) {
        this.copyId = copyId;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setRelease(boolean release) {
        this.release = release;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public void setUserIdList(List<Long> userIdList) {
        this.userIdList = userIdList;
    }

    /**
     * Keep this non-null; an empty list is the way to say there are no page dimensions.
     */
    public void setPageDimList(List<TemplateDim> pageDimList) {
        this.pageDimList = pageDimList;
    }

    public void setRowDimList(List<TemplateDim> rowDimList) {
        this.rowDimList = rowDimList;
    }

    public void setColDimList(List<TemplateDim> colDimList) {
        this.colDimList = colDimList;
    }

    public void setAccountSettings(List<TemplateAccountSetting> accountSettings) {
        this.accountSettings = accountSettings;
    }

    public void setReportTypeList(List<TemplateReportType> reportTypeList) {
        this.reportTypeList = reportTypeList;
    }

    public void setTotalRow(int totalRow) {
        this.totalRow = totalRow;
    }

    public void setSmartGetValSetType(TemplateSmartGetValSetType smartGetValSetType) {
        this.smartGetValSetType = smartGetValSetType;
    }

    public void setMetrics(List<TemplateMetric> metrics) {
        this.metrics = metrics;
    }
}
