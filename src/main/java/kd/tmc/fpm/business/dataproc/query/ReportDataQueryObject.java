/*
 * Carries the filter criteria for a report data query as a mutable, serializable bean. It holds
 * ids, dimensions with their value lists, versions, templates, organisations, periods, statuses,
 * bill states, currencies and subjects, plus flags that steer how the query is run. Callers fill
 * it through setters, some of which return this so calls can be chained, and query code then reads
 * it back through the getters. copy builds a new query with fresh copies of most list fields and
 * can apply a consumer to it, so a caller can derive a variant without rebuilding every criterion
 * by hand. toString, and searchCondition through it, render the fields as one string.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;

/**
 * No rule ties the fields to one another; every reference field stays null until a setter runs,
 * and primitive flags start at false unless an initializer below says otherwise.
 */
public class ReportDataQueryObject implements Serializable {

    private List<Long> reportIdS;
    private Long id;
    private List<Long> idList;
    private List<Dimension> dimIdList;
    private List<List<Object>> dimValList;
    private List<Integer> versionList;
    private Long templateId;
    private Long orgTemplateId;
    private Long reportOrgId;
    private Long reportPeriodId;
    private List<Long> reportPeriodIds;
    private List<Long> reportOrgIds;
    private Boolean effectFlag;
    private Boolean mainTable;
    private TemplateType templateType;
    private ReportPlanType reportPlanType;
    private List<ReportStatus> reportStatuss;
    private List<BillState> billStateList;
    private List<Long> reportTypeIds;
    private Long reportTypeId;
    private List<Long> currencyIds;
    private List<Long> subjectIds;
    private Boolean queryDetail;
    private String resource;
    private boolean needDimIfValueIsNotEmpty;
    /**
     * Unlike its neighbours this field has no access modifier, so code in the same package can
     * read or write it without going through getReportStatus or setReportStatus.
     */
    ReportStatus reportStatus;
    private boolean isSplit;
    private List<Long> metricMemberScope;

    /**
     * Defaults to -1 rather than 0, and copy carries whatever value is held; nothing in this class
     * interprets the number, so its meaning lies with the code that reads getIdTopSize.
     */
    private int idTopSize = -1;
    private boolean needSearch;
    /**
     * 判断是否需要保留sourceIdEntry上的单据id,
     * 在查询接口查询时，需要展示源头单据id和编号，因此需要设置为true;
     * 在计算规则或者其他地方查询时，都将其置为false;
     */
    private boolean needSourceIdEntry = true;

    public ReportDataQueryObject() {
        // needSearch starts as true for every new instance, so a caller must call
        // setNeedSearch(false) explicitly to turn it off; copy then passes the current value on.
        this.needSearch = true;
    }

    public boolean isNeedSearch() {
        return needSearch;
    }

    public void setNeedSearch(boolean needSearch) {
        this.needSearch = needSearch;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public List<BillState> getBillStateList() {
        return billStateList;
    }

    public void setBillStateList(List<BillState> billStateList) {
        this.billStateList = billStateList;
    }

    public List<Long> getMetricMemberScope() {
        return metricMemberScope;
    }

    public void setMetricMemberScope(List<Long> metricMemberScope) {
        this.metricMemberScope = metricMemberScope;
    }

    public boolean isSplit() {
        return isSplit;
    }

    public void setSplit(boolean split) {
        isSplit = split;
    }

    public List<Long> getReportIdS() {
        return reportIdS;
    }

    public void setReportIdS(List<Long> reportIdS) {
        this.reportIdS = reportIdS;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }


    public List<Dimension> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<Dimension> dimIdList) {
        this.dimIdList = dimIdList;
    }

    public List<List<Object>> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<List<Object>> dimValList) {
        this.dimValList = dimValList;
    }

    public List<Integer> getVersionList() {
        return versionList;
    }

    public void setVersionList(List<Integer> versionList) {
        this.versionList = versionList;
    }

    public Boolean getEffectFlag() {
        return effectFlag;
    }

    public void setEffectFlag(Boolean effectFlag) {
        this.effectFlag = effectFlag;
    }

    public Boolean getMainTable() {
        return mainTable;
    }

    public void setMainTable(Boolean mainTable) {
        this.mainTable = mainTable;
    }

    public List<Long> getReportPeriodIds() {
        return reportPeriodIds;
    }

    /**
     * Returns this so calls can be chained, as in setReportPeriodIds(ids).setReportOrgIds(orgs);
     * the void setters such as setReportPeriodId cannot be chained this way.
     */
    public ReportDataQueryObject setReportPeriodIds(List<Long> reportPeriodIds) {
        this.reportPeriodIds = reportPeriodIds;
        return this;
    }

    public List<Long> getReportOrgIds() {
        return reportOrgIds;
    }

    public ReportDataQueryObject setReportOrgIds(List<Long> reportOrgIds) {
        this.reportOrgIds = reportOrgIds;
        return this;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public ReportDataQueryObject setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
        return this;
    }

    public List<Long> getIdList() {
        return idList;
    }

    public ReportDataQueryObject setIdList(List<Long> idList) {
        this.idList = idList;
        return this;
    }

    public Long getOrgTemplateId() {
        return orgTemplateId;
    }

    public ReportDataQueryObject setOrgTemplateId(Long orgTemplateId) {
        this.orgTemplateId = orgTemplateId;
        return this;
    }

    public ReportPlanType getReportPlanType() {
        return reportPlanType;
    }

    public ReportDataQueryObject setReportPlanType(ReportPlanType reportPlanType) {
        this.reportPlanType = reportPlanType;
        return this;
    }

    public List<ReportStatus> getReportStatuss() {
        return reportStatuss;
    }

    public ReportDataQueryObject setReportStatuss(List<ReportStatus> reportStatuss) {
        this.reportStatuss = reportStatuss;
        return this;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public ReportDataQueryObject setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
        return this;
    }

    public List<Long> getReportTypeIds() {
        return reportTypeIds;
    }

    public void setReportTypeIds(List<Long> reportTypeIds) {
        this.reportTypeIds = reportTypeIds;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(List<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public List<Long> getSubjectIds() {
        return subjectIds;
    }

    public void setSubjectIds(List<Long> subjectIds) {
        this.subjectIds = subjectIds;
    }

    public Boolean isQueryDetail() {
        return queryDetail;
    }

    public void setQueryDetail(Boolean queryDetail) {
        this.queryDetail = queryDetail;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public boolean isNeedDimIfValueIsNotEmpty() {
        return needDimIfValueIsNotEmpty;
    }

    public void setNeedDimIfValueIsNotEmpty(boolean needDimIfValueIsNotEmpty) {
        this.needDimIfValueIsNotEmpty = needDimIfValueIsNotEmpty;
    }

    public int getIdTopSize() {
        return idTopSize;
    }

    public void setIdTopSize(int idTopSize) {
        this.idTopSize = idTopSize;
    }

    public boolean isNeedSourceIdEntry() {
        return needSourceIdEntry;
    }

    public ReportDataQueryObject setNeedSourceIdEntry(boolean needSourceIdEntry) {
        this.needSourceIdEntry = needSourceIdEntry;
        return this;
    }

    public ReportDataQueryObject copy() {
        // Delegates with a null consumer, which copy(Consumer) skips, so the result is the plain
        // field-by-field copy.
        return copy(null);
    }

    /**
     * Builds the copy through the public setters, one field at a time. Fields routed through
     * copyList get their own ArrayList, so adding or removing elements on the copy's list leaves
     * the source list unchanged, but the elements themselves, such as Dimension objects, are the
     * same instances. Scalar ids, Booleans, enums and the resource string are assigned as they
     * are, which is enough because these types cannot be changed in place.
     */
    public ReportDataQueryObject copy(Consumer<ReportDataQueryObject> reportDataQueryObjectConsumer) {
        ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
        reportDataQueryObject.setReportIdS(copyList(reportIdS));
        reportDataQueryObject.setId(id);
        reportDataQueryObject.setIdList(copyList(idList));
        reportDataQueryObject.setDimIdList(copyList(dimIdList));
        // Copies two levels: a new outer list and a new ArrayList for each inner list, while the
        // values inside are shared. For [[a, b], [c]] the copy holds two new inner lists
        // containing the same a, b and c, so appending to the copy's first inner list does not
        // change the source. Each inner list must be non-null, since new ArrayList throws on a
        // null argument; a null outer list stays null.
        reportDataQueryObject.setDimValList(Objects.isNull(dimValList) ? null
                : dimValList.stream().map(ArrayList::new).collect(Collectors.toList()));
        reportDataQueryObject.setVersionList(copyList(versionList));
        reportDataQueryObject.setTemplateId(templateId);
        reportDataQueryObject.setOrgTemplateId(orgTemplateId);
        reportDataQueryObject.setReportOrgId(reportOrgId);
        reportDataQueryObject.setReportPeriodId(reportPeriodId);
        reportDataQueryObject.setReportPeriodIds(copyList(reportPeriodIds));
        reportDataQueryObject.setReportOrgIds(copyList(reportOrgIds));
        reportDataQueryObject.setEffectFlag(effectFlag);
        reportDataQueryObject.setMainTable(mainTable);
        reportDataQueryObject.setTemplateType(templateType);
        reportDataQueryObject.setReportPlanType(reportPlanType);
        reportDataQueryObject.setReportStatuss(copyList(reportStatuss));
        reportDataQueryObject.setBillStateList(copyList(billStateList));
        reportDataQueryObject.setReportTypeIds(copyList(reportTypeIds));
        reportDataQueryObject.setReportTypeId(reportTypeId);
        reportDataQueryObject.setCurrencyIds(copyList(currencyIds));
        reportDataQueryObject.setSubjectIds(copyList(subjectIds));
        reportDataQueryObject.setQueryDetail(queryDetail);
        reportDataQueryObject.setResource(resource);
        reportDataQueryObject.setNeedDimIfValueIsNotEmpty(needDimIfValueIsNotEmpty);
        reportDataQueryObject.setReportStatus(reportStatus);
        reportDataQueryObject.setSplit(isSplit);
        reportDataQueryObject.setMetricMemberScope(copyList(metricMemberScope));
        reportDataQueryObject.setIdTopSize(idTopSize);
        reportDataQueryObject.setNeedSearch(needSearch);
        reportDataQueryObject.setNeedSourceIdEntry(needSourceIdEntry);
        // The consumer runs only after every field has been set, so anything it changes overrides
        // the copied value; for example, a consumer calling setReportOrgIds(otherIds) replaces the
        // copied organisation list on the new object only.
        if (Objects.nonNull(reportDataQueryObjectConsumer)) {
            reportDataQueryObjectConsumer.accept(reportDataQueryObject);
        }
        return reportDataQueryObject;
    }

    /**
     * Keeps null as null instead of turning it into an empty list, so code that treats a null
     * criterion differently from an empty one sees the same distinction on the copy.
     */
    private <T> List<T> copyList(List<T> list) {
        return Objects.isNull(list) ? null : new ArrayList<>(list);
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, with resource wrapped in single quotes; lists
        // are printed through their own toString, so nested dimValList entries appear as [[...],
        // [...]].
        return "ReportDataQueryObject{" +
                "reportIdS=" + reportIdS +
                ", id=" + id +
                ", idList=" + idList +
                ", dimIdList=" + dimIdList +
                ", dimValList=" + dimValList +
                ", versionList=" + versionList +
                ", templateId=" + templateId +
                ", orgTemplateId=" + orgTemplateId +
                ", reportOrgId=" + reportOrgId +
                ", reportPeriodId=" + reportPeriodId +
                ", reportPeriodIds=" + reportPeriodIds +
                ", reportOrgIds=" + reportOrgIds +
                ", effectFlag=" + effectFlag +
                ", mainTable=" + mainTable +
                ", templateType=" + templateType +
                ", reportPlanType=" + reportPlanType +
                ", reportStatuss=" + reportStatuss +
                ", billStateList=" + billStateList +
                ", reportTypeIds=" + reportTypeIds +
                ", reportTypeId=" + reportTypeId +
                ", currencyIds=" + currencyIds +
                ", subjectIds=" + subjectIds +
                ", queryDetail=" + queryDetail +
                ", resource='" + resource + '\'' +
                ", needDimIfValueIsNotEmpty=" + needDimIfValueIsNotEmpty +
                ", reportStatus=" + reportStatus +
                ", isSplit=" + isSplit +
                ", metricMemberScope=" + metricMemberScope +
                ", idTopSize=" + idTopSize +
                ", needSearch=" + needSearch +
                ", needSourceIdEntry=" + needSourceIdEntry +
                '}';
    }

    /**
     * 查询条件的字符串形式，与 toString 相同。
     *
     * @return java.lang.String
     */
    public String searchCondition() {
        // Depends entirely on toString, so adding, removing or renaming a field there also changes
        // the condition string that callers receive here.
        return this.toString();
    }
    
    public boolean isOpenApi() {
        // Exact, case-sensitive match on resource; because equals is called on the literal, a null
        // resource simply yields false instead of throwing.
        return "openApi".equals(this.resource);
    }
}
