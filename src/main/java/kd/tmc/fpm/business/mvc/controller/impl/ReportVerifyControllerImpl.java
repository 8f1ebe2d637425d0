/*
 * Prepares and runs data-validation rules for fund-plan reports on behalf of a verify view. The
 * list form of loadRule builds one check DTO per report from a parameter object. The single form
 * of loadRule prepares one DTO, reading the template type and system from fpm_report when they are
 * missing. Both forms attach the plan system, then the data source, then keep only the rules that
 * survive filtering. ruleCheck runs the prepared rules and either shows a success message or
 * routes failures to a warning and a result dialog, cancelling the form operation.
 * setFundPlanSystem must run before setDataSource, because report and summary loading pass the
 * system already set on the DTO.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRule;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.BaseManageController;
import kd.tmc.fpm.business.mvc.controller.IReportVerifyController;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.service.IPlanChangeBizService;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeBizServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.service.rules.reportcheck.service.IReportRuleCheck;
import kd.tmc.fpm.business.service.rules.reportcheck.service.impl.ReportRuleCheckService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.ReportDataReceiverFactory;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 *
 * @description  报表校验实现类
 *
 */
public class ReportVerifyControllerImpl extends BaseManageController implements IReportVerifyController {

    private static final Log logger = LogFactory.getLog(ReportVerifyControllerImpl.class);

    /**
     * Target for warnings, success messages and the result dialog, and the source of the page id
     * whose cell data is read back into reports.
     */
    private IReportVerifyView verifyView;

    /**
     * Created per controller; it builds the check DTOs, loads and filters rules, and runs the
     * final check.
     */
    private IReportRuleCheck ruleCheckSerService;

    /**
     * Loads a FundPlanSystem by id when no cached manager JSON is available for that system.
     */
    private IDimensionRepository iDimensionRepository;

    /**
     * Stays 0 unless the second constructor sets it; only the plan-change branch of setDataSource
     * compares against it.
     */
    private Long currCheckId = 0L;

    public ReportVerifyControllerImpl(IReportVerifyView verifyView) {
        this.verifyView = verifyView;
        this.ruleCheckSerService = new ReportRuleCheckService();
        this.iDimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
    }

    public ReportVerifyControllerImpl(IReportVerifyView verifyView, Long currCheckId) {
        this.currCheckId = currCheckId;
        this.verifyView = verifyView;
        this.ruleCheckSerService = new ReportRuleCheckService();
        this.iDimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
    }

    /**
     * Builds one check per submitted report and returns only those that still have rules after
     * filtering. Checks without rules are dropped and mark the whole result as failed, while the
     * remaining checks are still returned.
     */
    @Override
    public List<ReportRuleCheckDTO> loadRule(ReportRuleCheckParamDTO checkParam) {
        FpmOperateResult<List<ReportRuleCheckDTO>> fpmOperateResult = this.doFormOperateAndReturnResult(new AbstractFpmFormOperate<List<ReportRuleCheckDTO>>(verifyView, ResManager.loadKDString("编报数据校验", "ReportVerifyControllerImpl_0", "tmc-fpm-business", new Object[0])) {
            @Override
            public FpmOperateResult<List<ReportRuleCheckDTO>> doOperate() {
                FpmOperateResult<List<ReportRuleCheckDTO>> result = FpmOperateResult.success();
                // Total number of submitted reports, 0 when there are none; it is copied onto
                // every kept check so the result dialog can show it.
                int allCommitReportNum = EmptyUtil.isEmpty(checkParam.getVerifyReports()) ? 0 : checkParam.getVerifyReports().size();
                List<ReportRuleCheckDTO> ruleChecks = ReportVerifyControllerImpl.this.ruleCheckSerService.initRuleCheck(checkParam);
                //如果没有规则
                List<ReportRuleCheckDTO> checks = new ArrayList<>(ruleChecks.size());
                // The list is attached before the loop, so whatever the loop adds is what the
                // caller receives, whether or not the result ends as a success.
                result.setData(checks);
                if (EmptyUtil.isEmpty(ruleChecks)) {
                    // No check could be built at all; the result becomes a failure carrying an
                    // empty list.
                    return ReportVerifyControllerImpl.this.getEmptyRuleResult(result, checkParam);
                }
                // The system is set for all checks at once, so each system id is loaded only once
                // per call.
                ReportVerifyControllerImpl.this.setFundPlanSystem(ruleChecks);
                for (ReportRuleCheckDTO checkDTO : ruleChecks) {
                    //这里会设置数据源
                    ReportVerifyControllerImpl.this.setDataSource(checkDTO);
                    List<ReportVerifyRule> verifyRuleList = ReportVerifyControllerImpl.this.ruleCheckSerService.loadRuleAndFilter(checkDTO);
                    if (CollectionUtils.isEmpty(verifyRuleList)) {
                        // Fails the whole result and overwrites its warning message for this
                        // check, then goes on with the next check. If several checks lack rules,
                        // the message names the last one's org.
                        ReportVerifyControllerImpl.this.getFpmOperateResult(result, checkDTO);
                        continue;
                    } else {
                        checkDTO.setVerifyRules(verifyRuleList);
                    }
                    checkDTO.setAllCommitReport(allCommitReportNum);
                    checks.add(checkDTO);
                }
                return result;
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<ReportRuleCheckDTO>> result) {
            }

            @Override
            public void onOperateError(FpmOperateResult<List<ReportRuleCheckDTO>> result) {
                // A message list, filled only by getEmptyRuleResult, takes precedence over the
                // single warning message.
                if (EmptyUtil.isNoEmpty(result.getMessageList())) {
                    verifyView.showWarnMessage(String.join("\n", result.getMessageList()));
                } else if (EmptyUtil.isNoEmpty(result.getWarnMessage())) {
                    verifyView.showWarnMessage(result.getWarnMessage());
                }
            }
        });

        // Returns the data even when the operation failed, so the caller still gets any checks
        // that kept rules.
        return fpmOperateResult.getData();
    }

    /**
     * Fails the result and adds a "no verify rules" message only when the request came neither
     * from a commit nor from a batch commit.
     */
    private FpmOperateResult<List<ReportRuleCheckDTO>> getEmptyRuleResult(FpmOperateResult<List<ReportRuleCheckDTO>> result, ReportRuleCheckParamDTO checkParam) {
        result.setSuccess(false);
        // Both locals hold the negated flags: true means the request is not a commit, or not a
        // batch commit.
        boolean fromCommit = !checkParam.isFromCommit();
        boolean batchCommit = !checkParam.isBatchCommit();
        if (fromCommit && batchCommit) {
            result.setSuccess(false);
            //先过滤掉明细表
            Collection<VerifyReport> verifyReports = checkParam.getVerifyReports();
            // Detail-template reports are removed first. If only detail reports remain, the result
            // fails without any message.
            verifyReports = verifyReports.stream().filter(d -> !d.getTemplate().getTemplateType().isDetail()).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(verifyReports)) {
                //只有明细表，直接返回
                return result;
            }
            // Only the org of the first remaining report is named, even when several reports were
            // submitted.
            VerifyReport report = verifyReports.iterator().next();
            OrgMember orgMember = report.getOrgMember();
            String msg = String.format(ResManager.loadKDString("“%s”当前无可用编报校验规则，请先进行维护。", "ReportVerifyControllerImpl_1", "tmc-fpm-business", new Object[0]), orgMember.getName());

            result.getMessageList().add(msg);
        }
        return result;
    }

    /**
     * Returns TRUE only when the DTO ends up with a non-empty, filtered rule list; a null DTO
     * gives FALSE without any work.
     */
    @Override
    public Boolean loadRule(ReportRuleCheckDTO checkDTO, BeforeDoOperationEventArgs args) {
        if (null == checkDTO) {
            return Boolean.FALSE;
        }
        FpmOperateResult<ReportRuleCheckDTO> fpmOperateResult = this.doFormOperateAndReturnResult(new AbstractFpmFormOperate<ReportRuleCheckDTO>(verifyView, ResManager.loadKDString("编报数据校验", "ReportVerifyControllerImpl_0", "tmc-fpm-business", new Object[0])) {
            @Override
            public FpmOperateResult<ReportRuleCheckDTO> doOperate() {
                FpmOperateResult<ReportRuleCheckDTO> result = FpmOperateResult.success();
                String templateType = checkDTO.getTemplateType();
                Long systemId = checkDTO.getSystemId();
                // Without a template type, the report row supplies both the template type and the
                // system id. Otherwise the DTO's own system id is used.
                if (EmptyUtil.isEmpty(templateType)) {
                    //通过报表id查询
                    //这一步需要通过templateType过滤是否为明细表
                    DynamicObject reportObj = QueryServiceHelper.queryOne("fpm_report", "bodysys.id,template.templatetype",
                            new QFilter("id", "=", checkDTO.getReportId()).toArray());
                    templateType = reportObj.getString("template.templatetype");
                    systemId = reportObj.getLong("bodysys.id");
                    checkDTO.setSystemId(systemId);
                }
                // Detail templates are never checked: the result fails quietly and no rules are
                // attached.
                if (TemplateTypeEnum.isDetail(templateType)) {
                    //明细表
                    result.setSuccess(false);
                    return result;
                }
                // A first, unfiltered load by system and report type; an empty list stops here
                // before any system or data-source loading.
                List<ReportVerifyRule> verifyRules = ReportVerifyControllerImpl.this.ruleCheckSerService.loadRule(systemId, checkDTO.getReportTypeId());
                if (EmptyUtil.isEmpty(verifyRules)) {
                    logger.info("ReportRuleCheckService.filter 过滤为空");
                    return getVoidFpmOperateResult(result, checkDTO);
                } else {
                    checkDTO.setVerifyRules(verifyRules);
                }
                // The system must be set before setDataSource, which passes it into the report and
                // summary loads.
                ReportVerifyControllerImpl.this.setFundPlanSystem(Collections.singletonList(checkDTO));
                //这里会判断是什么是来源类型
                //根据类型，取对应报表获取源头
                ReportVerifyControllerImpl.this.setDataSource(checkDTO);
                // Filtering runs after the data source is attached, and its output replaces the
                // unfiltered list set above.
                List<ReportVerifyRule> verifyRuleList = ReportVerifyControllerImpl.this.ruleCheckSerService.loadRuleAndFilter(checkDTO);
                if (CollectionUtils.isEmpty(verifyRuleList)) {
                    logger.info("ReportRuleCheckService.filter 过滤为空");
                    return getVoidFpmOperateResult(result, checkDTO);
                } else {
                    checkDTO.setVerifyRules(verifyRuleList);
                }
                return result;
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportRuleCheckDTO> result) {
            }

            @Override
            public void onOperateError(FpmOperateResult<ReportRuleCheckDTO> result) {
                if (EmptyUtil.isNoEmpty(result.getWarnMessage())) {
                    verifyView.showWarnMessage(result.getWarnMessage());
                }
            }
        });
        // Logs the report id and the outcome that becomes the return value.
        logger.info("ReportRuleCheckService.filter {}, fpmOperateResult.isSuccess():{} ", checkDTO.getReportId(), fpmOperateResult.isSuccess());
        return fpmOperateResult.isSuccess();
    }

    /**
     * A null flag counts as false. For example, fromCommit null and batchCommit FALSE make both
     * locals true, so the warning naming the org is set. If fromCommit is TRUE, the result fails
     * with no message.
     */
    private FpmOperateResult<ReportRuleCheckDTO> getVoidFpmOperateResult(FpmOperateResult<ReportRuleCheckDTO> result, ReportRuleCheckDTO checkDTO) {
        result.setSuccess(false);
        boolean fromCommit = (Objects.isNull(checkDTO.getFromCommit()) || !checkDTO.getFromCommit());
        boolean batchCommit = (Objects.isNull(checkDTO.getBatchCommit()) || !checkDTO.getBatchCommit());
        if (fromCommit && batchCommit) {
            result.setSuccess(false);
            String msg = String.format(ResManager.loadKDString("“%s”当前无可用编报校验规则，请先进行维护。", "ReportVerifyControllerImpl_1", "tmc-fpm-business", new Object[0]), checkDTO.getOrgName());
            result.setWarnMessage(msg);
        }
        return result;
    }

    /**
     * Same flag logic as getVoidFpmOperateResult, applied to the list result. Each call replaces
     * the previous warning message.
     */
    private FpmOperateResult<List<ReportRuleCheckDTO>> getFpmOperateResult(FpmOperateResult<List<ReportRuleCheckDTO>> result, ReportRuleCheckDTO checkDTO) {
        result.setSuccess(false);
        boolean fromCommit = (Objects.isNull(checkDTO.getFromCommit()) || !checkDTO.getFromCommit());
        boolean batchCommit = (Objects.isNull(checkDTO.getBatchCommit()) || !checkDTO.getBatchCommit());
        if (fromCommit && batchCommit) {
            result.setSuccess(false);
            String msg = String.format(ResManager.loadKDString("“%s”当前无可用编报校验规则，请先进行维护。", "ReportVerifyControllerImpl_1", "tmc-fpm-business", new Object[0]), checkDTO.getOrgName());

            result.setWarnMessage(msg);
        }
        return result;
    }

    /**
     * Runs the DTO's prepared rules. On failure the error callback always cancels the triggering
     * operation through args; null args or a null DTO skip everything.
     */
    @Override
    public void ruleCheck(ReportRuleCheckDTO checkDTO, BeforeDoOperationEventArgs args) {
        if (null == args || null == checkDTO) {
            return;
        }
        this.doFormOperate(new AbstractFpmFormOperate<List<ReportVerifyRuleNotifyDTO>>(verifyView, ResManager.loadKDString("编报数据校验", "ReportVerifyControllerImpl_2", "tmc-fpm-business", new Object[0])) {
            @Override
            public FpmOperateResult<List<ReportVerifyRuleNotifyDTO>> doOperate() {
                FpmOperateResult<List<ReportVerifyRuleNotifyDTO>> result = FpmOperateResult.success();
                // With no rules nothing is checked and the result stays successful.
                if (CollectionUtils.isEmpty(checkDTO.getVerifyRules())) {
                    logger.info("校验规则为空,{}", checkDTO.getReportId());
                    return result;
                }
                logger.info("ReportRuleCheckService.ruleCheck {}", checkDTO.getReportId());
                // Both calls are cheap on a DTO already prepared by loadRule: DTOs that already
                // have a system are skipped, and setDataSource returns early.
                ReportVerifyControllerImpl.this.setFundPlanSystem(Collections.singletonList(checkDTO));
                ReportVerifyControllerImpl.this.setDataSource(checkDTO);
                List<ReportVerifyRuleNotifyDTO> notifyDTOList = ReportVerifyControllerImpl.this.ruleCheckSerService.ruleCheck(checkDTO);
                // Any returned notify entry makes the check fail; entries marked as passed are
                // filtered again in onOperateError.
                result.setSuccess(CollectionUtils.isEmpty(notifyDTOList));
                result.setSuccessMessage(ResManager.loadKDString("编报数据校验检查全部通过。", "ReportVerifyControllerImpl_3", "tmc-fpm-business", new Object[0]));
                result.setData(notifyDTOList);
                return result;
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<ReportVerifyRuleNotifyDTO>> result) {
                // The success message is suppressed when the check was triggered by a commit.
                if (!Boolean.TRUE.equals(checkDTO.getFromCommit())) {
                    verifyView.showSuccessMessage(result.getSuccessMessage());
                }
            }

            @Override
            public void onOperateError(FpmOperateResult<List<ReportVerifyRuleNotifyDTO>> result) {
                // Sorts the failed entries. Passed ones are ignored, warnNotify TRUE entries are
                // joined into one warning text, and FALSE or empty ones go to the dialog. For
                // example, entries (pass), (warnNotify TRUE) and (warnNotify null) give one
                // warning line and one dialog row.
                List<ReportVerifyRuleNotifyDTO> data = result.getData();
                StringBuilder warnMsg = new StringBuilder();
                List<ReportVerifyRuleNotifyDTO> needNotifyList = new ArrayList<>(data.size());
                for (ReportVerifyRuleNotifyDTO resultDTO : data) {
                    if (resultDTO.isPass()) {
                        continue;
                    }
                    Boolean warnNotify = resultDTO.getWarnNotify();
                    if (!EmptyUtil.isNoEmpty(warnNotify)) {
                        needNotifyList.add(resultDTO);
                        continue;
                    }
                    if (warnNotify) {
                        warnMsg.append(resultDTO.getWarnMsg()).append("\n");
                    } else {
                        needNotifyList.add(resultDTO);
                    }
                }
                if (EmptyUtil.isNoEmpty(warnMsg.toString())) {
                    ReportVerifyControllerImpl.this.verifyView.showWarnMessage(warnMsg.toString());
                }
                if (EmptyUtil.isNoEmpty(needNotifyList)) {
                    // Each flag is true if any entry needing the dialog came from a commit or
                    // batch commit, treating null as false.
                    boolean commit = needNotifyList.stream().anyMatch(item -> item.getFromCommit() != null ? item.getFromCommit() : false);
                    boolean batchCommit = needNotifyList.stream().anyMatch(item -> item.getBatchCommit() != null ? item.getBatchCommit() : false);

                    Map<String, String> customShowParameter = new HashMap<>(8);
                    customShowParameter.put("fromCommit", String.valueOf(commit));
                    customShowParameter.put("batchCommit", String.valueOf(batchCommit));
                    // The dialog gets the entries as a fastjson string; the report count is added
                    // only when loadRule set it.
                    customShowParameter.put("dataVerifyResult", JSON.toJSONString(needNotifyList));
                    if (EmptyUtil.isNoEmpty(checkDTO.getAllCommitReport())) {
                        customShowParameter.put("allCommitReportNum", checkDTO.getAllCommitReport().toString());
                    }
                    verifyView.showVerifyResultDialog(customShowParameter);
                }
                // The operation is cancelled even if no warning or dialog was shown.
                args.setCancel(Boolean.TRUE);
            }
        });

    }


    /**
     * Rebuilds the report data manager from its serialized form; callers branch on whether a
     * manager came back.
     */
    private IReportDataManagerV2 getManagerV2FromCache(String cache) {

        return (IReportDataManagerV2) FpmSerializeUtil.deserialize(cache, ReportDataManagerV2.class);
    }

    //按数据源类型加载校验所用的数据源
    private void setDataSource(ReportRuleCheckDTO checkDTO) {
        // A data source already attached is kept, so repeated preparation does not reload it.
        if (Objects.nonNull(checkDTO.getDataSource())) {
            return;
        }
        switch (checkDTO.getDataSourceType()) {
            case REPORT: {
                IReportDataManagerV2 managerV2 = getManagerV2FromCache(checkDTO.getReportManagerJson());
                IReportBizService reportBizService = new ReportBizService();
                Report report;
                // With a manager present, the stored report is loaded with the DTO's system. Its
                // template and cell values are then replaced by the page's, so rules see unsaved
                // edits.
                if (Objects.nonNull(managerV2)) {
                    FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(checkDTO.getReportId(), checkDTO.getSystem(), false);
                    report = reportFpmOperateResult.getData();
                    //把界面数据写到report里面去而不是用数据库的
                    report.setTemplate(managerV2.getReportTemplate());
                    managerV2.reverseDataToReportDataReceiver(getCellDataSource(verifyView.getPageId()), ReportDataReceiverFactory.createReportDataReceiver(report));
                } else {
                    // Without a manager, the stored report is loaded by id alone.
                    FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(checkDTO.getReportId());
                    report = reportFpmOperateResult.getData();
                }
                checkDTO.setDataSource(report);
                checkDTO.setNumber(report.getNumber());
                break;
            }

            case REPORT_SUM: {
                // Loads the summary record with this header. The data source is set only if the
                // load succeeds and the record contains a report with the DTO's report id;
                // otherwise it stays null.
                SumPlanHeader sumPlanHeader = new SumPlanHeader();
                sumPlanHeader.setDataStatus(SumPlanHeader.DATA_STATUS_INNER_CANCEL_BEFORE);
                sumPlanHeader.setShowApprovedAmt(false);
                ISumPlanBizService sumBizService = new SumPlanBizServiceImpl();
                FpmOperateResult<SumPlanRecord> sumPlanRecord = sumBizService.load(checkDTO.getRecordId(), checkDTO.getSystem(), sumPlanHeader);
                if (sumPlanRecord.isSuccess()) {
                    SumPlanRecord data = sumPlanRecord.getData();
                    Optional<SumPlanReport> sumPlanReport = data.getSumPlanReportList().stream().filter(item -> Objects.equals(checkDTO.getReportId(), item.getId())).findFirst();
                    if (sumPlanReport.isPresent()) {
                        checkDTO.setDataSource(sumPlanReport.get());
                        // The number comes from the summary record, not from the individual
                        // summary report.
                        checkDTO.setNumber(data.getNumber());
                    }
                }
                break;
            }

            case REPORT_PLAN_CHANGE: {
                IReportDataManagerV2 managerV2 = getManagerV2FromCache(checkDTO.getReportManagerJson());
                IPlanChangeBizService planChangeBizService = new PlanChangeBizServiceImpl();
                if (Objects.nonNull(managerV2)) {
                    PlanChangeRecord planChangeRecord = planChangeBizService.load(checkDTO.getRecordId());
                    Optional<PlanChangeReport> planChangeReport = planChangeRecord.getChangeReportList().stream().filter(item -> Objects.equals(checkDTO.getReportId(), item.getReportId())).findFirst();
                    if (planChangeReport.isPresent()) {
                        PlanChangeReport changeReport = planChangeReport.get();
                        //从前端界面取数据，而不是数据库
                        if (changeReport.getReportId().compareTo(currCheckId) == 0) {
                            managerV2.reverseDataToReportDataReceiver(getCellDataSource(verifyView.getPageId()), ReportDataReceiverFactory.createPlanChangeDataReceiver(changeReport));
                        }

                        checkDTO.setDataSource(changeReport);
                    }
                } else {
                    // Without a manager, the stored change report is used unchanged.
                    PlanChangeRecord planChangeRecord = planChangeBizService.load(checkDTO.getRecordId());
                    Optional<PlanChangeReport> planChangeReport = planChangeRecord.getChangeReportList().stream().filter(item -> Objects.equals(checkDTO.getReportId(), item.getReportId())).findFirst();
                    planChangeReport.ifPresent(checkDTO::setDataSource);
                }
                break;
            }

            default:
                break;
        }

    }

    /**
     * 设置规则校验需要的体系systemId
     *
     * @param ruleChecks
     */
    private void setFundPlanSystem(List<ReportRuleCheckDTO> ruleChecks) {
        // Each DTO that has a system id but no system gets one, reusing a system already loaded in
        // this call.
        if (EmptyUtil.isEmpty(ruleChecks)) {
            return;
        }
        //优先利用缓存中的体系进行设置
        Map<Long, String> systemId2ManagerJson = ruleChecks.stream().filter(dto -> EmptyUtil.isNoEmpty(dto.getReportManagerJson()))
                .filter(dto -> EmptyUtil.isNoEmpty(dto.getSystemId()))
                .collect(Collectors.toMap(ReportRuleCheckDTO::getSystemId, ReportRuleCheckDTO::getReportManagerJson, (a, b) -> {
                    // Several DTOs can share a system id; the first DTO's manager JSON is kept.
                    return a;
                }));

        // Per-call cache, so a system shared by several DTOs is built only once.
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(4, 1);
        //重新加载体系
        for (ReportRuleCheckDTO checkDTO : ruleChecks) {
            // DTOs without a system id, or that already have a system, are left unchanged.
            if (EmptyUtil.isEmpty(checkDTO.getSystemId()) || EmptyUtil.isNoEmpty(checkDTO.getSystem())) {
                continue;
            }
            if (systemMap.containsKey(checkDTO.getSystemId())) {
                checkDTO.setSystem(systemMap.get(checkDTO.getSystemId()));
                continue;
            }

            FundPlanSystem fundPlanSystem;
            if (systemId2ManagerJson.containsKey(checkDTO.getSystemId())) {
                // Prefers the system carried by the serialized manager over a repository load.
                IReportDataManagerV2 managerV2 = getManagerV2FromCache(systemId2ManagerJson.get(checkDTO.getSystemId()));
                fundPlanSystem = managerV2.getSystem();
            } else {
                fundPlanSystem = this.iDimensionRepository.loadSystem(checkDTO.getSystemId());
            }
            checkDTO.setSystem(fundPlanSystem);
            // Cached under the loaded system's own id for later DTOs in this loop.
            systemMap.put(fundPlanSystem.getId(), fundPlanSystem);
        }
    }

}
