/*
 * Wraps the rows of an original report for a plan change, along with its template, period type and
 * period members, and works out which periods the change covers. The constructor takes the
 * report's row list and builds an index from row id to position in that list. The dimension index
 * tree is built on first request and cached until clearIndexTree is called. For detail templates,
 * the start-row map is computed once and then reused. The period methods assume periodMemberList
 * has been set and that its first element is the current report period.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.utils.DimensionIndexTreeHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 规划管理:更改
 */
public class PlanChangeReport implements ReportDataSource, Serializable {

    private Long reportId;

    /**
     * 本条记录原始报表的期间
     */
    private Long reportPeriodId;

    /**
     * Holds the same list object the source Report returned, not a copy, so edits made through
     * either are seen by both; the positions in reportIndexMap refer to this list.
     */
    protected List<ReportData> reportDataList;

    protected ReportTemplate template;

    protected ReportPeriodType reportPeriodType;

    private List<PeriodMember> periodMemberList;

    private BillStatus recordBillStatus;

    /**
     * key=reportDataId
     * value=该 reportData 在 reportDataList 中的 index
     */
    private Map<Long, Integer> reportIndexMap;

    /**
     * Transient, so it is null after deserialization; getIndexTree then rebuilds it on its next
     * call.
     */
    private transient DimensionIndexTree indexTree;

    /**
     * 维度名-维度首格的行号
     * 仅明细模板时使用，已计算过则不再重新计算
     */
    private Map<String, Integer> newDataStartRowMap;

    /**
     * 明细模板时为模板的行总数
     */
    private int sourceReportTotalRowSize;


    public PlanChangeReport() {
        // This constructor leaves reportIndexMap and newDataStartRowMap null and
        // sourceReportTotalRowSize at 0.
        this.reportDataList = new ArrayList<>(16);
    }

    public PlanChangeReport(Report report) {
        this.reportId = report.getId();
        this.template = report.getTemplate();
        this.reportPeriodType = report.getReportPeriodType();
        // Requires at least one period member on the report; the first one is taken as this
        // record's period, and get(0) throws on an empty list.
        this.reportPeriodId = report.getPeriodMemberList().get(0).getId();
        List<ReportData> reportDataList = report.getReportDataList();
        // Maps each row id to its position; if two rows share an id, the later position overwrites
        // the earlier one.
        this.reportIndexMap = new HashMap<>(reportDataList.size());
        if (CollectionUtils.isNotEmpty(reportDataList)) {
            //存储原始报表所有行
            this.reportDataList = reportDataList;
            for (int i = 0; i < reportDataList.size(); i++) {
                ReportData reportData = reportDataList.get(i);
                reportIndexMap.put(reportData.getId(), i);
            }
        }
        // An empty source list is not kept; the rows get a fresh list of their own instead.
        if (Objects.isNull(this.reportDataList)) {
            this.reportDataList = new ArrayList<>(16);
        }

        // For a non-detail template this leaves the row size at its default of 0.
        this.setSourceReportTotalRowSize(report);
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    @Override
    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    @Override
    public ReportTemplate getTemplate() {
        return template;
    }

    public void setTemplate(ReportTemplate template) {
        this.template = template;
    }

    @Override
    public ReportPeriodType getReportPeriodType() {
        return reportPeriodType;
    }

    public void setReportPeriodType(ReportPeriodType reportPeriodType) {
        this.reportPeriodType = reportPeriodType;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Map<Long, Integer> getReportIndexMap() {
        return reportIndexMap;
    }

    @Override
    public List<PeriodMember> getPeriodMemberList() {
        return periodMemberList;
    }

    @Override
    public List<PeriodMember> getCurrentAllPeriodMembers() {
        return this.periodMemberList;
    }

    public void setPeriodMemberList(List<PeriodMember> periodMemberList) {
        this.periodMemberList = periodMemberList;
    }

    public BillStatus getRecordBillStatus() {
        return recordBillStatus;
    }

    public void setRecordBillStatus(BillStatus recordBillStatus) {
        this.recordBillStatus = recordBillStatus;
    }

    public Map<String, Integer> getNewDataStartRowMap() {
        return newDataStartRowMap;
    }

    public int getSourceReportTotalRowSize() {
        return sourceReportTotalRowSize;
    }

    public void setSourceReportTotalRowSize(int sourceReportTotalRowSize) {
        this.sourceReportTotalRowSize = sourceReportTotalRowSize;
    }

    /**
     * 明细模板 sourceReportTotalRowSize取模板的行总数
     * 普通模板 sourceReportTotalRowSize保持不变
     */
    public final void setSourceReportTotalRowSize(Report report) {
        // Returns without changing the stored size when the report or template is null or the
        // template is not a detail type.
        if (report == null || report.getTemplate() == null || !report.getTemplate().getTemplateType().isDetail()) {
            return;
        }
        this.sourceReportTotalRowSize = report.getTemplate().getTotalRow();
    }

    @Override
    public DimensionIndexTree getIndexTree(FundPlanSystem system) {
        // Only the first call builds the tree, so the system passed then decides it; later calls
        // with another system get the same tree until clearIndexTree.
        if (this.indexTree == null) {
            this.indexTree = DimensionIndexTreeHelper.buildIndexTree(this, system);
        }
        return this.indexTree;
    }

    @Override
    public DimensionIndexTree getIndexTree(FundPlanSystem system, boolean buildSummaryReference,
                                           List<MemberInfo> filterPageMember) {
        // The flags and filter take effect only if this call does the first build; if the other
        // overload built the tree first, they are ignored.
        if (this.indexTree == null) {
            this.indexTree = DimensionIndexTreeHelper.buildIndexTree(this, system, buildSummaryReference, filterPageMember);
        }
        return this.indexTree;
    }

    /**
     * Call this after rows or periods change so the next getIndexTree builds a fresh tree.
     */
    public void clearIndexTree() {
        this.indexTree = null;
    }


    /**
     * 明细表根据原始报表映射来计算调整公式的映射起始行
     *
     * @param originalReport 原始报表
     * @param changeReportPeriodIdSet 变更的报表期间id
     */
    public void calNewDataStartRowIfDetailTemplate(Report originalReport, Set<Long> changeReportPeriodIdSet) {
        // 不是明细表则不需要获取起始行的映射
        if (this.template.getTemplateType() != TemplateType.DETAIL) {
            // Only the DETAIL constant qualifies here, whereas setSourceReportTotalRowSize asks
            // the template type's isDetail().
            return;
        }
        // 已经计算出了映射信息，不再计算
        if (this.newDataStartRowMap != null && !this.newDataStartRowMap.isEmpty()) {
            // Once the map is non-empty, later calls keep it even if they pass a different period
            // set; an empty result is computed again on the next call.
            return;
        }
        // 计算明细表的映射
        this.newDataStartRowMap = ReportHelper.calcAdjustDetailReportPageDimDataStartRowMap(
                originalReport, originalReport.getTemplate(), changeReportPeriodIdSet);
    }

    public PeriodMember getCurrentReportPeriod() {
        // Relies on the current report period being first in periodMemberList; an empty list
        // throws.
        return getPeriodMemberList().get(0);
    }

    public List<PeriodMember> getCurrentReportPeriodDetailIfHasDetail() {
        List<PeriodMember> currentReportPeriodDetail = getCurrentReportPeriodDetail();
        // Example: a monthly period type with no detail periods yields an empty detail list, so
        // the result is a one-element list holding the current month.
        return EmptyUtil.isEmpty(currentReportPeriodDetail) ? Collections.singletonList(getCurrentReportPeriod()) : currentReportPeriodDetail;
    }


    public List<PeriodMember> getCurrentReportPeriodDetail() {
        ReportPeriodType periodType = getReportPeriodType();
        if (periodType == null || periodType.getDetailPeriodType() == null) {
            // Returns a new empty list when there is no period type or it has no detail period
            // type.
            return new ArrayList<>(0);
        }
        PeriodMember currentReportPeriod = getPeriodMemberList().get(0);
        List<DimMember> allChildMember = currentReportPeriod.getAllChildMember();
        // Every child of the current period is cast to PeriodMember, so all children must be of
        // that type.
        return allChildMember.stream().map(item -> ((PeriodMember) item)).collect(Collectors.toList());
    }

    /**
     * 报表期类型是否滚动、是否有明细期间及模板设置共同决定
     */
    public boolean isRollContainsDetail() {
        //1,只有1个期间且不滚动
        if (this.periodMemberList.size() <= 1 && !this.reportPeriodType.isRoll()) {
            // A single period that does not roll has nothing else to show, so detail rows are not
            // included.
            return false;
        }
        //2,不存在明细期间
        if (EmptyUtil.isEmpty(this.reportPeriodType.getDetailPeriodType())) {
            return false;
        }
        //3,没有模板信息
        if (Objects.isNull(this.template)) {
            return false;
        }
        List<TemplateReportType> reportTypeList = this.template.getReportTypeList();
        //4,为空,默认包含明细
        if (EmptyUtil.isEmpty(reportTypeList)) {
            // A template with no per-report-type settings is treated as including details.
            return true;
        }
        //5,获取模板是否基于报表类型包含明细行
        Optional<TemplateReportType> first = reportTypeList.stream()
                .filter(rt -> Objects.equals(this.reportPeriodType.getReportPeriodId(), rt.getReportTypeId()))
                .findFirst();
        //6,模板没有匹配,默认不包含明细
        if (!first.isPresent()) {
            // A template that lists report types but none matching this period type's report
            // period id is treated as excluding details.
            return false;
        }
        TemplateReportType templateReportType = first.get();
        return templateReportType.isRollContainsDetail();
    }

    /**
     * 获取当前报表包含的全部期间id
     */
    public Set<Long> getAllPeriodMemberIds() {
        // Starts from the ids of every listed period; the set drops duplicate ids from the
        // additions below.
        Set<Long> periodMemberIds = periodMemberList.stream().map(DimMember::getId).collect(Collectors.toSet());

        // 1.只有一个期间
        if (periodMemberList.size() == 1) {
            // With a single period, the current period's detail children are always added,
            // whatever the roll setting.
            periodMemberIds.addAll(getCurrentReportPeriodDetail().stream().map(DimMember::getId).collect(Collectors.toSet()));
            return periodMemberIds;
        }

        // 2.不存在明细期间
        if (Objects.isNull(reportPeriodType.getDetailPeriodType())) {
            // Without a detail period type, only the listed period ids are returned.
            return periodMemberIds;
        }
        // 3.存在明细期间
        if (isRollContainsDetail()) {
            // 3.1 滚动且包含明细 获取全部
            periodMemberIds.addAll(periodMemberList.stream()
                    .map(DimMember::getAllChildMember)
                    .flatMap(Collection::stream)
                    .map(DimMember::getId)
                    .collect(Collectors.toSet()));
            // Rolling and including details: the children of every listed period are added,
            // together with the parent ids already in the set.
            return periodMemberIds;
        } else {
            // 3.2 滚动但不含明细 获取当前期间明细 + 非当前期间
            periodMemberIds.addAll(getCurrentReportPeriodDetail().stream()
                    .map(DimMember::getId)
                    .collect(Collectors.toSet()));
            // Otherwise only the current period's detail children are added to the listed ids.
            return periodMemberIds;
        }
    }


    /**
     * Unlike getCurrentAllPeriodMembers, which returns the raw list, this builds a list sorted by
     * start date. In case 2 the current period is replaced by its children, and in case 3 every
     * listed period is replaced by its children. Example: periods [M1 current, M2, M3] with weekly
     * detail and no roll detail gives M1's weeks, then M2, then M3.
     */
    public List<PeriodMember> loadCurrentAllPeriodMembers() {
        //1,不存在明细期间
        if (Objects.isNull(this.reportPeriodType.getDetailPeriodType())) {
            // No detail type: this is a sorted copy of the listed periods, parents only.
            return this.periodMemberList.stream()
                    .sorted(Comparator.comparing(PeriodMember::getStartDate))
                    .collect(Collectors.toList());
        }
        //2.报表模板只包含当前期间的明细
        if (!this.isRollContainsDetail()) {
            //2.1 获取 非当前期间 + 当前期间的明细期间
            PeriodMember currPeriodMember = this.periodMemberList.get(0);//当前报表期间
            List<PeriodMember> result = currPeriodMember
                    .getAllChildMember()
                    .stream()
                    .map(PeriodMember.class::cast)
                    .collect(Collectors.toList());
            // Adds the non-current periods; with a single period, subList(1, 1) is empty and adds
            // nothing.
            result.addAll(this.periodMemberList.subList(1,this.periodMemberList.size()));

            return result
                        .stream()
                        .sorted(Comparator.comparing(PeriodMember::getStartDate))
                        .collect(Collectors.toList());
        }

        //3,滚动+模板包括明细
        return this.periodMemberList.stream()
                .map(DimMember::getAllChildMember)
                .flatMap(Collection::stream)
                .map(PeriodMember.class::cast)
                .sorted(Comparator.comparing(PeriodMember::getStartDate))
                .collect(Collectors.toList());
    }

}
