/*
 * Carries a summary plan approval down the reporting hierarchy and marks the affected plan reports
 * as effective. The entry routine gathers the audited summary records beneath the current node and
 * re-writes their compiled data. It then resolves the leaf reporting orgs those summaries cover
 * and switches the leaf plan reports and data to effective. Next it updates the summary records
 * and reports, and snapshots the summary config. Last, it copies pre-calculated actuals for
 * period-start/end and formula subjects, and recalculation is queued for after commit.
 */
package kd.tmc.fpm.business.mvc.service.impl;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.db.DB;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.ISyncShrekReportDataService;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.FpmAsyncCalculateHelper;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

/**
 * Implements the summary-plan business service. The methods are private helpers called in a fixed
 * order from reverseWriteDownReport.
 */
public class SumPlanBizServiceImpl implements ISumPlanBizService {

	private static Log logger = LogFactory.getLog(SumPlanBizServiceImpl.class);
    /**
     * Resolved once per instance through the service factory and used only to load summary records
     * by org and period.
     */
    private ISumPlanRepository repository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
	private IReportRepository reportRepository;
	private IReportDataQueryService dataQueryService;
	/**
	 * Batch writer: for each item in the list, the lambda appends that item's statement parameters
	 * in the order the named update constant expects.
	 */
	private IDataSaveService dataSaveService;
	private ISyncShrekReportDataService shrekReportDataService;

	
	/**
	* @description
	* 上级审批汇总条件-反写下级所有存在核定记录时的编制数据
	*/
	private FpmOperateResult<Void> reverseWriteDownReport(SumPlanRecord sumPlanRecord, SumPlanParamConfigInfo sumPlanParamConfigInfo,
			FundPlanSystem system, SumPlanParamConfig sumPlanParamConfig) {
		// Try-with-resources closes the tracing span even when a step throws, and the tags added
		// below mark each phase inside it.
		try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("reverseWriteDownReport")) {

			// 获取所有下级已审核的汇总记录, 且排除本级
			span.addTag("getAllDownLevelAuditedSumPlanRecords");
			List<SumPlanRecord> downLevelSumPlanRecords = getAllDownLevelAuditedSumPlanRecords(sumPlanRecord, sumPlanParamConfigInfo);
			// A copy is used so that downLevelSumPlanRecords keeps excluding the current record,
			// which later steps rely on.
			List<SumPlanRecord> downLevelSumPlanRecordsContainsCurrent = new ArrayList<>(downLevelSumPlanRecords);
			downLevelSumPlanRecordsContainsCurrent.add(sumPlanRecord);

			// The record must carry at least one summary report, or get(0) throws before any write
			// happens.
			SumPlanReport sumPlanReport = (SumPlanReport) sumPlanRecord.getSumPlanReportList().get(0);
			// 执行反写
			span.addTag("doReverseWriteDownReport");
			logger.info("开始反写所有下级(含本身)存在核定记录时的编制数据");
			doReverseWriteDownReport(downLevelSumPlanRecordsContainsCurrent, system);

			// 获取所有下级(含本级)对应的所有末级编报主体
			span.addTag("getSumReportMapLastStageReportOrgIds");
			logger.info("获取所有下级(含本级)对应的所有末级编报主体");
			// Passing false stops after the first audited summary node in level order, so the map
			// holds one entry rather than one per audited node.
			Map<Long, Set<Long>> sumOrgIdMapLastStageReportOrgIds =
					getSumReportMapLastStageReportOrgIds(sumPlanParamConfigInfo, downLevelSumPlanRecordsContainsCurrent, false);

			logger.info("所有下级(含本级)对应的所有末级编报主体：{}", sumOrgIdMapLastStageReportOrgIds);
			List<Long> lastStageReportOrgIds = sumOrgIdMapLastStageReportOrgIds.values().stream()
					.flatMap(Collection::stream).distinct().collect(Collectors.toList());

			logger.info("准备更新末级计划编制数据状态和计划编制表状态为已生效");

			span.addTag("updateLastStageReportStatus");
			// With isAudit true, only leaf reports currently in the reporting state are moved to
			// effective. The returned set is mutable, and summary report ids are merged into it
			// below.
			Set<Long> lastReportIds = updateLastStageReportStatus(lastStageReportOrgIds, sumPlanRecord.getReportPeriodId(),
					true, system);

			logger.info("开始更新末级(含本级)汇总记录状态和汇总表及汇总编制数据状态为已生效");

			// Only the down-level records are forced to ENABLE here; the current record keeps
			// whatever report status it already has.
			downLevelSumPlanRecords.forEach(t -> t.setReportStatus(ReportStatus.ENABLE));
			span.addTag("updateSumRecordsStatus");
			// This call also appends sumPlanRecord to downLevelSumPlanRecords.
			Set<Long> sumReportIds = updateSumRecordsStatus(sumPlanRecord, downLevelSumPlanRecords, system);
			lastReportIds.addAll(sumReportIds);
			//同步生成生效的汇总快照
			logger.info("生成汇总参数快照并同步相关报表");
			syncSummaryConfigSnapshot(sumPlanReport, sumPlanParamConfig, lastReportIds);
			// 反写完成之后，更新期初科目的实际数等于计划数
			logger.info("更新期初科目的实际数等于计划数");
			updateActAmtForPeriodStartEndIfNeed(sumPlanRecord, lastReportIds, system);
			return FpmOperateResult.success();
		}
	}

	/**
	 * 查询所有下级汇总审核节点在本编报期间内已审核的汇总记录（不含本级）
	 */
	private List<SumPlanRecord> getAllDownLevelAuditedSumPlanRecords(SumPlanRecord sumPlanRecord,
																	 SumPlanParamConfigInfo currentConfigInfo) {
		// All descendant config nodes are searched, but only summary-audit nodes contribute org
		// ids; leaf reporting orgs have no summary records.
		List<SumPlanParamConfigInfo> allChildren = currentConfigInfo.getAllChildren();
		Set<Long> sumReportOrgMemberIds = allChildren.stream().filter(SumPlanParamConfigInfo::isSumAuditNode)
				.map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toSet());
		if (EmptyUtil.isEmpty(sumReportOrgMemberIds)) {
			// With no summary-audit descendants, no repository query is made and an empty list is
			// returned.
			return new ArrayList<>(1);
		}
		logger.info("查询下级所有已审核的汇总记录，所有下级编报主体：{}，编报期间:{}",
				sumReportOrgMemberIds, sumPlanRecord.getReportPeriodId());
		// Records for the same orgs and period in any other bill status are dropped, so unapproved
		// lower summaries are not re-written.
		List<SumPlanRecord> downLevelSumPlanRecords = repository.loadSumPlanRecord(sumReportOrgMemberIds,
				sumPlanRecord.getReportPeriodId()).stream().filter(record -> record.getStatus() == BillStatus.AUDITED)
				.collect(Collectors.toList());
		return downLevelSumPlanRecords;
	}

	/**
	 * 按末级参与核定的编制数据中的科目，查询汇总编制表中对应科目的所有编制数据
	 */
	private List<ReportData> queryAllSumReportDataByApprovalReportDataDimensionInfo(List<Long> sumReportIds,
																					List<ReportData> lastStageApprovalReportData, Dimension subjectDimension) {
		logger.info("开始查询参与核定了的末级计划编制数据对应的科目的所有汇总编制数据，所有汇总编制表：{}", sumReportIds);
		if (EmptyUtil.isEmpty(lastStageApprovalReportData)) {
			logger.info("末级没有参与核定的计划编制数据");
			return Collections.emptyList();
		}
		ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
		reportDataQueryObject.setReportIdS(sumReportIds);
		// A set keeps each subject id once even when many leaf data rows share it.
		Set<Object> subjectIds = new HashSet<>(256);
		for (ReportData rd : lastStageApprovalReportData) {
			Object subjectId = rd.getDimValByDimType(DimensionType.SUBJECTS, null);
			subjectIds.add(subjectId);
		}
		// The dimension list and value list are paired by position: one subjects dimension matched
		// to all collected subject ids.
		reportDataQueryObject.setDimIdList(Collections.singletonList(subjectDimension));
		reportDataQueryObject.setDimValList(Collections.singletonList(new ArrayList<>(subjectIds)));
		List<ReportDataQueryResult> reportDataQueryResults = dataQueryService.queryReportData(reportDataQueryObject);
		return ReportHelper.convert(reportDataQueryResults);
	}

	/**
	 * 更新下级及本级汇总记录、汇总编制表和汇总编制数据的状态，返回涉及的汇总编制表id
	 * 注意：会把本级汇总记录加入传入的下级汇总记录列表
	 */
	private Set<Long> updateSumRecordsStatus(SumPlanRecord sumPlanRecord, List<SumPlanRecord> downLevelSumPlanRecords,
											 FundPlanSystem system) {
		logger.info("更新下级(不含本级汇总记录状态为已生效|上报中)");
		// Down-level summary records get their own report status, keyed by record id.
		dataSaveService.update(IDataSaveService.Constants.SUM_RECORD_STATUS_UPDATE, downLevelSumPlanRecords, (t, d) -> {
			d.add(t.getReportStatus().getVal());
			d.add(t.getId());
		});
		logger.info("更新下级(不含本级汇总编制表状态为已生效|上报中)");
		dataSaveService.update(IDataSaveService.Constants.REPORT_STATUS_UPDATE, downLevelSumPlanRecords, (t, d) -> {
			d.add(t.getReportStatus().getVal());
			// The first original report id of each record is treated as its summary report bill.
			d.add(t.getOriginalReportIdList().get(0));
		});
		logger.info("更新下级(含本级汇总编制数据状态为已生效|未生效)");
		// The current record is added only after the two down-level-only updates, so it takes part
		// in the data-effective flag but not in the batch status updates above.
		downLevelSumPlanRecords.add(sumPlanRecord);
		dataSaveService.update(IDataSaveService.Constants.REPORT_DATA_EFFECTIVE_UPDATE, downLevelSumPlanRecords, (t, d) -> {
			// ENABLE maps to flag "1" and every other status to "0". A record still reporting
			// therefore has its data marked not effective.
			d.add(t.getReportStatus() == ReportStatus.ENABLE ? "1" : "0");
			d.add(t.getOriginalReportIdList().get(0));
		});
		logger.info("更新本级汇总记录状态为已生效|未生效");
		dataSaveService.updateSingle(IDataSaveService.Constants.SUM_RECORD_STATUS_UPDATE, sumPlanRecord, (t, d) -> {
			d.add(t.getReportStatus().getVal());
			d.add(t.getId());
		});
		logger.info("更新本级汇总编制表状态为已生效|未生效");
		dataSaveService.updateSingle(IDataSaveService.Constants.REPORT_BILL_STATUS_UPDATE, sumPlanRecord, (t, d) -> {
			d.add(t.getReportStatus().getVal());
			// The bill update also writes the process status of the record's first summary report.
			d.add(((SumPlanReport) t.getSumPlanReportList().get(0)).getProcessStatus().getValue());
			d.add(t.getOriginalReportIdList().get(0));
		});
		// Empty ids are filtered out, and the set removes duplicates between original report ids
		// and the current report id added next.
		Set<Long> reportIds = downLevelSumPlanRecords.stream().map(SumPlanRecord::getOriginalReportIdList)
				.flatMap(Collection::stream).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
		reportIds.add(((SumPlanReport) sumPlanRecord.getSumPlanReportList().get(0)).getId());
		return reportIds;
	}

	/**
	 * 对有期间方向或公式录入的科目，将预计算实际数更新为实际数，并在事务提交后异步重算期初期末科目实际数
	 */
	private void updateActAmtForPeriodStartEndIfNeed(SumPlanRecord sumPlanRecord, Set<Long> reportIds, FundPlanSystem system) {
		// Every member of the subjects dimension must be an AccountMember, or the cast in the
		// stream throws ClassCastException.
		Dimension subject = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
		List<DimMember> allDimMemberList = subject.getAllDimMemberList();
		Set<Long> needUpdateSubjectIds = allDimMemberList.stream()
				.map(AccountMember.class::cast)
				.filter(i -> Objects.nonNull(i.getPeriodDirection()) || i.getInputType() == ReportInputType.FORMULA)
				.map(DimMember::getId).collect(Collectors.toSet());
		// When no subject has a period direction or formula input, neither the SQL update nor the
		// async recalculation runs.
		if (kd.bos.orm.util.CollectionUtils.isEmpty(needUpdateSubjectIds)) {
			return;
		}
		// Copies fprecalcrealamt into frealamt only for rows of the given reports whose subject is
		// one of the selected subjects.
		String realAmtUpdateSql = "update t_fpm_reportdatamain set frealamt=fprecalcrealamt where fid in ("
				+ EmptyUtil.join(reportIds.toArray(), ",") + ") and fsubjectmemid in ("
				+ EmptyUtil.join(needUpdateSubjectIds.toArray(), ",") + ")";
		DB.execute(DBRouteConst.TMC, realAmtUpdateSql, new Object[0]);

		// The recalculation is deferred until the surrounding transaction commits, so the async
		// job reads the actual amounts written just above.
		TX.addCommitListener(new CommitListener() {
			@Override
			public void onCommitted() {
				// A new transaction handle is opened for the async submission and always closed in
				// finally, apart from the committed outer one.
				TXHandle tx = TX.requiresNew();
				try {
					Map<String, Object> param = new HashMap<>(4);
					param.put("reportIds", reportIds);
					param.put("system", system);
					// The summary record id is the key of the async task, and the report ids and
					// system are handed over in the parameter map.
					FpmAsyncCalculateHelper.asyncCalculate(String.valueOf(sumPlanRecord.getId()), "updateBeginEndSubjectRealAmount", param);
				} finally {
					tx.close();
				}
			}
		});


	}

	/**
	 * 根据末级汇总编报主体更新末级计划编制表 和 编制数据状态
	 * @param lastStageReportOrgIds
	 * @param isAudit true-审核，状态更新为已生效；false-状态更新为上报中
	 */
	private Set<Long> updateLastStageReportStatus(List<Long> lastStageReportOrgIds, Long reportPeriodId,
												  boolean isAudit, FundPlanSystem system) {
		logger.info("根据末级汇总编报主体，查询可能存在的计划编制表id");
		// The query selects reports in the status being left. With isAudit true that means
		// REPORTING reports becoming ENABLE; with false it means ENABLE reports going back to
		// REPORTING.
		ReportStatus queryReportStatus = isAudit ? ReportStatus.REPORTING : ReportStatus.ENABLE;
		Map<Long, Set<Long>> existsReportId = reportRepository.getExistsReportId(t->{
			t.setReportOrgIdList(lastStageReportOrgIds);
			t.setReportPeriodId(reportPeriodId);
			t.setReportStatus(queryReportStatus);
			t.setReportPlanType(ReportPlanType.REPORTPLAN);
			t.setProcessStatus(ReportProcessStatus.AUDIT);
		});
		// An empty or missing result returns a new mutable set, so the caller can still addAll
		// summary report ids to it.
		if (kd.bos.orm.util.CollectionUtils.isEmpty(existsReportId)) {
			logger.info("不存在末级计划编制表");
			return Sets.newHashSet();
		}

		// Report ids from all orgs are flattened into one set, so a report listed under two orgs
		// is updated once.
		Set<Long> reportIds = existsReportId.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
		if (EmptyUtil.isEmpty(reportIds)) {
			logger.info("不存在末级计划编制表。。。");
			return Sets.newHashSet();
		}

		logger.info("所有末级计划编制表id：{}", reportIds);
		ReportStatus reportStatus = isAudit ? ReportStatus.ENABLE : ReportStatus.REPORTING;
		logger.info("开始更新末级计划编制表状态为 " + reportStatus.getName());
		// Here each item is a bare report id, so the lambda appends the status and then the id
		// itself.
		dataSaveService.update(IDataSaveService.Constants.REPORT_STATUS_UPDATE, new ArrayList(reportIds), (t, d) -> {
			d.add(reportStatus.getVal());
			d.add(t);
		});

		String effectiveFlag = isAudit ? "1" : "0";
		logger.info("开始更新计划编制数据状态为" + effectiveFlag);
		dataSaveService.update(IDataSaveService.Constants.REPORT_DATA_EFFECTIVE_UPDATE, new ArrayList(reportIds), (t, d) -> {
			d.add(effectiveFlag);
			d.add(t);
		});

		// The third update passes only the report id and runs for both audit and un-audit.
		dataSaveService.update(IDataSaveService.Constants.REPORT_DATA_ORG_PLAN_AMT_UPDATE, new ArrayList(reportIds), (t, d) -> {
			d.add(t);
		});
		// The reports are pushed to the sync service only after all three updates have been
		// issued.
		shrekReportDataService.syncReport(reportIds);
		return reportIds;
	}

	/**
	 * 获取已审核的汇总节点，以及各自对应的末级编报主体
	 * 返回的参数Id已经去掉了未审核的汇总记录对应的末级编报主体
	 *
	 * @param sumPlanParamConfigInfo 汇总参数配置节点
	 * @param downLevelSumPlanRecords 已审核的汇总记录
	 * @param needAllLevel 是否需要获取所有已审核汇总节点的末级编报主体，false-仅处理按层级排序后的第一个
	 * @return 汇总节点的编报主体id 以及对应的末级编报主体
	 */
	private Map<Long, Set<Long>> getSumReportMapLastStageReportOrgIds(SumPlanParamConfigInfo sumPlanParamConfigInfo,
																	  List<SumPlanRecord> downLevelSumPlanRecords,
																	  boolean needAllLevel) {
		// Collects the orgs that have an audited summary record. In the main flow this set
		// includes the current record's org.
		Set<Long> auditedSumReportOrgIds = downLevelSumPlanRecords.stream()
				.map(SumPlanRecord::getReportOrg).collect(Collectors.toSet());

		// Copied before adding the current node, so the config's own child list is not changed.
		List<SumPlanParamConfigInfo> allChildren = new ArrayList<>(sumPlanParamConfigInfo.getAllChildren());
		allChildren.add(sumPlanParamConfigInfo);

		// Sorting by ascending level puts the node with the smallest level value first. With
		// levels 1 (current), 2 and 3, and needAllLevel false, only the level-1 node is expanded.
		Collections.sort(allChildren, Comparator.comparing(SumPlanParamConfigInfo::getLevel));

		// 下级存在的审核了的汇总参数
		List<SumPlanParamConfigInfo> auditSumReportConfigInfoList = new ArrayList<>(auditedSumReportOrgIds.size());
		// 下级存在的未审核了的汇总参数
		Set<Long> unAuditSumReportOrgIds = new HashSet<>(8);
		for (SumPlanParamConfigInfo configInfo : allChildren) {
			if (!configInfo.isSumAuditNode()) {
				continue;
			}

			Long orgMemberId = configInfo.getOrgMemberId();
			// A summary-audit node without an audited record is remembered as unaudited, and is
			// passed on so its subtree can be left out when leaf orgs are collected.
			if (!auditedSumReportOrgIds.contains(orgMemberId)) {
				unAuditSumReportOrgIds.add(orgMemberId);
				continue;
			}

			auditSumReportConfigInfoList.add(configInfo);
		}

		// 所有汇总参数对应的所有末级编报主体
		Map<Long, Set<Long>> map = new HashMap<>(auditSumReportConfigInfoList.size());
		for (SumPlanParamConfigInfo configInfo : auditSumReportConfigInfoList) {
			// Only nodes that are not summary-audit nodes are kept from the returned children, so
			// each map value holds leaf reporting org ids.
			List<SumPlanParamConfigInfo> allChildIfAudit = getAllChildIfAudit(configInfo, unAuditSumReportOrgIds);
			map.put(configInfo.getOrgMemberId(), allChildIfAudit.stream()
					.filter(t -> !t.isSumAuditNode())
					.map(SumPlanParamConfigInfo::getOrgMemberId)
					.collect(Collectors.toSet()));

			// 如果不需要获取所有的末级编报主体，只处理第一个
			if (!needAllLevel) {
				break;
			}
		}

		return map;
	}

}
