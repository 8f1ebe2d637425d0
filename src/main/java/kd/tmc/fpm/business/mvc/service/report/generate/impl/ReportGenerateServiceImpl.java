/*
 * Generates the plan reports of a report preparation. The periods come from the fixed-frequency
 * schedule, or are the history periods the caller names; their exchange rate dates follow the
 * preparation. For every released, enabled main planning template of the preparation's report
 * type, every enabled org using it and every period the template is effective in, the main
 * template and its sub templates get a report unless one exists already. The run is recorded on
 * the preparation (t_fpm_fpmbillgenrecord) as success or failure with its message, as seq 1 after the
 * earlier runs' seqs are raised by one, with the current user. Reports are
 * built by ReportCreator from the backed-up templates.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.ReportUniqueCondition;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.service.report.generate.IReportGenerateService;
import kd.tmc.fpm.business.mvc.service.report.generate.creator.ReportCreator;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateInfo;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateParam;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGeneratePeriod;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportPrepareRecord;
import kd.tmc.fpm.business.mvc.service.report.generate.strategy.impl.FixedFrequencyDateReportGeneratePeriodStrategy;
import kd.tmc.fpm.business.mvc.service.report.generate.strategy.impl.RateDateReportGeneratePeriodStrategy;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * Its repositories and save service are fetched from FpmServiceFactory once, when an instance is
 * created.
 */
public class ReportGenerateServiceImpl implements IReportGenerateService {

    private static final Log logger = LogFactory.getLog(ReportGenerateServiceImpl.class);

    private final IReportRepository reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);

    private final IDimensionRepository dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);

    private final ITemplateRepository templateRepository = FpmServiceFactory.getBizService(ITemplateRepository.class);

    private final IDataSaveService dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);

    @Override
    public void generate(ReportGenerateParam reportGenerateParam) {
        // A preparation and system supplied in the parameter are used as given; otherwise they are
        // loaded by id. This loading happens before the try block, so a failure here goes to the
        // caller and no run record is written.
        ReportPrepare prepare = reportGenerateParam.getReportPrepare() != null ? reportGenerateParam.getReportPrepare()
                : reportRepository.loadReportPrepare(reportGenerateParam.getReportPrepareId());
        FundPlanSystem system = reportGenerateParam.getFundPlanSystem() != null ? reportGenerateParam.getFundPlanSystem()
                : dimensionRepository.loadSystem(prepare.getSystemId());
        ReportPrepareRecord record;
        // The catch covers period building, report creation and report saving, so a run record is
        // written whether that work succeeds or fails.
        try {
            List<ReportGeneratePeriod> periodList = getPeriodList(reportGenerateParam.getHistoryPeriodMemberIds(), prepare, system);
            List<Long> reportIds = generateReports(prepare, system, periodList);
            // The count is the number of ids returned by saving, so three saved reports give 3.
            // With no periods, or nothing left to generate, the run is still recorded as a success
            // with 0.
            record = ReportPrepareRecord.success(String.format(ResManager.loadKDString("本次生成资金计划单据%1$s条。",
                    "ReportGenerateServiceImpl_0", "tmc-fpm-business"), reportIds.size()));
        } catch (Exception e) {
            logger.error("generate reports of preparation " + prepare.getId() + " failed", e);
            // An exception without a message falls back to its toString, so the failure detail
            // still has text.
            record = ReportPrepareRecord.error(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        // First raises the seq of every earlier record of this preparation by one, binding the
        // preparation id. The new record, whose seq defaults to 1, is inserted afterwards.
        // Reversing the two steps would raise the new record as well, and it would no longer be
        // the only seq 1.
        dataSaveService.updateBySqlInfo(() -> "update t_fpm_fpmbillgenrecord set fseq=fseq+1 where fid=?",
                Collections.singletonList(prepare.getId()), (t, d) -> d.add(t));
        // Stores the single record as an entry row under the preparation's id.
        dataSaveService.saveEntryDataThrow(Collections.singletonList(record), prepare.getId());
    }

    /**
     * The named history periods, or the periods of the fixed-frequency schedule, with their dates
     * and exchange rate settings.
     */
    private List<ReportGeneratePeriod> getPeriodList(List<Long> historyPeriodIds, ReportPrepare prepare, FundPlanSystem system) {
        // With no named history periods, the schedule decides: the rate-date strategy is built
        // from the preparation and the system alone.
        if (EmptyUtil.isEmpty(historyPeriodIds)) {
            return new RateDateReportGeneratePeriodStrategy(prepare, system).getReportGeneratePeriodList();
        }
        // All period members of the system's main period dimension, keyed by id; if an id repeats,
        // the first member is kept.
        Map<Long, DimMember> periodMap = system.getMainDimensionByDimType(DimensionType.PERIOD).getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        // Ids not found among the period members are dropped without error, and the caller's order
        // is kept. Each found member is cast to PeriodMember, and the fixed-frequency strategy's
        // fillDates gives it its start and close dates from the preparation.
        List<ReportGeneratePeriod> historyPeriods = historyPeriodIds.stream()
                .map(periodMap::get)
                .filter(Objects::nonNull)
                .map(member -> {
                    ReportGeneratePeriod period = new ReportGeneratePeriod((PeriodMember) member);
                    FixedFrequencyDateReportGeneratePeriodStrategy.fillDates(period, prepare);
                    return period;
                })
                .collect(Collectors.toList());
        // The history periods are passed to the rate-date strategy as its source, so they get
        // their exchange rate table and date the same way as scheduled periods do.
        return new RateDateReportGeneratePeriodStrategy(() -> historyPeriods, prepare, system).getReportGeneratePeriodList();
    }

    private List<Long> generateReports(ReportPrepare prepare, FundPlanSystem system, List<ReportGeneratePeriod> periodList) {
        if (periodList.isEmpty()) {
            return Collections.emptyList();
        }
        // Keeps templates of the preparation's report period type only if they are released,
        // enabled, main tables, used for planning, and have at least one org in their user list.
        List<ReportTemplate> templateList = templateRepository.loadTemplateByPeriodType(prepare.getSystemId(), prepare.getReportPeriodId())
                .stream()
                .filter(t -> t.isRelease() && t.isEnable() && t.isMainTable() && EmptyUtil.isNoEmpty(t.getUserIdList())
                        && t.getTemplateUse() == TemplateUseType.PLANING)
                .collect(Collectors.toList());
        // Only orgs enabled in the dimension are kept. Any other org is never generated for,
        // whatever its enable and disable dates say.
        Map<Long, OrgMember> enableOrgMap = system.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList().stream()
                .filter(DimMember::isEnable)
                .collect(Collectors.toMap(DimMember::getId, member -> (OrgMember) member, (a, b) -> a));

        List<ReportUniqueCondition> conditionList = new ArrayList<>();
        for (ReportTemplate template : templateList) {
            List<Long> subTemplateIds = template.getAccountSettings().stream()
                    .map(TemplateAccountSetting::getChildTemplateId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            for (ReportGeneratePeriod period : periodList) {
                PeriodMember periodMember = period.getPeriodMember();
                // Skips periods that start before the template's effective date. For example, an
                // effective date on day 10 skips a period starting day 1 of that month but keeps
                // one starting day 10. A template with no effective date is used in every period.
                if (template.getEffectiveDate() != null && template.getEffectiveDate().compareTo(periodMember.getStartDate()) > 0) {
                    continue;
                }
                for (Long orgId : template.getUserIdList()) {
                    if (!enableOrgMap.containsKey(orgId)) {
                        continue;
                    }
                    // Adds one condition for the main template, with a null parent, and one for
                    // each sub template, with the main template as parent. For example, 2 enabled
                    // orgs, 3 periods and 2 sub templates give 2 × 3 × 3 = 18 conditions for this
                    // template.
                    conditionList.add(condition(orgId, periodMember.getId(), template.getId(), null));
                    for (Long subTemplateId : subTemplateIds) {
                        conditionList.add(condition(orgId, periodMember.getId(), subTemplateId, template.getId()));
                    }
                }
            }
        }
        if (conditionList.isEmpty()) {
            return Collections.emptyList();
        }
        // loadReportGenInfo maps each condition to whether a report already exists, and only
        // conditions mapped to false are kept. A condition missing from the returned map is not
        // generated either.
        List<ReportUniqueCondition> unGenList = reportRepository.loadReportGenInfo(conditionList).entrySet().stream()
                .filter(entry -> !entry.getValue())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        if (unGenList.isEmpty()) {
            return Collections.emptyList();
        }
        // Each distinct template id in play is backed up once. The backups are keyed by their copy
        // id, and that key is then looked up with a condition's template id.
        List<Long> backupTemplateIds = unGenList.stream().map(ReportUniqueCondition::getTemplateId).distinct().collect(Collectors.toList());
        Map<Long, ReportTemplate> backupTemplateMap = templateRepository.backupTemplateList(backupTemplateIds).stream()
                .collect(Collectors.toMap(ReportTemplate::getCopyId, Function.identity(), (a, b) -> a));
        // Looks up the generate period, with its dates and rate settings, by the period member id
        // a condition carries.
        Map<Long, ReportGeneratePeriod> periodMap = periodList.stream()
                .collect(Collectors.toMap(p -> p.getPeriodMember().getId(), Function.identity(), (a, b) -> a));

        // Lets a sub template condition find its main template through the parent id.
        Map<Long, ReportTemplate> templateMap = templateList.stream()
                .collect(Collectors.toMap(ReportTemplate::getId, Function.identity(), (a, b) -> a));
        // A single creator serves the whole run, built from the system and the preparation's
        // report period id.
        ReportCreator reportCreator = new ReportCreator(system, prepare.getReportPeriodId());
        List<Report> reports = new ArrayList<>(unGenList.size());
        for (ReportUniqueCondition condition : unGenList) {
            OrgMember orgMember = enableOrgMap.get(condition.getReportOrgId());
            ReportGeneratePeriod period = periodMap.get(condition.getReportPeriodId());
            ReportTemplate backupTemplate = backupTemplateMap.get(condition.getTemplateId());
            // A condition is skipped when its template produced no backup, or when the org's
            // enable and disable dates put it outside the period.
            if (backupTemplate == null || !orgEnabledIn(orgMember, period.getPeriodMember())) {
                continue;
            }
            Long mainTemplateId = condition.getParentTemplateId() == null ? condition.getTemplateId() : condition.getParentTemplateId();
            ReportGenerateInfo info = new ReportGenerateInfo(period,
                    new ReportGenerateInfo.ReportOrgTemplateInfo(orgMember, templateMap.get(mainTemplateId)));
            reports.add(reportCreator.createReport(info, backupTemplate));
        }
        if (reports.isEmpty()) {
            return Collections.emptyList();
        }
        logger.info("preparation {} generated {} reports", prepare.getId(), reports.size());
        // Saves the reports without any data rows; the ids returned here are what generate counts
        // in its success message.
        return reportRepository.saveReportWithoutData(reports);
    }

    private static ReportUniqueCondition condition(Long orgId, Long periodId, Long templateId, Long parentTemplateId) {
        ReportUniqueCondition condition = new ReportUniqueCondition();
        condition.setReportOrgId(orgId);
        condition.setReportPeriodId(periodId);
        condition.setTemplateId(templateId);
        condition.setParentTemplateId(parentTemplateId);
        return condition;
    }

    /**
     * An org takes part in a period unless it is enabled only after the period ends or disabled
     * before it starts.
     */
    private static boolean orgEnabledIn(OrgMember orgMember, PeriodMember periodMember) {
        Date enableDate = orgMember.getEnableDate();
        Date disableDate = orgMember.getDisableDate();
        // Because the comparisons allow equality, an org enabled on the period's last day, or
        // disabled on its first day, still takes part; a null date puts no limit on that side.
        if (enableDate != null && enableDate.compareTo(periodMember.getEndDate()) > 0) {
            return false;
        }
        return disableDate == null || disableDate.compareTo(periodMember.getStartDate()) >= 0;
    }
}
