/*
 * Maintains summary (aggregate) fund-plan reports. It recalculates audited, enabled summary
 * reports, collapses sub-report rows into one row per dimension combination, orders rows by
 * dimension sort codes, rescales amounts between amount units, and rolls audited subordinate
 * planning reports up into a summary report. Auditing a summary record changes its status and then
 * takes one of two paths: if a higher summary report exists, it rolls the data into it under a
 * distributed lock; otherwise it writes the data back down to the organisations in a transaction.
 * The repositories and domain services held in the fields are shared by every method.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.SumPlanDataService;
import kd.tmc.fpm.business.mvc.service.dto.RecalculateSumPlanAmtParamDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;
import kd.tmc.fpm.common.utils.NumberUtils;

import org.apache.commons.collections4.CollectionUtils;

public class SumPlanBizServiceImpl implements ISumPlanBizService {

	/**
	 * Repository and domain service fields are resolved once per instance; every public operation
	 * goes through them rather than holding report state itself.
	 */
	private static Log logger = LogFactory.getLog(SumPlanBizServiceImpl.class);
	private ISumPlanRepository repository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
	private IReportRepository reportRepository;
	private IDimensionRepository dimensionRepository;
	private ISumPlanService service = FpmServiceFactory.getBizService(ISumPlanService.class);
	private SumPlanDataService sumPlanDataService;

	/**
	 * Writes into report the rows built from subReportDataList and sets the template's max line
	 * count to the number of rows produced. Rows are numbered from rowOffset, so with rowOffset 2
	 * and three groups the rows become 2, 3 and 4 and the max line count is 3.
	 */
	private void summarizingDataIfExpand(Report report, int rowOffset, List<ReportData> subReportDataList,
										 ReportTemplate reportTemplate, TemplateDim expandDim) {
		// With no expand dimension, each input item keeps its own row, so the row count equals the
		// list size.
		if (expandDim == null) {
			// 不需要汇总的情况，简单处理
			for (int i = 0; i < subReportDataList.size(); i++) {
				ReportData reportData = subReportDataList.get(i);
				reportData.setRow(i + rowOffset);
			}
			reportTemplate.setMaxLineCount(subReportDataList.size());
			report.setReportDataList(subReportDataList);
			return;
		}
		// 过滤掉不需要聚合的维度
		List<Long> needGroupDimensionIdList = reportTemplate.getAllTemplateDim().stream()
				.filter(tpl -> !tpl.isViDim())
				.filter(templateDim -> !templateDim.isExpand())
				.map(TemplateDim::getDimensionId)
				.collect(Collectors.toList());
		// 先按维度聚合数据, 如果聚合出的数据只存在一条，则不需要处理
		Map<EvalDimensionCombination, List<ReportData>> combinationListMap = subReportDataList.stream()
				.collect(Collectors.groupingBy(rd -> EvalDimensionCombination.getEvalDimensionCombinationWithDetailDim(rd,
						td -> needGroupDimensionIdList.contains(td.getDimensionId())),
						LinkedHashMap::new, Collectors.toList()));
		List<ReportData> result = new ArrayList<>(subReportDataList.size());
		int idx = 0;
		for (Map.Entry<EvalDimensionCombination, List<ReportData>> entry : combinationListMap.entrySet()) {
			int row = idx + rowOffset;
			List<ReportData> mergeResult = new ArrayList<>(entry.getValue().size());
			// 按展开维度聚合，然后合并金额
			DimensionType dimType = expandDim.getDimType();
			Map<Object, List<ReportData>> dataGroup = entry.getValue().stream()
					.collect(Collectors.groupingBy(reportData -> reportData.getDimValByDimType(dimType)));
			for (Map.Entry<Object, List<ReportData>> innerEntry : dataGroup.entrySet()) {
				List<ReportData> dataList = innerEntry.getValue();
				// groupingBy never yields an empty list, so this branch handles exactly one item,
				// which is reused as is without copying.
				if (dataList.size() <= 1) {
					mergeResult.add(dataList.get(0));
					continue;
				}
				// 汇总, 这里只聚合金额
				ReportData mergeData = new ReportData(dataList.get(0));
				mergeData.clearAmt();
				for (ReportData reportData : dataList) {
					// Summing stops at the first item whose report period differs from the first
					// item's, and any items after it are left out. Example: for amounts 100, 50
					// and 30 with periods P, P and Q, the merged row holds 150.
					if (!Objects.equals(mergeData.getReportPeriodId(), reportData.getReportPeriodId())) {
						break;
					}
					mergeData.addPlanAmt(reportData.getPlanAmt());
					mergeData.addReportPlanAmt(reportData.getReportPlanAmt());
					mergeData.addOriginalPlanAmt(reportData.getOriginalPlanAmt());
					mergeData.addPlanReferenceAmt(reportData.getPlanReferenceAmt());
					mergeData.addLockAmt(reportData.getLockAmt());
					mergeData.addActAmt(reportData.getActAmt());
				}
				mergeResult.add(mergeData);
			}
			mergeResult.forEach(reportData -> reportData.setRow(row));
			result.addAll(mergeResult);
			idx++;
		}
		reportTemplate.setMaxLineCount(combinationListMap.size());
		report.setReportDataList(result);
	}

	@Override
	public FpmOperateResult<Void> recalculateSumPlanAmt(RecalculateSumPlanAmtParamDTO qParam) {
		// Looks up the ids of existing summary reports for the given orgs and period that are
		// audited and enabled, grouped into sets under a Long key.
		Map<Long, Set<Long>> existsReportIdMap = reportRepository.getExistsReportId(t -> {
			t.setReportOrgIdList(qParam.getReportOrgIds());
			t.setReportPeriodId(qParam.getReportPeriodId());
			t.setReportPlanType(ReportPlanType.SUMPLAN);
			t.setProcessStatus(ReportProcessStatus.AUDIT);
			t.setReportStatus(ReportStatus.ENABLE);
		});

		FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(qParam.getSystemId());
		for (Map.Entry<Long, Set<Long>> entry : existsReportIdMap.entrySet()) {
			Set<Long> sumReportIdSet = entry.getValue();
			// 无汇总报表
			if (EmptyUtil.isEmpty(sumReportIdSet)) {
				continue;
			}
			for (Long sumReportId : sumReportIdSet) {
				recalculateSingleSumReportAmt(sumReportId, fundPlanSystem);
			}
		}
		return FpmOperateResult.success(null);
	}


	/**
	 * Builds a comparator over report rows. The map indexes every member of every dimension in the
	 * system by id, and Collectors.toMap throws IllegalStateException if two members share an id.
	 */
	private Comparator<ReportData> getReportDataComparator(Report report, FundPlanSystem system) {
		Map<Long, DimMember> dimMemberMap = system.getDimList().stream().map(Dimension::getAllDimMemberList)
				.flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, Function.identity()));
		ReportTemplate template = report.getTemplate();
		// 默认排序
		List<TemplateDim> sortMainDimList = template.getAllTemplateDim().stream()
				.filter(item -> item.getDimType().isDefaultCompareMainDimension())
				.sorted(Comparator.comparingInt(i -> i.getDimType().getAnalyseDimOrder()))
				.collect(Collectors.toList());
		return (o1, o2) -> defaultSortResult(dimMemberMap, sortMainDimList, o1, o2);
	}

	/**
	 * Compares the two rows dimension by dimension and returns the first non-zero result; 0 means
	 * they tie on every sort dimension.
	 */
	private int defaultSortResult(Map<Long, DimMember> dimMemberMap, List<TemplateDim> sortMainDimList, ReportData o1, ReportData o2) {
		for (TemplateDim templateDim : sortMainDimList) {
			int result = sortByDimType(dimMemberMap, templateDim, o1, o2);
			if (NumberUtils.equalsZero(result)) {
				continue;
			}
			return result;
		}
		return 0;
	}

	/**
	 * Compares the two rows' values for one dimension type. A row with no value sorts before one
	 * with a value, and two missing values tie.
	 */
	private int sortByDimType(Map<Long, DimMember> dimMemberMap, TemplateDim finalSortDim, ReportData o1, ReportData o2) {
		Object o1Value = o1.getDimValByDimType(finalSortDim.getDimType());
		Object o2Value = o2.getDimValByDimType(finalSortDim.getDimType());
		if (Objects.isNull(o1Value) && Objects.nonNull(o2Value)) {
			return -1;
		}
		if (Objects.nonNull(o1Value) && Objects.isNull(o2Value)) {
			return 1;
		}
		if (Objects.isNull(o1Value)) {
			return 0;
		}
		// Each value is used as a member id, and the members are ordered by their sort codes
		// rather than by the ids themselves.
		DimMember dimMember1 = dimMemberMap.get(o1Value);
		DimMember dimMember2 = dimMemberMap.get(o2Value);
		int result = dimMember1.getSortCode().compareTo(dimMember2.getSortCode());
		if (!NumberUtils.equalsZero(result)) {
			return result;
		}
		return 0;
	}


	/**
	 * Rescales every amount field of each row, in place, from the row's own amount unit into the
	 * target unit. The row's unit field is not updated here.
	 */
	public void transferAmountUnit(List<ReportData> subReportDataList, AmountUnit amountUnit) {
		for (ReportData rd : subReportDataList) {
			rd.setPlanAmt(AmountCurrencyRateHelper.convertAmt(rd.getPlanAmt(),
					AmountUnit.convert(rd.getAmountUnit()),
					AmountUnit.convert(amountUnit)));
			rd.setPlanReferenceAmt(AmountCurrencyRateHelper.convertAmt(rd.getPlanReferenceAmt(),
					AmountUnit.convert(rd.getAmountUnit()),
					AmountUnit.convert(amountUnit)));
			rd.setActAmt(AmountCurrencyRateHelper.convertAmt(rd.getActAmt(),
					AmountUnit.convert(rd.getAmountUnit()),
					AmountUnit.convert(amountUnit)));
			rd.setReportPlanAmt(AmountCurrencyRateHelper.convertAmt(rd.getReportPlanAmt(),
					AmountUnit.convert(rd.getAmountUnit()),
					AmountUnit.convert(amountUnit)));
			rd.setLockAmt(AmountCurrencyRateHelper.convertAmt(rd.getLockAmt(),
					AmountUnit.convert(rd.getAmountUnit()),
					AmountUnit.convert(amountUnit)));
			rd.setOriginalPlanAmt(AmountCurrencyRateHelper.convertAmt(rd.getOriginalPlanAmt(),
					AmountUnit.convert(rd.getAmountUnit()),
					AmountUnit.convert(amountUnit)));
			// dimList and dimValList are parallel lists, so index i links a template dimension to
			// its value.
			for (int i = 0; i < rd.getDimList().size(); i++) {
				TemplateDim templateDim = rd.getDimList().get(i);
				// 明细维度中的金额类型字段
				if (templateDim.isDetailDim() && templateDim.getDetailDataType() == DetailDataType.AMOUNT) {
					Object val = rd.getDimValList().get(i);
					//非空
					if (val instanceof BigDecimal) {
						BigDecimal newAmount = AmountCurrencyRateHelper.convertAmt((BigDecimal) val,
								AmountUnit.convert(rd.getAmountUnit()),
								AmountUnit.convert(amountUnit));
						rd.getDimValList().set(i, newAmount.toString());
					} else if (val instanceof String) {
						String amountStr = (String) val;
						// Empty strings are left unchanged because they cannot be parsed as a
						// BigDecimal.
						if (EmptyUtil.isNotEmpty(amountStr)) {
							BigDecimal newAmount = AmountCurrencyRateHelper.convertAmt(new BigDecimal(amountStr),
									AmountUnit.convert(rd.getAmountUnit()),
									AmountUnit.convert(amountUnit));
							rd.getDimValList().set(i, newAmount.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * Removes from the analysis template, in place, every dimension whose dimension id is not
	 * visible in the report's own template, taking it out of its page, row or column list.
	 */
	private void analysisTemplateAdaptor(ReportTemplate analysisReportTemplate, Report report) {
		ReportTemplate template = report.getTemplate();
		Set<Long> dimensionIds = template.getAllTemplateDim().stream().filter(TemplateDim::isVisible).map(TemplateDim::getDimensionId).collect(Collectors.toSet());
		List<TemplateDim> allTemplateDim = analysisReportTemplate.getAllTemplateDim();
		Map<DimLocation, List<TemplateDim>> dimLocationListMap = allTemplateDim.stream().filter(templateDim -> !dimensionIds.contains(templateDim.getDimensionId())).collect(Collectors.groupingBy(TemplateDim::getLocation));
		for (Map.Entry<DimLocation, List<TemplateDim>> entry : dimLocationListMap.entrySet()) {
			switch (entry.getKey()) {
				case PAGE:
					analysisReportTemplate.getPageDimList().removeAll(entry.getValue());
					break;
				case ROW:
					analysisReportTemplate.getRowDimList().removeAll(entry.getValue());
					break;
				case COL:
					analysisReportTemplate.getColDimList().removeAll(entry.getValue());
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Rolls subordinate planning reports up into the given summary report. The report's first
	 * company member and first period member define the org and period, and that org must appear
	 * in the configuration.
	 */
	public FpmOperateResult<Void> sumReportSumAllData(SumPlanReport sumPlanReport, SumPlanParamConfig sumPlanParamConfig) {
		Long reportOrgId = sumPlanReport.getCompanyMemberList().get(0).getId();
		Long reportPeriodId = sumPlanReport.getPeriodMemberList().get(0).getId();
		Long systemId = sumPlanReport.getSystemId();
		// 所有参与配置的记录
		List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
		// Configuration nodes are indexed by org member id; Collectors.toMap throws if two nodes
		// share an org id.
		Map<Long, SumPlanParamConfigInfo> configInfoMap = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity()));
		FundPlanSystem system = dimensionRepository.loadSystem(systemId);
		// 汇总范围
		SumPlanParamConfigInfo currConfigInfo = configInfoMap.get(reportOrgId);
		// The sum-audit nodes below the current org are collected so that the status of their
		// summary records can be checked.
		List<Long> subSumOrgIds = currConfigInfo.getAllChildren().stream().filter(SumPlanParamConfigInfo::isSumAuditNode)
				.map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toList());
		// 在这些组织中找到未审核的组织
		List<SumPlanRecord> sumPlanRecords = repository.loadSumPlanRecord(subSumOrgIds, reportPeriodId);
		// Orgs whose summary record is in any status other than AUDITED are kept. The subtrees
		// beneath them are not walked, so their data is not pulled up at this level.
		Set<Long> nonAuditSumOrgIds = sumPlanRecords.stream().filter(sumPlanRecord -> sumPlanRecord.getStatus() != BillStatus.AUDITED)
				.map(SumPlanRecord::getReportOrg).collect(Collectors.toSet());
		// 从汇总向下，找到所有下级汇总审核点上所有下级未汇总的组织
		List<SumPlanParamConfigInfo> allChildIfAudit = getAllChildIfAudit(currConfigInfo, nonAuditSumOrgIds);

		for (SumPlanParamConfigInfo orgMember : allChildIfAudit) {
			// Sum-audit nodes are skipped; only leaf-level organisations contribute their audited,
			// still-reporting main planning reports.
			if (orgMember.isSumAuditNode()) {
				continue;
			}
			ReportQDTO reportQDTO = new ReportQDTO();
			reportQDTO.setReportOrgId(orgMember.getOrgMemberId());
			reportQDTO.setReportPeriodId(reportPeriodId);
			reportQDTO.setReportPlanType(ReportPlanType.REPORTPLAN);
			reportQDTO.setProcessStatus(ReportProcessStatus.AUDIT);
			reportQDTO.setReportStatus(ReportStatus.REPORTING);
			reportQDTO.setMainTable(true);
			List<Report> mainReportList = reportRepository.loadReportWithAllDimensionByParam(reportQDTO);
			if (CollectionUtils.isEmpty(mainReportList)) {
				continue;
			}
			// 单组织汇总,多个报表
			FpmOperateResult<SumPlanUpdateInfo> fpmOperateResult = service.sumPlanReportUpper(mainReportList, sumPlanReport, system);
			if (!fpmOperateResult.isSuccess()) {
				logger.error("汇总异常，{}", JSON.toJSONString(fpmOperateResult.getMessageList()));
				return FpmOperateResult.error(fpmOperateResult.getMessageList());
			}
			sumPlanDataService.batchSaveSumPlanUpdateInfo(fpmOperateResult.getData());
		}
		return FpmOperateResult.success();
	}

	/**
	 * Flattens the configuration subtree below currConfigInfo into a list, starting from its
	 * direct children and excluding the node itself.
	 */
	private List<SumPlanParamConfigInfo> getAllChildIfAudit(SumPlanParamConfigInfo currConfigInfo, Set<Long> nonAuditSumOrgIds) {
		List<SumPlanParamConfigInfo> allChildren = new ArrayList<>(16);
		getAllChildren(allChildren, currConfigInfo.getChildren(), nonAuditSumOrgIds);
		return allChildren;
	}

	/**
	 * Every child is added first. Only children whose org is not in nonAuditSumOrgIds are walked
	 * further, so an unaudited summary node is listed but its descendants are not. Example: with
	 * children A (unaudited) and B, the list holds A, B and B's descendants.
	 */
	private void getAllChildren(List<SumPlanParamConfigInfo> allChildren, List<SumPlanParamConfigInfo> children, Set<Long> nonAuditSumOrgIds) {
		if (EmptyUtil.isEmpty(children)) {
			return;
		}
		allChildren.addAll(children);
		for (SumPlanParamConfigInfo configInfo : children) {
			if (!nonAuditSumOrgIds.contains(configInfo.getOrgMemberId())) {
				getAllChildren(allChildren, configInfo.getChildren(), nonAuditSumOrgIds);
			}
		}
	}

	@Override
	public FpmOperateResult<Void> save(SumPlanRecord sumPlanRecord) {
		repository.save(sumPlanRecord);
		return FpmOperateResult.success();
	}

	@Override
	public FpmOperateResult<Void> audit(Long id, FundPlanSystem system) {
		return CommonUtils.trace(SumPlanBizServiceImpl.class.getSimpleName(), span -> {
			logger.info(String.format("汇总编报审核，%s", id));
			span.addTag("sumPlan audit step1: loadSumPlanRecord");
			SumPlanRecord sumPlanRecord = repository.loadSumPlanRecord(id);
			if (EmptyUtil.isEmpty(sumPlanRecord)) {
				return FpmOperateResult.success();
			}
			// Populates the record's summary report list; the first report and its first company
			// member are taken as the org being audited.
			getSumPlanReports(null, sumPlanRecord, null);
			List<SumPlanReport> currReportList = sumPlanRecord.getSumPlanReportList();
			// 汇总报表没有不处理
			if (CollectionUtils.isEmpty(currReportList)) {
				return FpmOperateResult.success();
			}
			span.addTag("sumPlan audit step2: loadSumConfigBySystem");
			SumPlanParamConfig sumPlanParamConfig = repository.loadSumConfigBySystem(sumPlanRecord.getSystemId(), sumPlanRecord.getReportType());
			SumPlanReport sumReport = currReportList.get(0);
			OrgMember reportOrg = sumReport.getCompanyMemberList().get(0);
			span.addTag("sumPlan audit step2: loadSumConfigBySystem");
			Long reportPeriodId = sumPlanRecord.getReportPeriodId();
			// 找到当前汇总组织的配置
			Optional<SumPlanParamConfigInfo> first = sumPlanParamConfig.getConfigInfoList().stream()
					.filter(SumPlanParamConfigInfo::isSumAuditNode)
					.filter(info -> Objects.equals(info.getOrgMemberId(), reportOrg.getId())).findFirst();
			if (!first.isPresent()) {
			}

			SumPlanParamConfigInfo configInfo = first.get();
			// Statuses are set on the in-memory record and report before the branch; each branch
			// then sets the report status to match its path.
			sumPlanRecord.setStatus(BillStatus.AUDITED);
			sumReport.setRecordBillStatus(BillStatus.AUDITED);
			sumReport.setProcessStatus(ReportProcessStatus.AUDIT);
			span.addTag("sumPlan audit step3: getUpperSumReport");
			// A non-empty result means a higher summary level exists, and only its first id is
			// used.
			List<Long> reportIdList = getUpperSumReport(reportOrg, reportPeriodId, sumPlanParamConfig);
			if (EmptyUtil.isNoEmpty(reportIdList)) {
				sumPlanRecord.setReportStatus(ReportStatus.REPORTING);
				sumReport.setReportStatus(ReportStatus.REPORTING);
				Long upperSumReportId = reportIdList.get(0);
				// 分布式锁的key
				String dLockName = String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), "sumReportAuditOrUnAudit", upperSumReportId);

				// 向上走一级的变更数据汇总
				BiFunction<List<Report>, SumPlanReport, FpmOperateResult<SumPlanUpdateInfo>> callBack = (subReports, upperSumReport) ->
						service.sumPlanReportUpper(subReports, upperSumReport, system);
				span.addTag("sumPlan audit step4.1: sumOrSubDownReportDataToUpper");
				// The upper report is loaded through the supplier inside the lock, so the roll-up
				// works on its state as it stands once the lock is held.
				Supplier<SumPlanReport> supplier = () -> ((SumPlanReport) reportRepository.loadReport(upperSumReportId));
				FpmOperateResult<Void> voidFpmOperateResult = CommonUtils.processInDLock(dLockName,
						() -> sumOrSubDownReportDataToUpper(sumPlanRecord, supplier.get(), configInfo, callBack));
				if (!voidFpmOperateResult.isSuccess()) {
					return voidFpmOperateResult;
				}
			} else {
				// With no higher level, this record is the top level: the report becomes enabled
				// and its data is written back down to the organisations within a single
				// transaction.
				span.addTag("sumPlan audit step4.2 option: reverse write planning Report");
				// 回写各个组织
				sumPlanRecord.setReportStatus(ReportStatus.ENABLE);
				sumReport.setReportStatus(ReportStatus.ENABLE);
				FpmOperateResult<Void> sumPlanResult = CommonUtils.processInTransaction(() -> reverseWriteDownReport(sumPlanRecord, configInfo, system, sumPlanParamConfig));
				// A null result from the transaction is treated as success; only an explicit
				// failure is returned.
				if (Objects.nonNull(sumPlanResult) && !sumPlanResult.isSuccess()) {
					return sumPlanResult;
				}
			}
			span.addTag("sumPlan audit step5 option: send message for execute inner cancel");
			return FpmOperateResult.success();
		});
	}


}
