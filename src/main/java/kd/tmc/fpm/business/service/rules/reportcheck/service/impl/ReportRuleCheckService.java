package kd.tmc.fpm.business.service.rules.reportcheck.service.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportDataSourceType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.ReportValueFormulaTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportVerifyDataRelTypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRule;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimension;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimensionMember;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportPeriodHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.IReportVerifyRuleRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportVerifyRuleRepository;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.service.rules.reportcheck.service.IReportRuleCheck;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.lang3.tuple.Pair;

public class ReportRuleCheckService implements IReportRuleCheck {

    private static final Log logger = LogFactory.getLog(ReportRuleCheckService.class);

    /**
     * Repositories are created directly for each service instance; dimensionRepository supplies
     * the FundPlanSystem, and reportRepository loads the comparison reports for cross-table rules
     * and the referenced report of a plan change report.
     */
    private final IDimensionRepository dimensionRepository = new DimensionRepository();

    private final IReportRepository reportRepository = new ReportRepository();

    private IReportVerifyRuleRepository ruleRepository = new ReportVerifyRuleRepository();


    /**
     * Reuses the checks already carried by the parameter when it has any, dropping those whose
     * template type is a detail type. Only when the parameter carries no checks are they built
     * from its verify reports and the stored rules, so a caller that passes prepared checks never
     * reaches the rule repository here.
     */
    @Override
    public List<ReportRuleCheckDTO> initRuleCheck(ReportRuleCheckParamDTO checkParam) {
        List<ReportRuleCheckDTO> ruleChecks = checkParam.getRuleChecks();
        if (!EmptyUtil.isEmpty(ruleChecks)) {
            // 已有校验项时，过滤掉明细表
            return ruleChecks.stream().filter(d -> !TemplateType.isDetail(d.getTemplateType())).collect(Collectors.toList());
        }

        return initReportRuleChecks(checkParam);
    }

    // 跟据报表模板、实体初始化
    private List<ReportRuleCheckDTO> initReportRuleChecks(ReportRuleCheckParamDTO checkParam) {
        Collection<VerifyReport> verifyReports = checkParam.getVerifyReports();
        // 过滤掉明细表模板的报表
        verifyReports = verifyReports.stream().filter(d -> !d.getTemplate().getTemplateType().isDetail()).collect(Collectors.toList());

        if (EmptyUtil.isEmpty(verifyReports)) {
            return Collections.emptyList();
        }

        // map<system_reportType, rules>
        Map<String, List<ReportVerifyRule>> verifyRuleMap = getVerifyRuleMap(verifyReports);

        return getReportRuleChecks(checkParam, verifyReports, verifyRuleMap);
    }

    /**
     * Builds one check per report in input order. A report whose system and report-type key has no
     * entry in verifyRuleMap is skipped, so the output can be shorter than the input. Reports in
     * the same group receive the same rule list object, and the parameter-level settings (data
     * source type, manager JSON, commit flags) are copied unchanged into every DTO.
     */
    private List<ReportRuleCheckDTO> getReportRuleChecks(ReportRuleCheckParamDTO checkParam, Collection<VerifyReport> verifyReports, Map<String, List<ReportVerifyRule>> verifyRuleMap) {
        List<ReportRuleCheckDTO> ruleChecks = new ArrayList<>(verifyReports.size());

        for (VerifyReport report : verifyReports) {
            // 取出每张实体对应规则,跟据规则创建检验DTO
            long systemId = report.getSystemId();
            PeriodMember periodMember = report.getPeriodMember();
            long reportTypeId = periodMember.getPeriodTypeId();
            // The period member's period type id serves as the report type id, matching the key
            // built in getVerifyRuleMap.
            List<ReportVerifyRule> verifyRules = verifyRuleMap.get(getRuleKey(systemId, reportTypeId));
            if (EmptyUtil.isEmpty(verifyRules)) {
                continue;
            }

            ReportRuleCheckDTO checkDTO = new ReportRuleCheckDTO();
            checkDTO.setReportId(report.getId());
            OrgMember orgMember = report.getOrgMember();
            checkDTO.setOrgId(orgMember.getId());
            checkDTO.setOrgName(orgMember.getName());
            checkDTO.setReportTypeId(reportTypeId);
            checkDTO.setReportPeriodId(periodMember.getId());
            checkDTO.setReportPeriodName(periodMember.getName());
            checkDTO.setDataSourceType(checkParam.getDataSourceType());
            checkDTO.setReportManagerJson(checkParam.getReportManagerJson());
            checkDTO.setFromCommit(checkParam.isFromCommit());
            checkDTO.setBatchCommit(checkParam.isBatchCommit());

            ReportTemplate template = report.getTemplate();
            // A null template leaves the template type null instead of failing.
            checkDTO.setTemplateType(template != null ? template.getTemplateType().getNumber() : null);

            checkDTO.setSystemId(systemId);
            checkDTO.setVerifyRules(verifyRules);

            // 加载一次进行置入，减少后续加载场景
            checkDTO.setSystem(dimensionRepository.loadSystem(checkDTO.getSystemId()));

            ruleChecks.add(checkDTO);
        }

        return ruleChecks;
    }

    // 取出初始化需要的规则, map<system_reportType, rules>
    private Map<String, List<ReportVerifyRule>> getVerifyRuleMap(Collection<VerifyReport> verifyReports) {
        // 多张报表可能共用同一组规则，按体系、编报类型分组查询规则
        Map<String, List<VerifyReport>> reportGroupMap = verifyReports.stream()
                .collect(Collectors.groupingBy(d -> getRuleKey(d.getSystemId(), d.getPeriodMember().getPeriodTypeId())));

        // One repository load is made per distinct key instead of per report; for example five
        // reports of system 12 with report type 34 share the key 12_34 and cause a single load.
        // Keys whose load returns no rules are left out of the map, which getReportRuleChecks then
        // treats as having no rules.
        Map<String, List<ReportVerifyRule>> verifyRuleMap = new HashMap<>(reportGroupMap.size());
        for (Map.Entry<String, List<VerifyReport>> entry : reportGroupMap.entrySet()) {
            // Index 0 holds the system id and index 1 the report type id, as written by
            // getRuleKey.
            Long[] ids = splitRuleKey(entry.getKey());

            List<ReportVerifyRule> verifyRules = ruleRepository.load(ids[0], Collections.singletonList(ids[1]));
            if (EmptyUtil.isEmpty(verifyRules)) {
                continue;
            }
            verifyRuleMap.put(entry.getKey(), verifyRules);
        }
        return verifyRuleMap;
    }

    /**
     * Joins the two ids with an underscore, e.g. system 12 and report type 34 give 12_34.
     * splitRuleKey reverses this, so both ids must be non-null: String.format would write a null
     * id as the text null, which parseLong cannot read back.
     */
    private String getRuleKey(Long systemId, Long reportTypeId) {
        return String.format("%d_%d", systemId, reportTypeId);
    }

    /**
     * Expects exactly the shape produced by getRuleKey; parseLong throws NumberFormatException for
     * any other text.
     */
    private Long[] splitRuleKey(String ruleKey) {
        String[] split = ruleKey.split("_");
        return new Long[]{Long.parseLong(split[0]), Long.parseLong(split[1])};
    }

    // 加载一次检验需要的规则数据，并对规则过滤
    @Override
    public List<ReportVerifyRule> loadRuleAndFilter(ReportRuleCheckDTO checkDTO) {
        // Uses the DTO's preloaded rules when present and otherwise loads them by system and
        // report type, so checkDTO.getSystem() must already be set on that path. The result keeps
        // the rule order and holds only rules that pass all three checks below; a null or empty
        // rule list is returned as it came.
        ReportDataSource dataSource = checkDTO.getDataSource();
        List<ReportVerifyRule> verifyRules = checkDTO.getVerifyRules();
        if (verifyRules == null) {
            // 跟据体系、编报类型加载
            verifyRules = loadRule(checkDTO.getSystem().getId(), checkDTO.getReportTypeId());
        }

        if (CollectionUtils.isEmpty(verifyRules)) {
            return verifyRules;
        }
        List<ReportVerifyRule> finalRule = new ArrayList<>(verifyRules.size());
        for (ReportVerifyRule verifyRule : verifyRules) {
            // 1、验证适用编报类型是否匹配
            ReportPeriodType reportPeriodType = dataSource.getReportPeriodType();
            // A rule applies only if one of its period types carries the same report period id as
            // the data source; for instance a rule listing ids 5 and 7 is kept for a report of
            // type 7 and skipped for a report of type 9.
            List<Long> periodTypeIdList = verifyRule.getPeriodTypeList()
                    .stream().map(ReportPeriodType::getReportPeriodId).collect(Collectors.toList());
            if (!periodTypeIdList.contains(reportPeriodType.getReportPeriodId())) {
                logger.info("ReportRuleCheckService.ruleCheck 适用编报类型不匹配, 规则:{}, 报表编报类型:{}-{}",
                        verifyRule.getId(), reportPeriodType.getId(), reportPeriodType.getNumber());
                continue;
            }
            // 2、验证编报主体是否匹配
            ReportVerifyRuleDimension orgDimension = getOrgDimension(verifyRule);
            boolean matchMember;
            // An organization dimension without members matches every organization; with members,
            // the DTO's org id must equal one of them. getOrgDimension throws when the rule has
            // dimensions but none of them is the organization, which aborts the whole filtering
            // call rather than skipping that rule.
            if (Objects.nonNull(orgDimension) && CollectionUtils.isNotEmpty(orgDimension.getMemberParams())) {
                matchMember = orgDimension.getMemberParams().stream().anyMatch(item -> item.getDimensionMemberId().equals(checkDTO.getOrgId()));
                if (!matchMember) {
                    logger.info("ReportRuleCheckService.ruleCheck 编报主体不匹配, 规则:{}, 报表编报主体:{}", verifyRule.getId(), orgDimension.getDimensionId());
                    continue;
                }
            }
            // 3、验证模版是否匹配, 当规则未选择模板时，不限制报表模板
            if (verifyRule.isTemplateCheck()) {
                // 当选择模版类型时，根据模版进行验证
                Set<String> numbers = verifyRule.getReportTemplateList().stream().map(ReportTemplate::getNumber).collect(Collectors.toSet());
                // Templates are compared by number, not by id, so a rule matches any template
                // carrying one of its listed numbers.
                ReportTemplate template = dataSource.getTemplate();
                if (!numbers.contains(template.getNumber())) {
                    logger.info("ReportRuleCheckService.ruleCheck 模板不匹配, 规则:{}, 报表模板:{}-{}", verifyRule.getId(), template.getId(), template.getName());
                    continue;
                }
            }
            finalRule.add(verifyRule);
        }
        return finalRule;
    }

    /**
     * Expects checkDTO to hold the filtered rules and the data source; when the DTO has no system,
     * it is loaded from the template's system id. The system is published in FpmContext before any
     * rule runs because getReportData reads it from there, and the context is cleared after the
     * loop. Every rule is evaluated even after an earlier one fails, and the returned list holds
     * only failed notices in rule order, so an empty list means every rule passed.
     */
    @Override
    public List<ReportVerifyRuleNotifyDTO> ruleCheck(ReportRuleCheckDTO checkDTO) {
        List<ReportVerifyRule> verifyRules = checkDTO.getVerifyRules();
        ReportDataSource dataSource = checkDTO.getDataSource();

        List<ReportVerifyRuleNotifyDTO> notifys = new ArrayList<>(16);

        if (Objects.isNull(checkDTO.getSystem())) {
            checkDTO.setSystem(dimensionRepository.loadSystem(dataSource.getTemplate().getSystemId()));
        }
        // The key fundSystem must match the lookup in getReportData.
        FpmContext.get().put("fundSystem", checkDTO.getSystem());
        try {

        if (dataSource instanceof Report) {
            logger.info("ReportRuleCheckService.ruleCheck 开始检测报表数据，当前报表:{}, 规则数量：{}",
                    ((Report) dataSource).getNumber(), verifyRules.size());
        }
        if (dataSource instanceof PlanChangeReport) {
            logger.info("ReportRuleCheckService.ruleCheck 开始检测报表数据，当前报表:{}, 规则数量：{}",
                    ((PlanChangeReport) dataSource).getReportId(), verifyRules.size());
        }
        // Each rule gets a fresh notice from startCheck; passing notices are logged but not
        // returned.
        for (ReportVerifyRule verifyRule : verifyRules) {
            ReportVerifyRuleNotifyDTO notify = startCheck(checkDTO, verifyRule);
            if (notify.isPass()) {
                logger.info("ReportRuleCheckService.ruleCheck 校验通过，规则:{}, 左侧值:{} ,右侧值:{}",
                        notify.getRuleId(), notify.getLeftExpressResult(), notify.getRightExpressResult());
            } else {
                logger.info("ReportRuleCheckService.ruleCheck 校验未通过，规则:{}, 左侧值:{} ,右侧值:{}",
                        notify.getRuleId(), notify.getLeftExpressResult(), notify.getRightExpressResult());
                notifys.add(notify);
            }
        }

        } finally {
            FpmContext.get().clear();
        }
        return notifys;
    }


    /**
     * Wraps the report type id in a single-element list because the repository takes several
     * report types at once.
     */
    @Override
    public List<ReportVerifyRule> loadRule(Long systemId, Long reportTypeId) {
        return ruleRepository.load(systemId, Collections.singletonList(reportTypeId));
    }


    /**
     * Order matters: getAndConfirmDimensionRange appends the organization dimension to the rule's
     * left and right value lists, and setReportInfo sets the DTO's empty-report flag, both of
     * which the verify methods read later. The notice starts as passed, so an empty report list
     * returns a passing notice without any comparison. When the rule has only organization, period
     * and currency dimensions (pair flag true) the configured values are checked together;
     * otherwise each combination of the rule's non-organization dimensions is checked on its own.
     */
    private ReportVerifyRuleNotifyDTO startCheck(ReportRuleCheckDTO checkDTO, ReportVerifyRule verifyRule) {
        Pair<Boolean, List<ReportVerifyRuleDimension>> dimensionRange = getAndConfirmDimensionRange(checkDTO, verifyRule);
        // Null unless the rule is cross-table; in that case it holds the single offset period id
        // of the compared reports, and getCheckedReportPeriod throws when none can be found.
        List<Long> checkedReportPeriod = getCheckedReportPeriod(checkDTO.getReportPeriodId(), verifyRule, checkDTO.getSystem());
        List<ReportDataSource> checkReports = getReports(checkDTO);  // 获取校验方报表
        ReportVerifyRuleNotifyDTO result = initRuleNotify(verifyRule); // 初始化通知
        if (CollectionUtils.isEmpty(checkReports)) {
            logger.info("ReportRuleCheckService.startCheck checkReports is Empty");
            return result;
        }
        setDimensionMember(result, verifyRule); // 规则维度跟成员
        // 报表提交、保存使用
        setReportInfo(result, checkDTO, checkReports.get(0));
        if (dimensionRange.getLeft()) {
            // 规则完整枚举
            verifyDataByAdd(checkDTO, verifyRule, dimensionRange, checkedReportPeriod, checkReports, result);
        } else {
            // 需校验维度的所有组合
            verifyDataByOrder(checkDTO, verifyRule, dimensionRange, checkedReportPeriod, checkReports, result);
        }
        return result;
    }

    /**
     * Starts as passed so that every path below that does not set the flag reports success.
     */
    private ReportVerifyRuleNotifyDTO initRuleNotify(ReportVerifyRule verifyRule) {
        ReportVerifyRuleNotifyDTO result = new ReportVerifyRuleNotifyDTO();
        result.setPass(true);
        result.setRuleId(verifyRule.getId());
        result.setCheckEffect(verifyRule.getCheckEffect());
        return result;
    }


    /**
     * Collects member ids per dimension type for the notice, from the rule's left-side value
     * dimensions plus every rule dimension except the organization. When the rule has left-side
     * values, the rule dimensions are appended to that same list object, so the rule's own
     * left-side list grows; otherwise a new list is used.
     */
    private void setDimensionMember(ReportVerifyRuleNotifyDTO result, ReportVerifyRule verifyRule) {
        List<ReportVerifyRuleDimension> allDimension =  EmptyUtil.isNoEmpty(verifyRule.getCheckDimensionValue())
                ? verifyRule.getCheckDimensionValue() : new ArrayList<>(8);
        List<ReportVerifyRuleDimension> dimensionList = verifyRule.getDimensionList()
                .stream().filter(item -> DimensionType.ORG != (item.getDimsionEnums()))
                .collect(Collectors.toList());
        // 加上规则中除主体外的维度
        if (EmptyUtil.isNoEmpty(dimensionList)) {
            allDimension.addAll(dimensionList);
        }

        // Each setter receives a flat list of member ids of that type, possibly empty, and holding
        // an id twice when a type appears in both sources.
        result.setCurrencyDimensionId(getMemberByType(DimensionType.CURRENCY, allDimension));
        result.setPeriodDimensionId(getMemberByType(DimensionType.PERIOD, allDimension));
        result.setSubjectDimensionId(getMemberByType(DimensionType.SUBJECTS, allDimension));
        result.setSettlementTypeDimensionId(getMemberByType(DimensionType.SETTLEMENT_TYPE, allDimension));
        result.setCompanyDimensionId(getMemberByType(DimensionType.COMPANY, allDimension));
    }

    /**
     * Receives the first check report, which is the data source itself. For a Report the notice
     * gets its number and the ids of its company members. For a PlanChangeReport the referenced
     * report is loaded with its company members to fill the same two fields, and neither is set if
     * that load returns nothing.
     */
    private void setReportInfo(ReportVerifyRuleNotifyDTO result, ReportRuleCheckDTO checkDTO, ReportDataSource dataSource) {
        // 报表提交、保存使用
        result.setFromCommit(checkDTO.getFromCommit());
        result.setBatchCommit(checkDTO.getBatchCommit());
        result.setOrgName(checkDTO.getOrgName());
        result.setPeriodName(checkDTO.getReportPeriodName());
        if (dataSource instanceof Report) {
            Report report = (Report) dataSource;
            result.setReportNumber(report.getNumber());
            if (dataSource instanceof SumPlanReport) {
                SumPlanReport sumPlanReport = (SumPlanReport) dataSource;
                result.setReportNumber(sumPlanReport.getNumber());
            }
            List<Long> orgIds = report.getCompanyMemberList().stream().map(DimMember::getId).collect(Collectors.toList());
            result.setReportOrgDimensionId(orgIds);
        } else if (dataSource instanceof PlanChangeReport) {
            PlanChangeReport changeReport = (PlanChangeReport) dataSource;
            ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
            reportNeedPropDTO.setNeedCompanyMember(true);
            //加载简单实体
            List<Report> subReportList = reportRepository.loadSimpleReport(Collections.singleton(changeReport.getReportId()),
                    reportNeedPropDTO);
            if (EmptyUtil.isNoEmpty(subReportList)) {
                Report report = subReportList.get(0);
                result.setReportNumber(report.getNumber());
                List<Long> orgIds = report.getCompanyMemberList().stream().map(DimMember::getId).collect(Collectors.toList());
                result.setReportOrgDimensionId(orgIds);
            }
        }

        // A number set on the DTO replaces the one taken from the report.
        if (StringUtils.isNotEmpty(checkDTO.getNumber())) {
            // 指定编号时覆盖报表编号
            result.setReportNumber(checkDTO.getNumber());
        }

        // Marks the DTO as an empty report when the source has no rows; orderValidate and
        // computeAndSetResult then evaluate the rule over zero values instead of skipping it. This
        // method only sets the flag to true and never clears it.
        if (EmptyUtil.isEmpty(dataSource.getReportDataList())) {
            checkDTO.setEmptyReport(true);
        }
    }

    /**
     * Matches dimensions by the number of their type rather than by enum identity, then flattens
     * the member ids of every matching dimension.
     */
    private List<Long> getMemberByType(DimensionType type, List<ReportVerifyRuleDimension> dimensionList) {
        return dimensionList.stream().filter(item -> type.getNumber().equals(item.getDimsionEnums().getNumber()))
                .map(ReportVerifyRuleDimension::getMemberParams)
                .flatMap(Collection::stream)
                .map(ReportVerifyRuleDimensionMember::getDimensionMemberId)
                .collect(Collectors.toList());
    }


    /**
     * Evaluates the rule's configured left and right member values as one comparison. For a
     * within-table rule both sides read the current report. For a cross-table rule the right side
     * reads enabled reports of the same organization in the offset period that share the current
     * template's type and main-table flag. Missing comparison reports fail the rule with a warning
     * instead of passing it.
     */
    private void verifyDataByAdd(ReportRuleCheckDTO checkDTO, ReportVerifyRule verifyRule, Pair<Boolean, List<ReportVerifyRuleDimension>> dimensionRange, List<Long> periodIds, List<ReportDataSource> checkReports, ReportVerifyRuleNotifyDTO result) {
        ReportDataSource dataSource = checkDTO.getDataSource();
        // 报表金额单位
        AmountUnit amountUnit = dataSource.getTemplate().getAmountUnit();

        // 被校验报表按模板类型及主表过滤
        TemplateType templateType = dataSource.getTemplate().getTemplateType();
        boolean mainTable = dataSource.getTemplate().isMainTable();
        List<ReportDataSource> checkedReports;
        if (checkBetweenTable(verifyRule)) {
            // The query uses the DTO's org id, the current template's system and the period ids
            // from getCheckedReportPeriod, limited to enabled reports.
            checkedReports = getReports(checkDTO.getOrgId(), checkDTO.getDataSource(), periodIds, ReportStatus.ENABLE);
            // Sets a localized warning naming the checked report type, with an empty name when the
            // rule has none, marks the notice as a warning and as not passed, and stops.
            if (CollectionUtils.isEmpty(checkedReports)) {
                logger.info("ReportRuleCheckService.ruleCheck 校验未通过，规则:{},校验类型:{},期间范围下无可用报表 跳过校验",
                        verifyRule.getId(), verifyRule.getCheckType().getValue());
                String checkedReportTypeName = EmptyUtil.isNoEmpty(verifyRule.getCheckedReportPeriodType())
                        ? verifyRule.getCheckedReportPeriodType().getName() : "";
                result.setWarnMsg(String.format(ResManager.loadKDString("被检验的编报类型“%1$s”不存在已生效的资金计划，请检查。", "ReportRuleCheckService_2", "tmc-fpm-business", new Object[0]), checkedReportTypeName));
                result.setWarnNotify(true);
                result.setPass(false);
                return;
            }
            // Only reports built on the same template type and with the same main-table flag as
            // the current one are compared; if this removes all of them the same warning is
            // raised.
            checkedReports = checkedReports.stream()
                    .filter(item -> item.getTemplate().getTemplateType() == templateType)
                    .filter(item -> item.getTemplate().isMainTable() == mainTable)
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(checkedReports)) {
                logger.info("ReportRuleCheckService.ruleCheck 校验通过，规则:{},校验类型:{},过滤主表后为空 跳过校验",
                        verifyRule.getId(), verifyRule.getCheckType().getValue());
                String checkedReportTypeName = EmptyUtil.isNoEmpty(verifyRule.getCheckedReportPeriodType())
                        ? verifyRule.getCheckedReportPeriodType().getName() : "";
                result.setWarnMsg(String.format(ResManager.loadKDString("被检验的编报类型“%1$s”不存在已生效的资金计划，请检查。", "ReportRuleCheckService_2", "tmc-fpm-business", new Object[0]), checkedReportTypeName));
                result.setWarnNotify(true);
                result.setPass(false);
                return;
            }

        } else {
            checkedReports = checkReports;
        }
        // 包含币别维度直接校验，不包含则按币别逐个校验
        if (isContainCurrency(dimensionRange)) {
            validate(checkDTO, verifyRule, periodIds, result, amountUnit, checkReports, checkedReports);
        } else {
            // 跟据币别校验
            validateOrderByCurrency(checkDTO, verifyRule, periodIds, result, amountUnit, checkReports, checkedReports);
        }
    }

    /**
     * Compares left and right separately for every combination of the range's dimension members
     * that are visible in the current template. No visible combination means the rule passes. The
     * cross-table loading and warning steps mirror verifyDataByAdd.
     */
    private void verifyDataByOrder(ReportRuleCheckDTO checkDTO, ReportVerifyRule verifyRule, Pair<Boolean, List<ReportVerifyRuleDimension>> dimensionRange, List<Long> periodIds, List<ReportDataSource> checkReports, ReportVerifyRuleNotifyDTO result) {
        // 正序排列
        Set<List<ReportVerifyRuleDimensionMember>> circulateMembers = filterAndCirculateMembers(dimensionRange.getRight(), checkReports);
        if (CollectionUtils.isEmpty(circulateMembers)) {
            result.setPass(true);
            return;
        }
        ReportDataSource dataSource = checkDTO.getDataSource();
        // 报表金额单位
        AmountUnit amountUnit = dataSource.getTemplate().getAmountUnit();

        // 过滤模板类型主表
        TemplateType templateType = dataSource.getTemplate().getTemplateType();
        boolean mainTable = dataSource.getTemplate().isMainTable();

        List<ReportDataSource> checkedReports;
        if (checkBetweenTable(verifyRule)) {
            checkedReports = getReports(checkDTO.getOrgId(), checkDTO.getDataSource(), periodIds, ReportStatus.ENABLE);
            if (EmptyUtil.isEmpty(checkedReports)) {
                logger.info("ReportRuleCheckService.ruleCheck 校验通过，规则:{},校验类型:{},期间范围下无可用报表 跳过校验",
                        verifyRule.getId(), verifyRule.getCheckType().getValue());
                String checkedReportTypeName = EmptyUtil.isNoEmpty(verifyRule.getCheckedReportPeriodType())
                        ? verifyRule.getCheckedReportPeriodType().getName() : "";
                result.setWarnMsg(String.format(ResManager.loadKDString("被检验的编报类型“%1$s”不存在已生效的资金计划，请检查。", "ReportRuleCheckService_2", "tmc-fpm-business", new Object[0]), checkedReportTypeName));
                result.setWarnNotify(true);
                result.setPass(false);
                return;
            }
            checkedReports = checkedReports.stream()
                    .filter(item -> item.getTemplate().getTemplateType() == templateType)
                    .filter(item -> item.getTemplate().isMainTable() == mainTable)
                    .collect(Collectors.toList());
            if (EmptyUtil.isEmpty(checkedReports)) {
                logger.info("ReportRuleCheckService.ruleCheck 校验通过，规则:{},校验类型:{},过滤主表后为空 跳过校验",
                        verifyRule.getId(), verifyRule.getCheckType().getValue());
                String checkedReportTypeName = EmptyUtil.isNoEmpty(verifyRule.getCheckedReportPeriodType())
                        ? verifyRule.getCheckedReportPeriodType().getName() : "";
                result.setWarnMsg(String.format(ResManager.loadKDString("被检验的编报类型“%1$s”不存在已生效的资金计划，请检查。", "ReportRuleCheckService_2", "tmc-fpm-business", new Object[0]), checkedReportTypeName));
                result.setWarnNotify(true);
                result.setPass(false);
                return;
            }

        } else {
            checkedReports = checkReports;
        }
        if (!isContainCurrency(dimensionRange)) {
            // Without a currency dimension in the range, each currency member of the system's
            // first currency dimension is checked in turn; currencyList.get(0) requires the system
            // to have at least one currency dimension.
            FundPlanSystem system = checkDTO.getSystem();
            List<Dimension> currencyList = system.getDimList().stream().filter(item -> (item.getDimType() == DimensionType.CURRENCY))
                    .collect(Collectors.toList());
            Dimension dimension = currencyList.get(0);
            // 跟据币别维度顺序校验，直接返回
            for (DimMember dimMember : dimension.getAllDimMemberList()) {
                // A new member object per currency, carrying the dimension id so that the left and
                // right filters can match it to a template dimension.
                ReportVerifyRuleDimensionMember member = new ReportVerifyRuleDimensionMember();
                member.setDimensionId(dimension.getId());
                member.setDimensionMemberId(dimMember.getId());
                member.setDimensionMemberName(dimMember.getName());
                // 记录当前校验的币别
                result.setCurrencyDimensionId(Lists.newArrayList(dimMember.getId()));
                // 将币别维度赋上校验值
                circulateMembers.forEach(item -> item.add(member));
                orderValidate(checkDTO, verifyRule, periodIds, result, amountUnit, checkReports, checkedReports, circulateMembers);
                // Stops at the first failing currency; later currencies are not checked.
                if (!result.isPass()) {
                    return;
                }
                // 移除本次的币别成员，以便下次赋上下一个币别
                circulateMembers = circulateMembers.stream()
                        .map(item -> item.stream()
                                .filter(i -> !Objects.equals(i.getDimensionMemberId(), member.getDimensionMemberId()))
                                .collect(Collectors.toList()))
                        .collect(Collectors.toSet());
            }
            return;
        }

        // With currency already in the range, one pass over the combinations covers all
        // currencies.
        orderValidate(checkDTO, verifyRule, periodIds, result, amountUnit, checkReports, checkedReports, circulateMembers);
    }

    /**
     * Checks each combination with the first check report, the current data source, on the left
     * and all checked reports on the right, stopping at the first failure. For a report with data,
     * a combination with no rows on either side is skipped and cannot fail the rule; for an empty
     * report every combination reaches computeAndSetResult.
     */
    private void orderValidate(ReportRuleCheckDTO checkDTO, ReportVerifyRule verifyRule, List<Long> periodIds, ReportVerifyRuleNotifyDTO result, AmountUnit amountUnit, List<ReportDataSource> checkReports, List<ReportDataSource> checkedReports, Set<List<ReportVerifyRuleDimensionMember>> circulateMembers) {
        // 左侧报表
        ReportDataSource reportDataSource = checkReports.get(0);
        // 跟据排列的维度进行过滤
        for (List<ReportVerifyRuleDimensionMember> circulateMember : circulateMembers) {
            List<ReportData> leftReportData = filterLeftReportData(checkDTO, verifyRule, reportDataSource, circulateMember);
            List<ReportData> rightReportData = filterRightReportData(checkDTO, verifyRule, periodIds, checkedReports, circulateMember);

            // 当前报表有数据时，左右其中一个为空直接跳过；报表无数据时直接进入校验
            boolean needCheckByZero = checkDTO.isEmptyReport();
            if (!needCheckByZero
                    && (CollectionUtils.isEmpty(leftReportData) || CollectionUtils.isEmpty(rightReportData))) {
                continue;
            }

            computeAndSetResult(checkDTO, verifyRule, result, amountUnit, leftReportData, rightReportData);

            if (!result.isPass()) {
                return;
            }
        }
    }

    /**
     * Collects the checked-side rows for one combination. When the rule configures right-side
     * values, each of their combinations is merged with the current one; otherwise the current
     * combination alone selects rows. Each checked report is queried only on the dimensions
     * visible in its own template, so a dimension it does not show is ignored instead of excluding
     * every row.
     */
    private List<ReportData> filterRightReportData(ReportRuleCheckDTO checkDTO, ReportVerifyRule verifyRule, List<Long> periodIds, List<ReportDataSource> checkedReports, List<ReportVerifyRuleDimensionMember> circulateMember) {
        List<ReportData> rightReportData = new ArrayList<>(10);
        List<ReportVerifyRuleDimension> checkedDimensionValue = verifyRule.getCheckedDimensionValue();
        if (EmptyUtil.isNoEmpty(checkedDimensionValue)) {
            // 按右侧表达维度值取数，成员笛卡儿组合
            List<List<ReportVerifyRuleDimensionMember>> members = checkedDimensionValue.stream().map(ReportVerifyRuleDimension::getMemberParams).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
            Set<List<ReportVerifyRuleDimensionMember>> circulate = circulate(members);
            for (List<ReportVerifyRuleDimensionMember> expressMemberRange : circulate) {
                // 维度组合 = 校验维度组合 + 右侧配置维度组合
                List<ReportVerifyRuleDimensionMember> rangeList = new ArrayList<>(circulateMember);
                rangeList.addAll(expressMemberRange);
                // On a repeated dimension id the first member wins, and the current combination is
                // listed first, so it overrides a right-side value for the same dimension; e.g.
                // combination {currency C1} plus right values {currency C2, subject S1} selects C1
                // and S1.
                Map<Long, Long> dimMap = rangeList.stream().collect(Collectors.toMap(ReportVerifyRuleDimensionMember::getDimensionId, ReportVerifyRuleDimensionMember::getDimensionMemberId, (a, b) -> a));
                for (ReportDataSource checkedReport : checkedReports) {
                    ReportTemplate template = checkedReport.getTemplate();
                    // 只按报表可见维度取数
                    List<Long> checkedReportDimIds = template.getAllTemplateDim().stream()
                            .filter(TemplateDim::isVisible)
                            .map(TemplateDim::getDimensionId)
                            .collect(Collectors.toList());
                    List<Long> checkedDimIds = new ArrayList<>(checkedReportDimIds.size());
                    List<Object> checkedMemberIds = new ArrayList<>(checkedReportDimIds.size());
                    // Report dimensions that the map has no member for are left out of the query
                    // instead of being matched against null.
                    checkedReportDimIds.forEach(i -> {
                        Long memId = dimMap.get(i);
                        if (EmptyUtil.isEmpty(memId)) {
                            return;
                        }
                        checkedDimIds.add(i);
                        checkedMemberIds.add(memId);
                    });
                    List<ReportData> currentCheckedData = checkedReport.getReportDataByDimInfo(checkedDimIds, checkedMemberIds);
                    if (EmptyUtil.isEmpty(currentCheckedData)) {
                        continue;
                    }
                    // Cross-table rows are mapped onto the single offset period; within-table rows
                    // onto the DTO's own report period.
                    Long periodId = checkBetweenTable(verifyRule) ? periodIds.get(0) : checkDTO.getReportPeriodId();
                    List<ReportData> reportData = getReportData(periodId, checkedReport, currentCheckedData, verifyRule);
                    rightReportData.addAll(reportData);
                }
            }
        } else {
            // 右侧没有单独配置值，直接跟据校验维度跟成员值取数
            Map<Long, Long> dimMap = circulateMember.stream().collect(Collectors.toMap(ReportVerifyRuleDimensionMember::getDimensionId, ReportVerifyRuleDimensionMember::getDimensionMemberId, (a, b) -> a));
            for (ReportDataSource checkedReport : checkedReports) {
                ReportTemplate template = checkedReport.getTemplate();
                // 只按报表可见维度取数
                List<Long> checkedReportDimIds = template.getAllTemplateDim().stream()
                        .filter(TemplateDim::isVisible)
                        .map(TemplateDim::getDimensionId)
                        .collect(Collectors.toList());
                List<Long> checkedDimIds = new ArrayList<>(checkedReportDimIds.size());
                List<Object> checkedMemberIds = new ArrayList<>(checkedReportDimIds.size());
                checkedReportDimIds.forEach(i -> {
                    Long memId = dimMap.get(i);
                    if (EmptyUtil.isEmpty(memId)) {
                        return;
                    }
                    checkedDimIds.add(i);
                    checkedMemberIds.add(memId);
                });
                List<ReportData> currentCheckedData = checkedReport.getReportDataByDimInfo(checkedDimIds, checkedMemberIds);
                if (EmptyUtil.isEmpty(currentCheckedData)) {
                    continue;
                }
                // 需要进行明细期间转换
                Long periodId = checkBetweenTable(verifyRule) ? periodIds.get(0) : checkDTO.getReportPeriodId();
                List<ReportData> reportData = getReportData(periodId, checkedReport, currentCheckedData, verifyRule);
                rightReportData.addAll(reportData);
            }
        }
        return rightReportData;
    }

    /**
     * Collects rows of the current report for one combination, querying only dimensions visible in
     * its template. When left-side values are configured, each of their combinations is appended
     * to the current one and queried separately, and all results are concatenated after mapping to
     * the report period.
     */
    private List<ReportData> filterLeftReportData(ReportRuleCheckDTO checkDTO, ReportVerifyRule verifyRule, ReportDataSource reportDataSource, List<ReportVerifyRuleDimensionMember> circulateMember) {
        List<ReportVerifyRuleDimension> checkDimensionValue = verifyRule.getCheckDimensionValue();
        List<ReportData> leftReportData = new ArrayList<>(reportDataSource.getReportDataList().size());
        // 只取模板可见维度
        ReportTemplate template = reportDataSource.getTemplate();
        Set<Long> dimIdSet = template.getAllTemplateDim().stream().filter(TemplateDim::isVisible).map(TemplateDim::getDimensionId).collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(checkDimensionValue)) {
            // 按左侧表达维度值取数
            List<List<ReportVerifyRuleDimensionMember>> members = checkDimensionValue.stream().map(ReportVerifyRuleDimension::getMemberParams).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
            //笛卡儿组合
            Set<List<ReportVerifyRuleDimensionMember>> circulate = circulate(members);

            for (List<ReportVerifyRuleDimensionMember> expressMemberRange : circulate) {
                // 维度组合 = 校验维度组合 + 左侧配置维度组合
                List<ReportVerifyRuleDimensionMember> rangeList = new ArrayList<>(circulateMember);
                rangeList.addAll(expressMemberRange);
                List<Long> dimensionIdList = new ArrayList<>(rangeList.size());
                List<Object> membersIdList = new ArrayList<>(rangeList.size());
                for (ReportVerifyRuleDimensionMember dimensionMember : rangeList) {
                    if(!dimIdSet.contains(dimensionMember.getDimensionId())) {
                        continue;
                    }
                    dimensionIdList.add(dimensionMember.getDimensionId());
                    membersIdList.add(dimensionMember.getDimensionMemberId());
                }

                List<ReportData> reportDataByDimInfo = reportDataSource.getReportDataByDimInfo(dimensionIdList, membersIdList);
                //必须对reportDataSource进行期间取值转换
                reportDataByDimInfo = getReportData(checkDTO.getReportPeriodId(), reportDataSource, reportDataByDimInfo, verifyRule);
                leftReportData.addAll(reportDataByDimInfo);
            }
        } else {
            // 用当前报表值代替
            List<Long> dimensionIdList = new ArrayList<>(circulateMember.size());
            List<Object> membersIdList = new ArrayList<>(circulateMember.size());
            for (ReportVerifyRuleDimensionMember dimensionMember : circulateMember) {
                if(!dimIdSet.contains(dimensionMember.getDimensionId())) {
                    continue;
                }
                dimensionIdList.add(dimensionMember.getDimensionId());
                membersIdList.add(dimensionMember.getDimensionMemberId());
            }
            // Without left-side values the combination alone selects rows, still limited to
            // visible template dimensions and mapped onto the DTO's report period.
            leftReportData = reportDataSource.getReportDataByDimInfo(dimensionIdList, membersIdList);
            leftReportData = getReportData(checkDTO.getReportPeriodId(), reportDataSource, leftReportData, verifyRule);
        }

        return leftReportData;
    }

    /**
     * Adds one currency dimension object to both the rule's left and right value lists, then for
     * each currency member of the system's first currency dimension gives it that single member
     * and runs validate, stopping at the first failure. The object is reused with its member list
     * replaced each time, so the rule lists see the current currency without being rebuilt, and it
     * stays in the rule's lists after the method returns.
     */
    private void validateOrderByCurrency(ReportRuleCheckDTO checkDTO, ReportVerifyRule verifyRule, List<Long> periodIds, ReportVerifyRuleNotifyDTO result, AmountUnit amountUnit, List<ReportDataSource> checkReports, List<ReportDataSource> checkedReports) {
        // 获取币别维度
        FundPlanSystem system = checkDTO.getSystem();
        List<Dimension> currencyList = system.getDimList().stream().filter(item -> (item.getDimType() == DimensionType.CURRENCY))
                .collect(Collectors.toList());
        Dimension dimension = currencyList.get(0);
        // 跟据币别维度顺序校验，不通过即返回
        ReportVerifyRuleDimension currency = new ReportVerifyRuleDimension();
        currency.setDimensionId(dimension.getId());
        currency.setDimensionName(dimension.getName());
        currency.setDimsionEnums(DimensionType.CURRENCY);
        verifyRule.getCheckDimensionValue().add(currency);
        verifyRule.getCheckedDimensionValue().add(currency);
        for (DimMember dimMember : dimension.getAllDimMemberList()) {
            List<ReportVerifyRuleDimensionMember> memberParams = new ArrayList<>();
            ReportVerifyRuleDimensionMember member = new ReportVerifyRuleDimensionMember();
            member.setDimensionId(dimension.getId());
            member.setDimensionMemberId(dimMember.getId());
            member.setDimensionMemberName(dimMember.getName());
            memberParams.add(member);
            currency.setMemberParams(memberParams);
            result.setCurrencyDimensionId(Lists.newArrayList(dimMember.getId()));
            validate(checkDTO, verifyRule, periodIds, result, amountUnit, checkReports, checkedReports);
            if (!result.isPass()) {
                return;
            }
        }
    }

    /**
     * Compares all configured left-side combinations against all right-side combinations in one
     * computation. Left combinations are limited to dimensions visible in the current report's
     * template; if none remain the rule passes without reading data. Right combinations are
     * limited by the checked reports' templates and read in the offset period for cross-table
     * rules.
     */
    private void validate(ReportRuleCheckDTO checkDTO, ReportVerifyRule verifyRule, List<Long> periodIds, ReportVerifyRuleNotifyDTO result, AmountUnit amountUnit, List<ReportDataSource> checkReports, List<ReportDataSource> checkedReports) {
        // 跟据模板剔除不存在的模板维度
        Set<List<ReportVerifyRuleDimensionMember>> leftMembers = filterAndCirculateMembers(verifyRule.getCheckDimensionValue(), checkReports);
        if (CollectionUtils.isEmpty(leftMembers)) {
            logger.info("ReportRuleCheckService.ruleCheck 校验通过，规则:{},校验类型:{}, 校验方根据模板维度过滤后为空",
                    verifyRule.getId(), verifyRule.getCheckType().getValue());
            result.setPass(true);
            return;
        }
        List<ReportData> leftReportData = getReportDataByMembers(checkReports, leftMembers, checkDTO.getReportPeriodId(), verifyRule);

        // An empty right set is not an early pass: the right formula is then evaluated over no
        // rows.
        Set<List<ReportVerifyRuleDimensionMember>> rightMembers = filterAndCirculateMembers(verifyRule.getCheckedDimensionValue(), checkedReports);
        Long rightPeriodId = checkBetweenTable(verifyRule) ? periodIds.get(0) : checkDTO.getReportPeriodId();
        List<ReportData> rightReportData = getReportDataByMembers(checkedReports, rightMembers, rightPeriodId, verifyRule);

        computeAndSetResult(checkDTO, verifyRule, result, amountUnit, leftReportData, rightReportData);
    }


    /**
     * Looks only at the range's list: the left-side values for full-enumeration rules, or the
     * non-organization rule dimensions otherwise.
     */
    private static boolean isContainCurrency(Pair<Boolean, List<ReportVerifyRuleDimension>> dimensionRange) {
        List<ReportVerifyRuleDimension> allDimension = dimensionRange.getRight();
        return allDimension.stream().anyMatch(item -> item.getDimsionEnums() == DimensionType.CURRENCY);
    }

    /**
     * Passes without evaluating when both sides have no rows, unless the rule is within-table and
     * the current report is empty; then both formulas run with every variable at zero. Otherwise
     * left minus right is compared with the rule's tolerance according to the relation type.
     */
    private void computeAndSetResult(ReportRuleCheckDTO checkDTO, ReportVerifyRule verifyRule, ReportVerifyRuleNotifyDTO result, AmountUnit amountUnit, List<ReportData> leftReportData, List<ReportData> rightReportData) {
        FundPlanSystem system = checkDTO.getSystem();
        boolean needCheckByZero = !checkBetweenTable(verifyRule) && checkDTO.isEmptyReport();
        boolean filterDataEmpty = CollectionUtils.isEmpty(leftReportData) && CollectionUtils.isEmpty(rightReportData);
        if (!needCheckByZero && filterDataEmpty) {
            result.setPass(true);
            logger.info("ReportRuleCheckService.ruleCheck 规则:{},校验类型:{}, 左右两侧取值为空，跳过校验",
                    verifyRule.getId(), verifyRule.getCheckType().getValue());
            return;
        }

        BigDecimal leftValue = addValueThenGetValueByExpress(system, verifyRule.getValueFormulaValue(), amountUnit, leftReportData);
        BigDecimal rightValue = addValueThenGetValueByExpress(system, verifyRule.getValuedFormulaValue(), amountUnit, rightReportData);
        boolean finalResult = false;
        ReportVerifyDataRelTypeEnum formulaType = verifyRule.getFormulaType();
        // Example with tolerance 1: left 100 and right 99.5 pass EQ (0.5 is at most 1) and fail
        // NOT_EQ; LT and LT_EQ both accept any difference up to the tolerance, so 100.8 against
        // 100 passes; GT needs the difference above the tolerance, so 101 against 100 fails and
        // 101.5 passes. A relation not listed leaves the result false.
        switch (formulaType) {
            case EQ:
                finalResult = leftValue.subtract(rightValue).abs().compareTo(verifyRule.getTolerance()) <= 0;
                break;
            case LT:
            case LT_EQ:
                finalResult = leftValue.subtract(rightValue).compareTo(verifyRule.getTolerance()) <= 0;
                break;
            case GT:
                finalResult = leftValue.subtract(rightValue).compareTo(verifyRule.getTolerance()) > 0;
                break;
            case GT_EQ:
                finalResult = leftValue.subtract(rightValue).compareTo(verifyRule.getTolerance()) >= 0;
                break;
            case NOT_EQ:
                finalResult = leftValue.subtract(rightValue).abs().compareTo(verifyRule.getTolerance()) > 0;
                break;
            default:
                break;
        }
        // Both values are stored even on success, so a passing notice still carries the last
        // compared amounts.
        result.setLeftExpressResult(leftValue);
        result.setRightExpressResult(rightValue);
        result.setPass(finalResult);
        logger.info("ReportRuleCheckService.ruleCheck 规则:{},校验类型:{},校验结果:{},左侧值:{},右侧值:{},表达式:{}",
                verifyRule.getId(), verifyRule.getCheckType().getValue(), finalResult, leftValue, rightValue, formulaType.getCode());
    }

    /**
     * For each member combination gathers the matching rows across all given reports, then maps
     * them onto periods using the first report's period setup for every report. Combinations with
     * no rows are skipped, and an empty combination set yields an empty list.
     */
    private List<ReportData> getReportDataByMembers(List<ReportDataSource> checkReports, Set<List<ReportVerifyRuleDimensionMember>> circulateMembers, Long reportPeriodId, ReportVerifyRule verifyRule) {
        ReportDataSource reportDataSource = checkReports.get(0);
        List<ReportData> resultData = new ArrayList<>(16);
        for (List<ReportVerifyRuleDimensionMember> memberList : circulateMembers) {
            List<Long> targetDimIdList = memberList.stream().map(ReportVerifyRuleDimensionMember::getDimensionId).collect(Collectors.toList());
            List<Object> targetDimValList = memberList.stream().map(ReportVerifyRuleDimensionMember::getDimensionMemberId).collect(Collectors.toList());
            // 所有报表中符合指定维度的报表行
            List<ReportData> reportDataList = checkReports.stream().map(item -> item.getReportDataByDimInfo(targetDimIdList, targetDimValList))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());

            if (CollectionUtils.isEmpty(reportDataList)) {
                continue;
            }
            // 按期间取明细数据
            List<ReportData> detailReportData = getReportData(reportPeriodId, reportDataSource, reportDataList, verifyRule);
            resultData.addAll(detailReportData);
        }
        return resultData;
    }


    /**
     * Narrows rows to the requested period. The FundPlanSystem comes from FpmContext, so this
     * depends on ruleCheck having published it; the detail-period branch dereferences it. When the
     * source's report type has no detail period type, rows carrying reportPeriodId among their
     * dimension values are kept. Otherwise rows are taken from the detail periods under
     * reportPeriodId, and when there are none the result is empty.
     */
    private List<ReportData> getReportData(Long reportPeriodId, ReportDataSource reportDataSource, List<ReportData> reportDataList, ReportVerifyRule verifyRule) {
        FundPlanSystem system = FpmContext.get().get("fundSystem", FundPlanSystem.class);
        List<ReportData> detailReportData = new ArrayList<>();
        PeriodType detailPeriodType = reportDataSource.getReportPeriodType().getDetailPeriodType();
        if (EmptyUtil.isEmpty(detailPeriodType)) {
            detailReportData = reportDataList.stream().filter(item -> item.getDimValList().contains(reportPeriodId)).collect(Collectors.toList());
        } else {
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            List<DimMember> memberList = subjectDim.getAllDimMemberList();
            // Subject members with a period direction are the opening and closing balance
            // subjects; below, within-table reads take them from one detail period only.
            Set<Long> periodBeginEndSubjectId = memberList.stream()
                    .map(AccountMember.class::cast)
                    .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()))
                    .map(DimMember::getId)
                    .collect(Collectors.toSet());
            List<PeriodMember> periodMemberList = reportDataSource.getPeriodMemberList();
            // Children of the source's period members that have the detail period type, kept when
            // their parent is reportPeriodId or they have no parent id, newest start date first.
            // Example: a monthly report with weekly detail gives weeks W4, W3, W2, W1 in that
            // order.
            List<PeriodMember> detailPeriodMember = periodMemberList
                    .stream()
                    .map(DimMember::getAllChildMember)
                    .flatMap(Collection::stream)
                    .map(item -> (PeriodMember) item)
                    .filter(item -> item.getPeriodType() == detailPeriodType)
                    .filter(item -> {
                        if (Objects.nonNull(item.getParentId())) {
                            return item.getParentId().equals(reportPeriodId);
                        }
                        return true;
                    })
                    .sorted(Comparator.comparing(PeriodMember::getStartDate).reversed())
                    .collect(Collectors.toList());

            if (!CollectionUtils.isEmpty(detailPeriodMember)) {
                // Cross-table reads sum every detail period. Within-table reads take balance
                // subjects from the first entry, W4 in the example, and all other subjects from
                // every week.
                if (checkBetweenTable(verifyRule)) {
                    // 跨表校验取所有明细期间的数据
                    addAllPeriodReportData(reportDataList, detailReportData, detailPeriodMember);
                } else {
                    // 期初期末科目只取最后一个明细期间，其他科目取所有明细期间
                    List<ReportData> beginEndReportDataList = reportDataList.stream()
                            .filter(item -> periodBeginEndSubjectId.contains((Long) item.getDimValByDimensionId(subjectDim.getId())))
                            .collect(Collectors.toList());
                    addLastPeriodReportData(beginEndReportDataList, detailReportData, detailPeriodMember);

                    List<ReportData> otherReportDataList = reportDataList.stream()
                            .filter(item -> !periodBeginEndSubjectId.contains((Long) item.getDimValByDimensionId(subjectDim.getId())))
                            .collect(Collectors.toList());
                    addAllPeriodReportData(otherReportDataList, detailReportData, detailPeriodMember);
                }
            }
        }
        return detailReportData;
    }

    /**
     * Relies on the list being sorted newest first, so index 0 is the latest detail period; the
     * caller has already checked that the list is not empty.
     */
    private void addLastPeriodReportData(List<ReportData> reportDataList, List<ReportData> detailReportData, List<PeriodMember> detailPeriodMember) {
        Long periodId = detailPeriodMember.get(0).getId();
        List<ReportData> reportData = reportDataList.stream().filter(item -> item.getDimValList().contains(periodId)).collect(Collectors.toList());
        detailReportData.addAll(reportData);
    }

    /**
     * Output is grouped by detail period in list order, newest first.
     */
    private void addAllPeriodReportData(List<ReportData> reportDataList, List<ReportData> detailReportData, List<PeriodMember> detailPeriodMember) {
        for (PeriodMember periodMember : detailPeriodMember) {
            List<ReportData> reportData = reportDataList.stream().filter(item -> item.getDimValList().contains(periodMember.getId())).collect(Collectors.toList());
            detailReportData.addAll(reportData);
        }
    }


    // 过滤当前维度中当前存在模板维度的集合，并做笛卡儿成员排列组合
    private Set<List<ReportVerifyRuleDimensionMember>> filterAndCirculateMembers(List<ReportVerifyRuleDimension> dimensionRange, List<ReportDataSource> reportList) {
        // 防止 配置的维度 与 本次报表可见范围的模板维度不一致
        List<ReportVerifyRuleDimension> filterDimension = filterDimensionByTemplateSet(reportList, dimensionRange);
        // An empty set means no configured dimension is visible in these reports' templates, or
        // none of the visible ones has members.
        if (CollectionUtils.isEmpty(filterDimension)) {
            // 过滤后为空，代表当前维度都不存在
            return Collections.emptySet();
        }

        // 仅对有效的维度集合进行排列组合
        List<List<ReportVerifyRuleDimensionMember>> members = filterDimension.stream().map(ReportVerifyRuleDimension::getMemberParams).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        // Dimensions without members are dropped before combining because circulate divides by
        // each list's size.
        if (CollectionUtils.isEmpty(members)) {
            return Collections.emptySet();
        }
        return circulate(members);
    }

    // 过滤当前维度中有效的维度
    private List<ReportVerifyRuleDimension> filterDimensionByTemplateSet(List<ReportDataSource> reportList, List<ReportVerifyRuleDimension> right) {
        // A dimension counts as present when it is visible in the template of any report in the
        // list, not necessarily in all of them.
        List<TemplateDim> reportAllTemplate = reportList
                .stream()
                .map(item -> item.getTemplate().getAllTemplateDim())
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        List<Long> reportAllTemplateExistDimension = reportAllTemplate
                .stream()
                .filter(TemplateDim::isVisible)
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toList());

        return right.stream().filter(item -> reportAllTemplateExistDimension.contains(item.getDimensionId())).collect(Collectors.toList());
    }

    /**
     * Evaluates one side's formula. A variable type is computed only when its value string occurs
     * in the formula text, by plain substring test. Its value is first summed from the matching
     * amount column of the rows; when that sum is zero it is taken from rows carrying the system's
     * metric member of the corresponding metric type. Amounts are converted from the template's
     * unit to AmountUnitEnum.ONE before binding, which requires the two unit enums to share
     * constant names.
     */
    private BigDecimal addValueThenGetValueByExpress(FundPlanSystem system, String valueFormulaValue, AmountUnit amountUnit, List<ReportData> reportData) {
        Expr expr = FormulaEngine.parseFormula(valueFormulaValue);
        Map<String, Object> variableMap = new HashMap<>(16);
        for (ReportValueFormulaTypeEnum typeEnum : ReportValueFormulaTypeEnum.values()) {
            if (!valueFormulaValue.contains(typeEnum.getValue())) {
                continue;
            }

            BigDecimal value = BigDecimal.ZERO;
            //先取报表列数，取不到值再取指标行值
            value = getReportDataValueV1(reportData, typeEnum, value);
            // A zero column total, whether from no rows or from amounts that cancel or are zero,
            // triggers the metric-row lookup.
            if (value.compareTo(BigDecimal.ZERO) == 0) {
                TemplateMetricType templateMetricType = MetricValueUtils.switchType(typeEnum);
                Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
                // Takes the first metric member whose template metric type matches; with none, the
                // variable stays zero and a log line is written.
                MetricMember metricMember = metricDim.getAllDimMemberList().stream()
                        .map(item -> (MetricMember) item)
                        .filter(item -> templateMetricType == item.getTemplateMetricType())
                        .findFirst()
                        .orElse(null);
                if (Objects.nonNull(metricMember)) {
                    List<ReportData> reportDataByMetricType = reportData.stream()
                            .filter(item -> item.getDimValList().contains(metricMember.getId()))
                            .collect(Collectors.toList());
                    value = getReportDataValueV2(reportDataByMetricType, typeEnum, value);
                } else {
                    logger.info("ReportRuleCheckService metric value is null, system id:{}", system.getId());
                }
            }
            //将值转成以元为单位
            value = AmountUtil.convert(AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), AmountUnitEnum.ONE, value);
            variableMap.put(typeEnum.getValue(), value);
        }

        Object result;
        // Arithmetic and formula errors during evaluation count as a zero result; any other
        // exception is rethrown as KDBizException with its message, which aborts ruleCheck.
        try {
            result = FormulaEngine.execExcelFormula(expr, variableMap);
        } catch (Exception ex) {
            if (ex instanceof ArithmeticException) {
                // 计算异常时按0处理
                result = BigDecimal.ZERO;
            } else if (ex instanceof FormulaException) {
                // 公式执行异常时按0处理
                result = BigDecimal.ZERO;
            } else {
                throw new KDBizException(ex.getMessage());
            }
        }
        // Row ids are logged for tracing; a row without an id contributes an empty entry.
        if (CollectionUtils.isNotEmpty(reportData)) {
            List<String> idList = reportData.stream().map(item -> {
                if (Objects.nonNull(item) && Objects.nonNull(item.getId())) {
                    return item.getId().toString();
                }
                return "";
            }).collect(Collectors.toList());
            logger.info("ReportRuleCheckService.ruleCheck 当前reportDataListsId: {}", String.join(",", idList));
        }
        logger.info("ReportRuleCheckService.ruleCheck 表达式解析结果:{}, 当前表达式:{}", result, valueFormulaValue);
        // The result passes through its string form, so a numeric result becomes a BigDecimal, and
        // a null result becomes zero.
        return Optional.ofNullable(result).map(o -> new BigDecimal(o.toString())).orElse(BigDecimal.ZERO);
    }

    /**
     * Used for metric rows: for the five quota types sums each row's generic value cast to
     * BigDecimal; for PLAN_QUOTA a change row contributes its current adjustment amount instead.
     * Null values are skipped, no rows give zero, and types not listed return the incoming value
     * unchanged.
     */
    private static BigDecimal getReportDataValueV2(List<ReportData> reportData, ReportValueFormulaTypeEnum typeEnum, BigDecimal value) {
        switch (typeEnum) {
            case REPORT_QUOTA:
            case ORIGIN_QUOTA:
            case EXECUTED_QUOTA:
            case PLAN_TEM_QUOTA:
            case PRE_QUOTA:
                value = reportData.stream().map(ReportData::getValue).filter(Objects::nonNull)
                        .map(item -> (BigDecimal) item)
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);
                break;
            case PLAN_QUOTA:
                value = reportData.stream().map(item -> {
                    // 变更数据取本次调整金额
                    if (item instanceof ReportChangeData) {
                        return ((ReportChangeData) item).getCurrentAdjustAmt();
                    }
                    //校验方案，只校验指标上的数据
                    return item.getValue();
                }).filter(Objects::nonNull)
                        .map(item -> (BigDecimal) item)
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Sums the amount column that matches the formula variable type, skipping nulls, with zero for
     * no rows; types not listed return the incoming value unchanged.
     */
    private BigDecimal getReportDataValueV1(List<ReportData> reportData, ReportValueFormulaTypeEnum typeEnum, BigDecimal value) {
        switch (typeEnum) {
            case REPORT_QUOTA:
                value = reportData.stream().map(ReportData::getReportPlanAmt)
                        .filter(Objects::nonNull)
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);
                break;
            case ORIGIN_QUOTA:
                value = reportData.stream().map(ReportData::getOriginalPlanAmt)
                        .filter(Objects::nonNull)
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);
                break;
            case EXECUTED_QUOTA:
                value = reportData.stream().map(ReportData::getActAmt)
                        .filter(Objects::nonNull)
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);
                break;
            case PLAN_TEM_QUOTA:
                value = reportData.stream().map(ReportData::getPlanReferenceAmt)
                        .filter(Objects::nonNull)
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);
                break;
            case PRE_QUOTA:
                value = reportData.stream().map(ReportData::getLockAmt)
                        .filter(Objects::nonNull)
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);
                break;
            case PLAN_QUOTA:
                // 同一维度组合下有变更数据的只取变更数据
                Map<EvalDimensionCombination, ReportData> reportDataGroup = reportData.stream()
                        .collect(Collectors.toMap(EvalDimensionCombination::getEvalDimensionCombinationByReportData, v -> v, (a, b) -> {
                            if (a instanceof ReportChangeData) {
                                return a;
                            }
                            if (b instanceof ReportChangeData) {
                                return b;
                            }
                            return a;
                        }));
                value = reportDataGroup.values().stream().map(item -> {
                    // 变更数据取调整后金额
                    if (item instanceof ReportChangeData) {
                        return ((ReportChangeData) item).getAdjustedPlanAmt();
                    }
                    return item.getPlanAmt();
                }).filter(Objects::nonNull)
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);
                break;
            default:
                break;
        }
        return value;
    }

    // 获取校验方的所有维度，并确定是完整枚举还是按维度组合校验
    private Pair<Boolean, List<ReportVerifyRuleDimension>> getAndConfirmDimensionRange(ReportRuleCheckDTO checkDTO, ReportVerifyRule verifyRule) {
        // Organization, period and currency are the fixed dimensions. When the rule has no other
        // dimension, the pair's flag is true and its list is the rule's own left-side value list;
        // otherwise the flag is false and the list holds the rule dimensions except the
        // organization.
        List<String> fixedDimension = new ArrayList<>(8);
        fixedDimension.add(DimensionType.ORG.getNumber());
        fixedDimension.add(DimensionType.PERIOD.getNumber());
        fixedDimension.add(DimensionType.CURRENCY.getNumber());

        // 统计非固定维度数量
        long count = verifyRule.getDimensionList().stream()
                .filter(item -> !fixedDimension.contains(item.getDimsionEnums().getNumber()))
                .count();

        List<ReportVerifyRuleDimension> leftDimension = verifyRule.getCheckDimensionValue();
        List<ReportVerifyRuleDimension> rightDimension = verifyRule.getCheckedDimensionValue();
        boolean exist = count == 0;
        List<ReportVerifyRuleDimension> dimensionList = verifyRule.getDimensionList().stream().filter(item -> DimensionType.ORG != (item.getDimsionEnums())).collect(Collectors.toList());
        // 主体维度独立加入
        setOrgDimension(verifyRule, checkDTO, leftDimension, rightDimension);
        // setOrgDimension runs before the pair is built and appends to the same left-side list
        // object, so in the true case the returned list already contains any organization
        // dimension it added.
        return Pair.of(exist, exist ? leftDimension : dimensionList);
    }


    /**
     * Appends the organization dimension to both sides of the rule so that left and right rows are
     * limited to the same organization; orgList.get(0) requires the rule to define an organization
     * dimension. For a summary plan report a one-member copy holding the report's first company
     * member is used instead of the configured members. Otherwise nothing is added when the rule
     * lists no organization members or the template places the organization dimension on the page.
     */
    private void setOrgDimension(ReportVerifyRule verifyRule, ReportRuleCheckDTO checkDTO, List<ReportVerifyRuleDimension> leftDimension, List<ReportVerifyRuleDimension> rightDimension) {
        ReportDataSource dataSource = checkDTO.getDataSource();
        ReportTemplate template = dataSource.getTemplate();
        List<ReportVerifyRuleDimension> orgList = verifyRule.getDimensionList().stream()
                .filter(item -> DimensionType.ORG == item.getDimsionEnums())
                .collect(Collectors.toList());
        ReportVerifyRuleDimension orgDimension = orgList.get(0);

        // 汇总表只取本报表的主体
        if (dataSource instanceof SumPlanReport) {
            OrgMember reportOrg = ((SumPlanReport) dataSource).getCompanyMemberList().get(0);
            ReportVerifyRuleDimension orgSumDimension = new ReportVerifyRuleDimension();
            orgSumDimension.setDimensionId(orgDimension.getDimensionId());
            orgSumDimension.setDimensionName(orgDimension.getDimensionName());
            List<ReportVerifyRuleDimensionMember> memberParams = new ArrayList<>(8);
            ReportVerifyRuleDimensionMember member = new ReportVerifyRuleDimensionMember();
            member.setDimensionMemberId(reportOrg.getId());
            member.setDimensionMemberName(reportOrg.getName());
            member.setDimensionId(orgDimension.getDimensionId());
            memberParams.add(member);
            orgSumDimension.setMemberParams(memberParams);
            orgSumDimension.setDimsionEnums(DimensionType.ORG);
            leftDimension.add(orgSumDimension);
            rightDimension.add(orgSumDimension);
            return;
        }

        // 没有配置组织，则跳过
        if (CollectionUtils.isEmpty(orgDimension.getMemberParams())) {
            return;
        }

        // 主体维度在页面上时不用设置
        List<TemplateDim> orgTemplateDim = template.getAllTemplateDim()
                .stream()
                .filter(item -> item.getDimensionId().equals(orgDimension.getDimensionId()))
                .collect(Collectors.toList());
        // get(0) requires the current template to contain the organization dimension.
        DimLocation location = orgTemplateDim.get(0).getLocation();
        if (location == DimLocation.PAGE) {
            return;
        }
        leftDimension.add(orgDimension);
        rightDimension.add(orgDimension);
    }

    // 校验方只有当前报表一张
    private List<ReportDataSource> getReports(ReportRuleCheckDTO checkDTO) {
        // Both branches return a new single-element list holding the DTO's data source, so
        // checkReports.get(0) elsewhere refers to the report being checked.
        if (checkDTO.getDataSource() instanceof PlanChangeReport) {
            return Lists.newArrayList(checkDTO.getDataSource());
        }
        return Lists.newArrayList(checkDTO.getDataSource());
    }


    // 被校验方可能存在多张报表，按主体、期间查询对应的已生效报表
    private List<ReportDataSource> getReports(Long orgId, ReportDataSource dataSource, List<Long> reportPeriodIds, ReportStatus status) {
        // Builds the query from the current template's system, the given org, the offset period
        // ids and the requested status. Summary plan sources look for summary plans and every
        // other source for ordinary report plans; the loaded reports are copied into a new list.
        ReportQDTO reportQuery = new ReportQDTO();
        reportQuery.setBodySysId(dataSource.getTemplate().getSystemId());
        reportQuery.setReportOrgId(orgId);
        reportQuery.setReportPeriodIdList(reportPeriodIds);
        reportQuery.setReportStatus(status);
        ReportPlanType reportPlan = null;
        ReportDataSourceType type = ReportDataSourceType.REPORT;
        if (dataSource instanceof SumPlanReport) {
            type = ReportDataSourceType.REPORT_SUM;
        }
        switch (type) {
            case REPORT:
                reportPlan = ReportPlanType.REPORTPLAN;
                break;
            case REPORT_SUM:
                reportPlan = ReportPlanType.SUMPLAN;
                break;
            default:
                break;
        }
        reportQuery.setReportPlanType(reportPlan);
        reportQuery.setSplit(true);
        List<Report> reports = reportRepository.loadReport(reportQuery);
        return new ArrayList<>(reports);
    }

    // 报表列表非空时以当前报表替代
    private List<ReportDataSource> replaceCacheReport(ReportDataSource dataSource, List<ReportDataSource> reports) {
        List<ReportDataSource> result = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(reports)) {
            result.add(dataSource);
        }
        return result;
    }

    /**
     * Finds the one period of the checked report type that a cross-table rule compares against, by
     * moving from the current report period by the rule's deviation. Returns null for within-table
     * rules or when the system has no period dimension, and throws KDBizException when no period
     * matches. Candidates come from filterPeriod in ascending start order, and each case stops at
     * the first enabled match.
     */
    private List<Long> getCheckedReportPeriod(Long reportPeriodId, ReportVerifyRule verifyRule, FundPlanSystem system) {
        if (!checkBetweenTable(verifyRule)) {
            return null;
        }

        List<PeriodMember> result = new ArrayList<>(16);
        Optional<Dimension> dimensionOptional = system.getDimList().stream()
                .filter(Objects::nonNull)
                .filter(item -> DimensionType.PERIOD == (item.getDimType()))
                .findFirst();
        if (!dimensionOptional.isPresent()) {
            return null;
        }

        Dimension periodDimension = dimensionOptional.get();
        PeriodMember reportPeriod = periodDimension.getDimMemberByDimId(PeriodMember.class, reportPeriodId);
        Integer duringDeviation = verifyRule.getDuringDeviation();
        // reportType is the checking side's period type, used to decide whether a disabled match
        // may be stepped over; periodType, from the checked side, selects the case below.
        PeriodType reportType = verifyRule.getCheckReportPeriodType().getPeriodType();
        PeriodType periodType = verifyRule.getCheckedReportPeriodType().getPeriodType();

        List<PeriodMember> allSystemPeriodChild = filterPeriod(periodDimension, verifyRule.getCheckedReportPeriodType());
        // interval starts at the configured deviation and is decremented when a matching member is
        // disabled, which moves the target date used in the following iterations.
        int interval = duringDeviation;
        switch (periodType) {
            // The target is the day DateUtils.getNextDay derives from the report start and
            // interval; here a disabled match decrements interval without the same-type check used
            // by the other cases.
            case DAY:
                for (PeriodMember dimMember : allSystemPeriodChild) {
                    Date lastDay = DateUtils.getNextDay(reportPeriod.getStartDate(), interval);
                    if (!DateUtils.isSameYear(dimMember.getStartDate(), lastDay)
                            || !DateUtils.isSameDay(dimMember.getStartDate(), lastDay)) {
                        continue;
                    }

                    if (!dimMember.isEnable()) {
                        // 不可用的跳过
                        interval--;
                        continue;
                    }
                    result.add(dimMember);
                    break;
                }
                break;
            // The deviation is not used here: the target is the start of the ten-day period before
            // the report start, e.g. 1 March for a report starting 15 March. A disabled match of
            // the checking side's type moves the target one more ten-day period back, to 21
            // February in that example; a disabled match of another type ends the search with no
            // result.
            case TEN_DAY:
                Date lastTenDayPeriod = getLastTenDayPeriod(reportPeriod.getStartDate());
                for (PeriodMember dimMember : allSystemPeriodChild) {
                    if (!DateUtils.isSameYear(dimMember.getStartDate(), lastTenDayPeriod)
                            || !DateUtils.isSameDay(dimMember.getStartDate(), lastTenDayPeriod)) {
                        continue;
                    }

                    if (!dimMember.isEnable()) {
                        // 不可用的跳过
                        // 不可用的只取同一周期，不跨编报类型
                        if (dimMember.getPeriodType() == reportType) {
                            lastTenDayPeriod = getLastTenDayPeriod(lastTenDayPeriod);
                            continue;
                        }
                        break;
                    }
                    result.add(dimMember);
                    break;
                }
                break;
            // The target comes from the report period end via getNextWeek and must share the
            // candidate's year and month and lie within its start and end dates.
            case MONTH_WEEK:
                for (PeriodMember dimMember : allSystemPeriodChild) {
                    Date lastDay = DateUtils.getNextWeek(reportPeriod.getEndDate(), interval);
                    if (!DateUtils.isSameYear(dimMember.getStartDate(), lastDay)
                            || !DateUtils.isSameMonth(lastDay, dimMember.getStartDate())) {
                        continue;
                    }

                    boolean inRange = lastDay.compareTo(dimMember.getStartDate()) >= 0
                            && lastDay.compareTo(dimMember.getEndDate()) <= 0;
                    if (!inRange) {
                        continue;
                    }
                    if (!dimMember.isEnable()) {
                        // 不可用的跳过
                        // 不可用的只取同一周期，不跨编报类型
                        if (dimMember.getPeriodType() == reportType) {
                            interval--;
                            continue;
                        }
                        break;
                    }
                    result.add(dimMember);
                    break;
                }
                break;
            // The candidate must share the target's year and contain the target date; a disabled
            // match of the checking side's type decrements interval and the search continues, one
            // of another type ends it.
            case MONTH:
                for (PeriodMember dimMember : allSystemPeriodChild) {
                    Date lastDay = DateUtils.getNextMonth(reportPeriod.getStartDate(), interval);
                    if (!DateUtils.isSameYear(dimMember.getStartDate(), lastDay)) {
                        continue;
                    }
                    boolean inRange = lastDay.compareTo(dimMember.getStartDate()) >= 0
                            && lastDay.compareTo(dimMember.getEndDate()) <= 0;
                    if (!inRange) {
                        continue;
                    }

                    if (!dimMember.isEnable()) {
                        // 不可用的跳过
                        // 不可用的只取同一周期，不跨编报类型
                        if (dimMember.getPeriodType() == reportType) {
                            interval--;
                            continue;
                        }
                        break;
                    }
                    result.add(dimMember);
                    break;
                }
                break;
            // The target is the first day of the quarter lying |interval| quarters before the
            // report start's quarter, e.g. a start of 15 August with interval 1 gives 1 April.
            case QUARTER:
                for (PeriodMember dimMember : allSystemPeriodChild) {
                    Date lastSeason = getStartQuarter(reportPeriod.getStartDate(), interval);
                    if (!DateUtils.isSameYear(dimMember.getStartDate(), lastSeason)) {
                        continue;
                    }
                    boolean inRange = lastSeason.compareTo(dimMember.getStartDate()) >= 0
                            && lastSeason.compareTo(dimMember.getEndDate()) <= 0;
                    if (!inRange) {
                        continue;
                    }

                    if (!dimMember.isEnable()) {
                        // 不可用的跳过
                        // 不可用的只取同一周期，不跨编报类型
                        if (dimMember.getPeriodType() == reportType) {
                            interval--;
                            continue;
                        }
                        break;
                    }
                    result.add(dimMember);
                    break;
                }
                break;
            // Same scheme with six-month blocks: a start of 15 August with interval 1 gives 1
            // January of the same year.
            case HALF_YEAR:
                for (PeriodMember dimMember : allSystemPeriodChild) {
                    Date lastSeason = getStartHalfYear(reportPeriod.getStartDate(), interval);
                    if (!DateUtils.isSameYear(dimMember.getStartDate(), lastSeason)) {
                        continue;
                    }
                    boolean inRange = lastSeason.compareTo(dimMember.getStartDate()) >= 0
                            && lastSeason.compareTo(dimMember.getEndDate()) <= 0;
                    if (!inRange) {
                        continue;
                    }

                    if (!dimMember.isEnable()) {
                        // 不可用的跳过
                        // 不可用的只取同一周期，不跨编报类型
                        if (dimMember.getPeriodType() == reportType) {
                            interval--;
                            continue;
                        }
                        break;
                    }
                    result.add(dimMember);
                    break;
                }
                break;
            // The target is 1 January of the year |interval| years before the report start; the
            // same-year test is nested here instead of an early continue, with the same effect.
            case YEAR:
                for (PeriodMember dimMember : allSystemPeriodChild) {
                    Date lastSeason = getStartYear(reportPeriod.getStartDate(), interval);
                    if (DateUtils.isSameYear(dimMember.getStartDate(), lastSeason)) {
                        boolean inRange = lastSeason.compareTo(dimMember.getStartDate()) >= 0
                                && lastSeason.compareTo(dimMember.getEndDate()) <= 0;
                        if (!inRange) {
                            continue;
                        }

                        if (!dimMember.isEnable()) {
                            // 不可用的跳过
                            // 不可用的只取同一周期，不跨编报类型
                            if (dimMember.getPeriodType() == reportType) {
                                interval--;
                                continue;
                            }
                            break;
                        }
                        result.add(dimMember);
                        break;
                    }
                }
                break;
            default:
                break;
        }

        // An empty result aborts the check with a business exception instead of comparing against
        // nothing.
        if (CollectionUtils.isEmpty(result)) {
            throw new KDBizException(ResManager.loadKDString("被校验报表期间确认范围为空，请查看。", "ReportRuleCheckService_0", "tmc-fpm-business", new Object[0]));
        }
        List<Long> periodIds = new ArrayList<>();
        // Each case adds at most one member before breaking, so the list holds a single id and
        // callers read periodIds.get(0).
        Optional.of(result).ifPresent(item -> periodIds.addAll(item.stream().map(DimMember::getId).collect(Collectors.toList())));
        return periodIds;
    }

    // 将期间按报表类型进行过滤分类
    private List<PeriodMember> filterPeriod(Dimension dimension, ReportPeriodType reportPeriodType) {
        // Keeps period members of the given report period type whose organization report type
        // record has the same cycle and, when a detail period type is set, the same detail type,
        // and whose period type id equals the report period id. Records are loaded in one batch
        // from fpm_orgreporttype by the members' period type ids; members without a record or with
        // an unknown cycle are dropped. The result is sorted by start date ascending.
        Long reportPeriodId = reportPeriodType.getReportPeriodId();
        PeriodType periodType = reportPeriodType.getPeriodType();
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        List<DimMember> allDimMemberList = dimension.getAllDimMemberList();
        List<PeriodMember> allSystemPeriodChild = allDimMemberList.stream()
                .map(item -> (PeriodMember) item)
                .filter(item -> ReportPeriodHelper.periodTypeEqual(reportPeriodType, item.getPeriodType()))
                .collect(Collectors.toList());
        // 跟据报表期间的期间类型过滤
        DynamicObject[] reportPeriodObjects = TmcDataServiceHelper.load(allSystemPeriodChild.stream()
                        .map(PeriodMember::getPeriodTypeId).toArray(),
                EntityMetadataCache.getDataEntityType("fpm_orgreporttype"));
        Map<Object, DynamicObject> reportTypeMap = Arrays.stream(reportPeriodObjects)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        allSystemPeriodChild = allSystemPeriodChild.stream()
                .filter(item -> {
                    DynamicObject dynamicObject = reportTypeMap.get(item.getPeriodTypeId());
                    if (Objects.isNull(dynamicObject)) {
                        return false;
                    }
                    PeriodType itemPeriodType = PeriodType.getByNumber(dynamicObject.getString("orgreportcycle"));
                    if (Objects.isNull(itemPeriodType)) {
                        return false;
                    }
                    //无明细期间类型时，期间类型与编报类型都要相同
                    if (Objects.isNull(detailPeriodType)) {
                        return periodType == itemPeriodType
                                && Objects.equals(item.getPeriodTypeId(), reportPeriodId);
                    }
                    //有明细期间类型时，明细期间类型也要相同
                    PeriodType itemDetailPeriodType = PeriodType.getByNumber(dynamicObject.getString("orgreporttype"));
                    if (Objects.isNull(itemDetailPeriodType)) {
                        return false;
                    }
                    return periodType == itemPeriodType
                            && detailPeriodType == itemDetailPeriodType
                            && Objects.equals(item.getPeriodTypeId(), reportPeriodId);
                })
                .sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
        return allSystemPeriodChild;
    }


    /**
     * Cross-table rules compare against other reports found by getCheckedReportPeriod; all other
     * rules compare within the current report.
     */
    private boolean checkBetweenTable(ReportVerifyRule verifyRule) {
        return ReportVerifyCheckTypeEnum.BETWEEN_TABLE == verifyRule.getCheckType();
    }

    /**
     * 获取规则中的编报主体维度
     */
    private ReportVerifyRuleDimension getOrgDimension(ReportVerifyRule verifyRule) {
        // Returns null when the rule has no dimensions, which loadRuleAndFilter treats as matching
        // every organization; a non-empty dimension list without an organization dimension throws.
        // Matching uses the number of DimsionEnums.ORG rather than DimensionType.
        ReportVerifyRuleDimension dimension = null;
        if (CollectionUtils.isNotEmpty(verifyRule.getDimensionList())) {
            Optional<ReportVerifyRuleDimension> first = verifyRule.getDimensionList().stream()
                    .filter(item -> DimsionEnums.ORG.getNumber().equals(item.getDimsionEnums().getNumber()))
                    .findFirst();
            if (!first.isPresent()) {
                // 规则中未设置编报主体，直接报错
                throw new KDBizException(ResManager.loadKDString("编报规则中未设置编报主体，请查看。", "ReportRuleCheckService_1", "tmc-fpm-business", new Object[0]));
            }
            dimension = first.get();
        }
        return dimension;
    }

    // 生成各维度成员的笛卡尔组合，过滤掉同一维度重复出现的组合
    private static Set<List<ReportVerifyRuleDimensionMember>> circulate(List<List<ReportVerifyRuleDimensionMember>> dimValue) {
        // Builds the cartesian product row by row. With A = [a1, a2] and B = [b1, b2, b3], total
        // is 6; for A, now = 2 and each member fills itemLoopNum = 3 consecutive rows, giving a1
        // a1 a1 a2 a2 a2; for B, now = 6, itemLoopNum = 1 and loopPerItem = 2, and myIndex wraps
        // after b3, giving b1 b2 b3 b1 b2 b3. The rows are (a1,b1) through (a2,b3).
        int total = 1;
        for (List<ReportVerifyRuleDimensionMember> list : dimValue) {
            total *= list.size();
        }
        // Rows are keyed by position. An empty input leaves the map empty and yields an empty set,
        // and every inner list must be non-empty or now becomes zero in total / now.
        Map<Integer, List<ReportVerifyRuleDimensionMember>> result = new HashMap<>();
        int now = 1;
        for (List<ReportVerifyRuleDimensionMember> list : dimValue) {
            now *= list.size();
            int index = 0;
            int currentSize = list.size();
            int itemLoopNum = total / now;
            int loopPerItem = total / (itemLoopNum * currentSize);
            int myIndex = 0;
            for (ReportVerifyRuleDimensionMember ignored : list) {
                for (int i = 0; i < loopPerItem; i++) {
                    if (myIndex == list.size()) {
                        myIndex = 0;
                    }
                    for (int j = 0; j < itemLoopNum; j++) {
                        if (!result.containsKey(index)) {
                            List<ReportVerifyRuleDimensionMember> row = new ArrayList<>();
                            row.add(list.get(myIndex));
                            result.put(index, row);
                        } else {
                            List<ReportVerifyRuleDimensionMember> dimensionList = result.get(index);
                            dimensionList.add(list.get(myIndex));
                        }
                        index++;
                    }
                    myIndex++;
                }
            }
        }
        // Copying into a HashSet drops rows that are equal element by element, and the row order
        // is lost.
        Set<List<ReportVerifyRuleDimensionMember>> resultSet = new HashSet<>(result.values());

        // 过滤掉维度重复的情况
        Set<List<ReportVerifyRuleDimensionMember>> lists = resultSet.stream().filter(item -> {
            // A row holding two members of the same dimension is dropped, which happens when two
            // inputs configure the same dimension.
            boolean sameDimension = item.stream().map(ReportVerifyRuleDimensionMember::getDimensionId).distinct().count() < item.size();
            return !sameDimension;
        }).collect(Collectors.toSet());
        return lists;
    }


    /**
     * Returns the start of the ten-day period before the one containing inDate, keeping the time
     * of day: days 1 to 10 go to the 21st of the previous month, 11 to 20 to the 1st, and 21
     * onward to the 11th. For 5 January the month becomes -1, which the lenient Calendar rolls to
     * 21 December of the previous year.
     */
    public static Date getLastTenDayPeriod(Date inDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(inDate);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        if (day < 11) {
            cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1);
            cal.set(Calendar.DATE, 21);
            return cal.getTime();
        } else if (day < 21) {
            cal.set(Calendar.DATE, 1);
            return cal.getTime();
        } else {
            cal.set(Calendar.DATE, 11);
            return cal.getTime();
        }
    }

    /**
     * Moves to midnight on the first day of the block of months containing date, then back by
     * |interval| blocks; the sign of interval is ignored. With months = 3, 15 August (MONTH 7) is
     * block 2, and interval 1 gives month 3, i.e. 1 April. A negative month rolls into the
     * previous year through the lenient Calendar, e.g. 15 February with months = 3 and interval 1
     * gives 1 October of the prior year.
     */
    private static Date getStartYearMonth(Date date, int interval, int months) {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(date);
        startCalendar.set(Calendar.MONTH, (startCalendar.get(Calendar.MONTH) / months - Math.abs(interval)) * months);
        startCalendar.set(Calendar.DAY_OF_MONTH, 1);
        startCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);
        return startCalendar.getTime();
    }

    private static Date getStartQuarter(Date date, int interval) {
        return getStartYearMonth(date, interval, 3);
    }

    private static Date getStartHalfYear(Date date, int interval) {
        return getStartYearMonth(date, interval, 6);
    }

    /**
     * With months = 12 the block index is 0 for every month, so the result is 1 January of the
     * year |interval| years earlier.
     */
    private Date getStartYear(Date date, int interval) {
        return getStartYearMonth(date, interval, 12);
    }
}
