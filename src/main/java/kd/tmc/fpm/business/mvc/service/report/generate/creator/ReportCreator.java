/*
 * Builds Report or SumPlanReport objects for one fund plan system and one report period type. The
 * constructor resolves that period type, collects the enabled period members of it from the
 * system's period dimension sorted by start date, and indexes them by id. createReport uses that
 * index to pick the run of periods a report covers. It uses buildReferencePeriodMemberInfo to find
 * the period the report refers back to. Report ids come from a queue held by the instance and
 * refilled ten at a time, so reusing one instance for many reports draws several ids from each
 * batch.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.creator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.helper.ReportPeriodHelper;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateInfo;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGeneratePeriod;
import kd.tmc.fpm.business.utils.CommonUtils;

public class ReportCreator {
    private final FundPlanSystem fundPlanSystem;
    private final List<PeriodMember> periodMemberList;

    private final ReportPeriodType reportPeriodType;

    /**
     * Maps a period member id to its position in periodMemberList; a missing id means the period
     * is absent, disabled or of another type.
     */
    private final Map<Long, Integer> periodMemberIndexMap;

    private final Dimension periodDim;

    /**
     * Buffer of pre-generated report ids consumed by setId.
     */
    private final LinkedList<Long> idList;

    /**
     * @param reportTypeId 指定编报方案ID
     * @throws KDBizException
     */
    public ReportCreator(FundPlanSystem fundPlanSystem, Long reportTypeId) {
        this.fundPlanSystem = fundPlanSystem;
        // Matches reportTypeId against getReportPeriodId of the system's report types; an unknown
        // id makes construction fail with KDBizException.
        Optional<ReportPeriodType> first = fundPlanSystem.getReportTypeList().stream().filter(rt -> Objects.equals(reportTypeId, rt.getReportPeriodId())).findFirst();
        if (!first.isPresent()) {
            throw new KDBizException("reportTypeId:" + reportTypeId + " is not exists");
        }
        this.idList = new LinkedList<>();
        this.reportPeriodType = first.get();
        this.periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        // Every member of the period dimension is cast to PeriodMember. isPeriodType reads
        // reportPeriodType, which is why that field is assigned before this stream runs.
        this.periodMemberList = periodDim.getAllDimMemberList().stream()
                .map(PeriodMember.class::cast)
                .filter(periodMember -> Objects.equals(reportTypeId, periodMember.getPeriodTypeId()))
                .filter(DimMember::isEnable)
                .filter(this::isPeriodType)
                .sorted(Comparator.comparing(PeriodMember::getStartDate))
                .collect(Collectors.toList());
        this.periodMemberIndexMap = new HashMap<>(this.periodMemberList.size());
        for (int i = 0; i < periodMemberList.size(); i++) {
            this.periodMemberIndexMap.put(periodMemberList.get(i).getId(), i);
        }
    }

    /**
     *
     * @param periodMember
     * @return 指定编报的编报期间是不是符合编报类型
     */
    private boolean isPeriodType(PeriodMember periodMember) {
        // Example: for a MONTH_WEEK report type both MONTH_WEEK and YEAR_WEEK members pass; for
        // any other type only an exact period-type match passes.
        PeriodType periodType = this.reportPeriodType.getPeriodType();
        PeriodType periodMemberPeriodType = periodMember.getPeriodType();
        if (Objects.equals(periodType, periodMemberPeriodType)) {
            return true;
        }

        // 是否按周
        boolean isMonthWeek = PeriodType.MONTH_WEEK ==  this.reportPeriodType.getPeriodType();

        // 如果是按周，则每周期间和年周期间都是符合
        if (isMonthWeek) {
            return Objects.equals(PeriodType.MONTH_WEEK, periodMemberPeriodType)
                    || Objects.equals(PeriodType.YEAR_WEEK, periodMemberPeriodType);
        }
        return false;
    }

    /**
     *
     * @param reportGenerateInfo 待编报的信息
     * @param backUpTemplate 备份的模板
     * @return 编报（计划或汇总）
     */
    public Report createReport(ReportGenerateInfo reportGenerateInfo, ReportTemplate backUpTemplate) {
        ReportGeneratePeriod reportGeneratePeriod = reportGenerateInfo.getReportGeneratePeriod();
        Long periodMemberId = reportGeneratePeriod.getPeriodMember().getId();
        Integer index = periodMemberIndexMap.get(periodMemberId);
        // 可能存在找不到指定期间编报的场景，比如期间被删除或没启用
        if (index == null) {
            throw new KDBizException("periodMemberId:" + periodMemberId + "is not enabled or not exists");
        }
        // Rolling types cover rollNum consecutive periods starting at the requested one; other
        // types cover one. Example: rollNum 3, index 10 and 12 periods give endIdx 13, which
        // exceeds 12, so the report gets indexes 10 and 11 only.
        Integer rollNum = this.reportPeriodType.isRoll() ? this.reportPeriodType.getRollNum().intValue() : 1;
        int endIdx = index + rollNum;
        // subList returns a view backed by periodMemberList, and the report keeps that view.
        List<PeriodMember> reportPeriodMemList = endIdx > periodMemberList.size() ?
                periodMemberList.subList(index, periodMemberList.size()) : periodMemberList.subList(index, endIdx);
        ReportTemplate reportTemplate = reportGenerateInfo.getReportOrgTemplateInfo().getReportTemplate();
        OrgMember orgMember = reportGenerateInfo.getReportOrgTemplateInfo().getOrgMember();
        // The report class follows the org template's use (plan gives Report, anything else
        // SumPlanReport), while system, template, name and plan type come from the backup
        // template.
        Report report = reportTemplate.getTemplateUse().isPlan() ? new Report() : new SumPlanReport();
        setId(report);
        report.setSystemId(backUpTemplate.getSystemId()); // 需要设置为备份模板
        report.setTemplate(backUpTemplate); // 需要设置为备份模板
        report.setReportPeriodType(this.reportPeriodType);
        report.setPeriodMemberList(reportPeriodMemList);
        report.setCompanyMemberList(Collections.singletonList(orgMember));
        report.setCloseDate(reportGeneratePeriod.getEndDate());
        report.setExchangeRateDate(reportGeneratePeriod.getRateDate());
        report.setExchangeRateTableId(reportGeneratePeriod.getRateTableId());
        report.setName(backUpTemplate.getName());
        report.setStartDate(reportGeneratePeriod.getStartDate());
        TemplateUseType templateUse = backUpTemplate.getTemplateUse();
        // A template use other than SUMMARY or PLANING leaves the plan type unset.
        if (templateUse == TemplateUseType.SUMMARY) {
            report.setReportPlanType(ReportPlanType.SUMPLAN);
        } else if (templateUse == TemplateUseType.PLANING) {
            report.setReportPlanType(ReportPlanType.REPORTPLAN);
        }
        // 非主表，设置其父模板ID
        if (!backUpTemplate.isMainTable()) {
            // For a non-main backup table the parent id is the id of the org's own template, not
            // of the backup.
            report.setParentTemplateId(reportTemplate.getId());
        }
        // 设置其参照编报类型和参照期间
        List<TemplateReportType> reportTypeList = backUpTemplate.getReportTypeList();
        // Reference settings come from the backup template's entry for this report type; no entry,
        // or an empty reference id, returns the report without a reference period.
        Optional<TemplateReportType> first = reportTypeList.stream()
                .filter(item -> Objects.equals(item.getReportTypeId(), this.reportPeriodType.getReportPeriodId())).findFirst();
        if (first.isPresent()) {
            TemplateReportType templateReportType = first.get();
            Long referenceReportTypeId = templateReportType.getReferenceReportTypeId();
            if (EmptyUtil.isEmpty(referenceReportTypeId)) {
                return report;
            }
            ReportPeriodType referencePeriodType = this.fundPlanSystem.getPeriodTypeByPeriodTypeId(referenceReportTypeId);
            report.setReferencePeriodType(referencePeriodType);
            // The reference is located from the first period the report covers.
            PeriodMember periodMember = buildReferencePeriodMemberInfo(referencePeriodType, reportPeriodMemList.get(0));
            report.setReferencePeriodMember(periodMember);
        }
        return report;
    }

    /**
     * Refills the buffer from CommonUtils.batchGenerateIds ten at a time when it is empty and
     * hands ids out in deque order.
     */
    private void setId(Report report) {
        if (this.idList.isEmpty()) {
            Deque<Long> deque = CommonUtils.batchGenerateIds(10);
            while (!deque.isEmpty()) {
                this.idList.add(deque.poll());
            }
        }
        report.setId(this.idList.removeFirst());
    }

    private PeriodMember buildReferencePeriodMemberInfo(ReportPeriodType referencePeriodType, PeriodMember reportPeriod) {
        // A reference type id that the system could not resolve arrives here as null and stops
        // report creation.
        if (referencePeriodType == null) {
            // 体系中未查询到编报类型。
            throw new KDBizException(ResManager.loadKDString("体系中未查询到编报类型。", "ReportService_6","tmc-fpm-business", new Object[0]));
        }
        // 编报类型一样，表示参照本身
        if (Objects.equals(referencePeriodType.getReportPeriodId(), this.reportPeriodType.getReportPeriodId())) {
            // A reference to its own report type means the previous period in the sorted list; the
            // earliest period has none and yields null.
            Integer index = this.periodMemberIndexMap.get(reportPeriod.getId());
           if (index > 0) {
               return this.periodMemberList.get(index - 1);
           }
           return null;
        }
        // Otherwise candidates are the child members, under each member of the period dimension,
        // that carry the reference period type and id. For a MONTH_WEEK reference, YEAR_WEEK
        // children are added as well, as in isPeriodType.
        List<PeriodMember> periodList = periodDim.getMemberList(PeriodMember.class);
        List<PeriodMember> reportPeriodMemList = new ArrayList<>();
        for (PeriodMember periodMember : periodList) {
            reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(referencePeriodType.getPeriodType(), referencePeriodType.getReportPeriodId()));
            if (PeriodType.MONTH_WEEK == referencePeriodType.getPeriodType()) {
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, referencePeriodType.getReportPeriodId()));
            }
        }
        // Keeps enabled candidates whose period type differs from this report type and whose range
        // contains the report period's start, inclusive at both ends, then returns the one that
        // starts latest or null. Example: candidates starting on day 1 and day 10 that both span
        // day 15 give the day-10 one.
        return reportPeriodMemList.stream().map(PeriodMember.class::cast)
                .filter(DimMember::isEnable)
                .filter(p -> !ReportPeriodHelper.periodTypeEqual(reportPeriodType, p.getPeriodType())) // 排除相同周期的段
                .filter(DimMember::isEnable)
                .filter(o -> o.getStartDate().compareTo(reportPeriod.getStartDate()) <= 0
                        && o.getEndDate().compareTo(reportPeriod.getStartDate()) >= 0)
                .sorted(Comparator.comparing(PeriodMember::getStartDate).reversed())
                .limit(1L).findFirst().orElse(null);
    }
}
