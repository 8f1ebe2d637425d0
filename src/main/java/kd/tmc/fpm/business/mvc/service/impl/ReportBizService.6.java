/*
 * Fills a fund plan report from business bill data: bizBillInReport walks each bill, resolves one
 * value per template dimension, then finds or creates the matching ReportData, links the bill to
 * it and writes its amounts. Non-detail dimensions resolve through import mappings, period dates,
 * dimension value mappings and name or number matching; detail dimensions go through
 * transferDetailDimVal4SmartGel. Before the loop, getPageDimList, getTemplateDimMapPairByDetail
 * and getBaseDataProvider build the page row counters, column positions and batched base data
 * caches. maxRowMap is shared with row allocation and exchangeRateMap with currency conversion,
 * and missing rates are checked only after every bill has been processed.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.provider.BaseDataByNameProvider;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Service whose shown methods change the passed Report in place and report only missing exchange
 * rates as errors.
 */
public class ReportBizService implements IReportBizService {

	/**
	 * Returns an error listing the missing exchange rates if any were recorded; otherwise it sorts
	 * the new detail rows, runs afterSmartGelReportData and succeeds. In both cases the report
	 * data list and bizBillAndRDMap have already been changed. amtFiled names the bill property
	 * that holds the amount.
	 */
	private FpmOperateResult<Void> bizBillInReport(Report report, List<MatchMapping> mappings, List<Dimension> dimList,
			List<TemplateDim> tplDimList, Map<Long, String> dimAndPropMap, Map<Long, List<ReportData>> bizBillAndRDMap,
			Map<Long, Dimension> dimMap, List<BillBizInfo> billBizInfoS, String amtFiled, boolean isSyncPlanAmt,
			FundPlanSystem system) {
		// 创建基础数据缓存器，批量查询基础数据
		BaseDataByNameProvider baseDataByNameProvider = getBaseDataProvider(billBizInfoS, dimMap, mappings);
		// 维度成员映射列表
		List<DimMemberMapping> dimMemberMappingList = mappings.stream().filter(Objects::nonNull)
				.map(MatchMapping::getDimMapping).filter(Objects::nonNull).collect(Collectors.toList());
		// 维度成员映射关系的缓存器
		DimMappingBaseDataProvider dimMappingBaseDataProvider = new DimMappingBaseDataProvider(dimMemberMappingList,
				false);
		ReportTemplate template = report.getTemplate();
		TemplateSmartGetValSetType smartGetValSetType = template.getSmartGetValSetType();
		// Keys are page member ids joined with "#", and values are the highest row already used on
		// that page. Filled here and read by row allocation for new detail data.
		Map<String, Integer> maxRowMap = new HashMap<>(8);
		List<Long> pageDimList = getPageDimList(report, template, maxRowMap);
		// Null for fixed templates, so the column assignment further down runs only for detail
		// templates.
		Pair<TemplateDim, Map<Long, Integer>> detailColMap = getTemplateDimMapPairByDetail(report, template);
		// 导入维度映射
		Map<Long, MatchMapping> dimMappingMap = mappings.stream()
				.collect(Collectors.toMap(MatchMapping::getDimId, Function.identity()));
		// The counterparty type value of each bill is passed to detail value conversion, so
		// counterparty names resolve against the entity that type selects.
		Optional<Dimension> opTypeOptional = dimList.stream()
				.filter(item -> DetailDimType.CONNTERPARTY_TYPE == item.getDetailDimType()).findFirst();
		Dimension opTypeDim = opTypeOptional.orElse(null);
		String opTypeProp = opTypeDim == null ? null : dimAndPropMap.get(opTypeDim.getId());
		// 是否使用了明细报表期间
		boolean hasDetailPeriod = report.getReportPeriodType().getDetailPeriodType() != null;
		// 模板数据起始行
		int templateDataStartRow = template.getDataStartRow(hasDetailPeriod) - 1;
		// 合计行
		int totalRow = template.getTotalRow() + templateDataStartRow;
		// 处理过的报表数据，用来累加同一报表数据的金额
		Set<ReportData> reportDataSet = new HashSet<>(billBizInfoS.size());
		// 明细报表新增的报表数据
		LinkedList<ReportData> detailReportNewDataList = new LinkedList<>();
		// 汇率缓存器
		Map<String, BigDecimal> exchangeRateMap = new HashMap<>(4);
		// Period matching only accepts members in this set, so bills dated outside the report's
		// current periods find no period member.
		Set<Long> currPeriodMemberIdSet = report.getCurrentAllPeriodMembers().stream().map(DimMember::getId)
				.collect(Collectors.toSet());
		// These dimensions, without plan amount and virtual ones, form the dimList of new data,
		// and dimIdList gives the key order for fixed template lookups.
		List<TemplateDim> finalTplDimList = tplDimList.stream()
				.filter(item -> DetailDimType.PLAN_AMOUNT != item.getDetailDimType())
				.filter(item -> !item.getDimType().isVirtualDim()).collect(Collectors.toList());
		List<Long> dimIdList = finalTplDimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
		// Maps a dimension id to its position in finalTplDimList, e.g. ids [A, B, C] give A→0,
		// B→1, C→2. A repeated id keeps its last position.
		Map<Long, Integer> dimIdxMap = new HashMap<>(dimList.size());
		IntStream.range(0, dimIdList.size()).forEach(i -> {
			Integer integer = dimIdxMap.put(dimIdList.get(i), i);
		});
		// The label lets a failure inside the dimension loop drop the whole bill instead of just
		// one dimension.
		l1: for (BillBizInfo billBizInfo : billBizInfoS) {
			// 单据属性按属性名映射
			List<BizProps> bizProps = billBizInfo.getBizProps();
			// Collectors.toMap throws on null values, so a plain HashMap collector is used. If two
			// props share a name, the last one wins.
			Map<String, BizProps> bizPropsMap = bizProps.stream().collect(HashMap::new,
					(m, v) -> m.put(v.getBizProp(), v), HashMap::putAll); // 处理jdk8下，集合中出现null值时会npe的问题
			// 交易对手类型的值
			Object opTypeVal = opTypeProp != null && bizPropsMap.containsKey(opTypeProp)
					? bizPropsMap.get(opTypeProp).getValue()
					: null;
			// 发生额
			Object amtObj = bizPropsMap.containsKey(amtFiled) ? bizPropsMap.get(amtFiled).getValue() : null;
			// A missing or null amount becomes zero, so the bill is still linked to its data. A
			// value whose text is not numeric throws NumberFormatException.
			BigDecimal amt = amtObj != null ? new BigDecimal(amtObj.toString()) : BigDecimal.ZERO;
			// 模板维度对应的维度值
			List<Object> targetDimValList = new ArrayList<>(tplDimList.size());
			// Each template dimension adds at most one value. Dimensions skipped with a plain
			// continue add nothing, so the list can be shorter than tplDimList.
			for (TemplateDim templateDim : tplDimList) {
				// 模板维度对应的导入属性
				String bizProp = dimAndPropMap.get(templateDim.getDimensionId());
				// 导入属性的值
				Object bizVal = bizPropsMap.containsKey(bizProp) ? bizPropsMap.get(bizProp).getValue() : null;
				// 当前维度
				Dimension currDim = dimMap.get(templateDim.getDimensionId());
				// 当模板维度不是明细维度
				if (templateDim.getDimType() != DimensionType.DETAILDIM) {
					// 如果是指标维度，取规划金额指标成员，没有则取成员范围中的第一个
					if (currDim.getDimType() == DimensionType.METRIC) {
						// Every member of a metric dimension is cast to MetricMember. The first
						// PLANAMT metric is used, or else the first member in the template scope,
						// which must not be empty.
						Optional<MetricMember> first = currDim.getMemberList().stream().map(MetricMember.class::cast)
								.filter(metricMember -> metricMember.getTemplateMetricType()
										== TemplateMetricType.PLANAMT)
								.findFirst();
						if (first.isPresent()) {
							targetDimValList.add(first.get().getId());
						} else {
							targetDimValList.add(templateDim.getMemberScope().get(0));
						}
						continue;
					}
					// 导入维度映射
					MatchMapping matchMapping = dimMappingMap.get(templateDim.getDimensionId());
					// A dimension with no import mapping adds no value, but the bill is kept.
					if (Objects.isNull(matchMapping)) {
						continue;
					}
					// 获取导入属性的名称|编号
					MatchPropType matchPropType = matchMapping.getMatchPropType();
					// 维度下的成员
					List<DimMember> allDimMemberList = currDim.getAllDimMemberList();
					// 开始匹配成员
					Optional<DimMember> first;
					// A String value matches a current period by name or number. Any other value
					// is parsed from its text as yyyy-MM-dd and matches when it lies within the
					// period's start and end dates, both inclusive.
					if (templateDim.getDimType() == DimensionType.PERIOD) {
						// 期间维度按名称、编号或日期所在区间匹配当前期间成员
						first = allDimMemberList.stream().filter(item -> {
							if (currPeriodMemberIdSet.contains(item.getId())) {
								PeriodMember periodMember = (PeriodMember) item;
								if (bizVal == null) {
									return false;
								}
								if (bizVal instanceof String) {
									return periodMember.getName().equals(bizVal.toString())
											|| periodMember.getNumber().equals(bizVal.toString());
								}
								Date date = DateUtils.stringToDate(bizVal.toString(), "yyyy-MM-dd");
								return periodMember.getStartDate().compareTo(date) <= 0
										&& periodMember.getEndDate().compareTo(date) >= 0;
							}
							return false;
						}).findFirst();
					} else {
						// Only members inside the template's member scope may match, whether
						// through a value mapping or by name or number.
						Set<Long> currMemberScopeSet = new HashSet<>(templateDim.getMemberScope());
						// A matched dimension value mapping takes precedence. Direct name or
						// number matching runs only when the mapping gives no member.
						MappingInfo matchedMappingInfo = matchingDimMemberMapping(matchMapping, billBizInfo,
								currMemberScopeSet, dimMappingBaseDataProvider);
						// 存在维度值映射
						first = matchedMappingInfo != null ? allDimMemberList.stream()
								.filter(member -> Objects.equals(matchedMappingInfo.getMemberId(), member.getId()))
								.findAny() : Optional.empty();
						// 必要时进行币种金额转换，转换失败则跳过该单据
						amt = convertCurrencyAmtIfNeed(first.orElse(null), matchedMappingInfo, dimMap, exchangeRateMap,
								amt, report);
						// A null from currency conversion drops the bill. The missing rates
						// gathered in exchangeRateMap become the error result after the loop.
						if (amt == null) {
							continue l1;
						}
						// Compares with equals against the raw bill value, so a non-String value
						// never matches a member number or name.
						first = first.isPresent() ? first : allDimMemberList.stream().filter(item -> {
							if (currMemberScopeSet.contains(item.getId())) {
								// 按编号或名称匹配
								if (matchPropType == MatchPropType.NUMBER) {
									return item.getNumber().equals(bizVal);
								} else {
									return item.getName().equals(bizVal);
								}
							}
							return false;
						}).findFirst();
					}
					// An unmatched non-detail dimension drops the bill entirely: no report data,
					// source link or amount is written for it.
					if (!first.isPresent()) {
						continue l1;
					}
					DimMember dimMember = first.get();
					targetDimValList.add(dimMember.getId());
				} else {
					// 明细维度成员
					BizProps curBizProps = bizPropsMap.get(bizProp);
					Pair<Boolean, Object> transferResult = transferDetailDimVal4SmartGel(currDim, curBizProps,
							opTypeVal, baseDataByNameProvider);
					// A failed conversion skips only this detail dimension; the bill goes on with
					// the dimensions that remain.
					if (!transferResult.getLeft()) {
						// 转换失败
						continue;
					}
					Object finalBizVal = transferResult.getRight();
					targetDimValList.add(finalBizVal);
				}
			}
			ReportData reportData = null;
			// Fixed templates reuse data only when the dimension values match exactly one row.
			// Zero or several matches create new data.
			if (template.getTemplateType() == TemplateType.FIXED) {
				List<ReportData> dbDataList = report.getReportDataByDimInfo(dimIdList, targetDimValList);
				// 只有唯一匹配时才使用已有的报表数据
				if (dbDataList.size() == 1) {
					reportData = dbDataList.get(0);
				}
			} else {
				// 明细表按来源单据查找已有的报表数据
				Optional<ReportData> first = report.getReportDataList().stream()
						.filter(item -> item.getSourceIdList() != null
								&& item.getSourceIdList().contains(billBizInfo.getBillId()))
						.findFirst();

				// An existing detail row found by source bill id is passed to the helper, which
				// returns the data to use; null drops the bill.
				if (first.isPresent()) {
					ReportData newDimensionInfoData = getNewDimensionInfoDataIfDetailReportSmartGetValNeed(template,
							dimIdxMap, maxRowMap, totalRow, pageDimList, first.get(), finalTplDimList, targetDimValList);
					if (Objects.isNull(newDimensionInfoData)) {
						continue;
					}
					reportData = newDimensionInfoData;
				}
			}
			// 找不到对应的维度信息时增加新的报表数据
			if (reportData == null) {
				// New data takes the report's first period member as its period and the template's
				// main table flag and amount unit.
				reportData = new ReportData();
				reportData.setReportId(report.getId());
				reportData.setDimList(finalTplDimList);
				// 设置维度信息
				reportData.setDimValList(targetDimValList);
				// 设置期间
				reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
				reportData.setMainTable(template.isMainTable());
				reportData.setAmountUnit(template.getAmountUnit());
				if (template.getTemplateType() == TemplateType.DETAIL) {
					int newRow = getNewRowIfDetailReportSmartGetValNeed(template, pageDimList, dimIdxMap, maxRowMap,
							totalRow, targetDimValList);
					// A negative row means no row could be given on the bill's page, so the bill
					// is dropped before any data is added.
					if (newRow < 0) {
						continue;
					}
					reportData.setRow(newRow);
					// For the plan amount column, the fixed column is used. Otherwise the expanded
					// dimension's value in this row looks up its column, and the current column is
					// kept if the value has none.
					if (detailColMap != null) {
						TemplateDim left = detailColMap.getLeft();
						if (left.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
							reportData.setCol(detailColMap.getRight().get(left.getDimensionId()));
						} else {
							Object dimValByDimType = reportData.getDimValByDimType(left.getDimType(), null);
							Integer colNum = detailColMap.getRight().get((Long) dimValByDimType);
							// 无对应列时保留原列
							int col = Objects.nonNull(colNum) ? colNum : reportData.getCol();
							reportData.setCol(col);
						}
					}
					// Collected so that only the detail rows added here are sorted after the loop.
					detailReportNewDataList.add(reportData);
				}
				report.getReportDataList().add(reportData);
			}

			List<Long> sourceIdList = reportData.getSourceIdList();
			sourceIdList = sourceIdList == null ? new ArrayList<>(16) : sourceIdList;
			// The bill id is added only once, so a bill that maps to the same data twice is not
			// listed twice.
			if (!sourceIdList.contains(billBizInfo.getBillId())) {
				sourceIdList.add(billBizInfo.getBillId());
			}
			reportData.setSourceIdList(sourceIdList);
			reportData.setSmartGelFlag(true);

			// 金额
			// 金额转换单位(根据模版单位)
			AmountUnit amountUnit = template.getAmountUnit();
			// Both amounts convert from unit ONE to the template unit. The AmountUnit name must
			// also be an AmountUnitEnum constant, or valueOf throws IllegalArgumentException.
			BigDecimal finalPlanAmt = AmountUtil.convert(AmountUnitEnum.ONE,
					AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), amt);
			BigDecimal finalReferenceAmt = AmountUtil.convert(AmountUnitEnum.ONE,
					AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), amt);
			// The first time this call touches a data row, its stored amounts are replaced; later
			// bills add to them. E.g. bills of 100 and 50 on one row leave 150, not the old value
			// plus 150.
			if (reportDataSet.contains(reportData)) {
				finalPlanAmt = reportData.getPlanAmt() != null ? reportData.getPlanAmt().add(finalPlanAmt)
						: finalPlanAmt;
				finalReferenceAmt = reportData.getPlanReferenceAmt() != null
						? reportData.getPlanReferenceAmt().add(finalReferenceAmt)
						: finalReferenceAmt;
			} else {
				reportDataSet.add(reportData);
			}

			// 设置单据与报表数据关系
			bizBillAndRDMap.computeIfAbsent(billBizInfo.getBillId(), o -> new ArrayList<>()).add(reportData);
			reportData.setDirty(true);
			reportData.setPlanReferenceAmt(finalReferenceAmt);
			// The reference amount is always written. The plan amount is written only for
			// FILLPLANAMT templates or when isSyncPlanAmt is true.
			if (smartGetValSetType != TemplateSmartGetValSetType.FILLPLANAMT && !isSyncPlanAmt) {
				continue;
			}
			// 取数设置为填充规划金额或同步规划金额时，同时设置规划金额
			reportData.setPlanAmt(finalPlanAmt);

		}
		// Rates missing for any bill fail the whole call, and sorting and afterSmartGelReportData
		// are then skipped.
		List<String> errorMsgList = buildNonExistRateErrorMsgIfNeed(exchangeRateMap);
		if (!EmptyUtil.isEmpty(errorMsgList)) {
			return FpmOperateResult.error(errorMsgList);
		}
		ReportHelper.sortDetailReportDataRowByDim(template, detailReportNewDataList, system);
		afterSmartGelReportData(report, reportDataSet, system);
		return FpmOperateResult.success();
	}

	/**
	 * Only for detail templates: records the highest existing row for each page member
	 * combination, e.g. members [11, 22] give key "11#22", and 0 when the page has no data. Fixed
	 * templates get an empty list and no entries.
	 */
	private List<Long> getPageDimList(Report report, ReportTemplate template, Map<String, Integer> maxRowMap) {
		List<Long> pageDimList = new ArrayList<>(3);
		if (template.getTemplateType() == TemplateType.DETAIL) {
			// 选择明细表的时候，处理分页最大行号
			Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = template.buildPageDimAndValGroup();
			// 分页维度列表
			pageDimList = pageDimAndValGroup.getLeft();
			List<List<Long>> right = pageDimAndValGroup.getRight();
			for (List<Long> pageDimIdList : right) {
				List<Object> collect = pageDimIdList.stream().map(item -> (Object) item).collect(Collectors.toList());
				Optional<Integer> max = report.getReportDataByDimInfo(pageDimList, collect).stream()
						.map(ReportData::getRow).max(Integer::compareTo);
				int currMaxRow = max.orElse(0);
				String pageDimIdStr = pageDimIdList.stream().map(Object::toString).collect(Collectors.joining("#"));
				maxRowMap.put(pageDimIdStr, currMaxRow);
			}
		}
		return pageDimList;
	}

	/**
	 * Returns null for fixed templates. With an expanded column dimension, its members get
	 * consecutive columns starting at its index among the visible column dimensions sorted by
	 * sequence, e.g. index 2 with three members gives 2, 3, 4. Without one, only the plan amount
	 * dimension is mapped to its column.
	 */
	private Pair<TemplateDim, Map<Long, Integer>> getTemplateDimMapPairByDetail(Report report,
			ReportTemplate template) {
		if (template.getTemplateType() != TemplateType.DETAIL) {
			return null;
		}
		Optional<TemplateDim> first = template.getColDimList().stream().filter(TemplateDim::isExpand).findFirst();
		List<TemplateDim> sortedDimList = template
				.getColDimList().stream().filter(TemplateDim::isVisible).sorted(Comparator
						.comparing(TemplateDim::getSequence, Integer::compareTo))
				.collect(Collectors.toList());
		boolean hasExpend = first.isPresent();
		Pair<TemplateDim, Map<Long, Integer>> detailColMap;
		if (hasExpend) {
			TemplateDim templateDim = first.get();
			int col = sortedDimList.indexOf(templateDim);
			List<Long> memberScope = templateDim.getMemberScope();
			Map<Long, Integer> colMap = new HashMap<>(16);
			// An expanded period dimension uses the report's current detail periods. When there
			// are none, it falls back to the member scope below.
			if (templateDim.getDimType() == DimensionType.PERIOD) {
				List<Long> detailPeriodIds = report.getCurrentReportPeriodDetail().stream().map(DimMember::getId)
						.collect(Collectors.toList());
				if (!EmptyUtil.isEmpty(detailPeriodIds)) {
					for (Long memberId : detailPeriodIds) {
						colMap.put(memberId, col++);
					}
				}
			}
			if (colMap.isEmpty()) {
				for (Long memberId : memberScope) {
					colMap.put(memberId, col++);
				}
			}

			detailColMap = Pair.of(templateDim, colMap);
		} else {
			// Needs a plan amount column dimension; when there is none, get() throws
			// NoSuchElementException.
			TemplateDim templateDim = template
					.getColDimList().stream().filter(item -> DetailDimType.PLAN_AMOUNT == item.getDetailDimType())
					.findFirst().get();
			int col = sortedDimList.indexOf(templateDim);
			Map<Long, Integer> colMap = new HashMap<>(16);
			colMap.put(templateDim.getDimensionId(), col);
			detailColMap = Pair.of(templateDim, colMap);
		}
		return detailColMap;
	}

	/**
	 * Groups bill values of base data detail dimensions by entity so the provider can look them up
	 * by name in batches. toMap throws IllegalStateException when two mappings share a bill
	 * property.
	 */
	private BaseDataByNameProvider getBaseDataProvider(List<BillBizInfo> billBizInfoS, Map<Long, Dimension> dimMap,
			List<MatchMapping> mappings) {
		// 获取导入属性对应的维度
		Map<String, Long> propAndDimMap = mappings.stream()
				.collect(Collectors.toMap(MatchMapping::getBizProp, MatchMapping::getDimId));
		List<List<BizProps>> bizPropsList = billBizInfoS.stream().map(BillBizInfo::getBizProps)
				.collect(Collectors.toList());
		Map<String, List<String>> entityAndNameListMap = new HashMap<>();
		for (List<BizProps> bizProps : bizPropsList) {
			// 基础数据类型的明细维度对应的导入属性
			List<BizProps> needHandleList = bizProps.stream().filter(item -> {
				// 获取导入属性对应维度信息
				Dimension currDim1 = dimMap.get(propAndDimMap.get(item.getBizProp()));
				if (currDim1 == null) {
					return false;
				}
				if (currDim1.getDimType() != DimensionType.DETAILDIM) {
					return false;
				}
				return MemberType.BASE_DATA == currDim1.getMemberType()
						|| MemberType.MUTI_BASE_DATA == currDim1.getMemberType();
			}).collect(Collectors.toList());
			if (!EmptyUtil.isEmpty(needHandleList)) {
				// The counterparty type prop of this bill gives the entity under which its
				// counterparty names are collected.
				Optional<BizProps> first = needHandleList.stream().filter(item -> {
					Dimension currDim1 = dimMap.get(propAndDimMap.get(item.getBizProp()));
					return currDim1.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE;
				}).findFirst();
				BizProps opTypeInfo = null;
				if (first.isPresent()) {
					opTypeInfo = first.get();
				}
				for (BizProps props : needHandleList) {
					Dimension currDim = dimMap.get(propAndDimMap.get(props.getBizProp()));
					// Multi base data dimensions and null values are not collected.
					if (MemberType.MUTI_BASE_DATA != currDim.getMemberType() && props.getValue() != null) {
						DetailDimType detailDimType = currDim.getDetailDimType();
						if (detailDimType == DetailDimType.COUNTERPARTY_NAME) {
							// 对手方名称按交易对手类型对应的实体收集
							if (opTypeInfo != null) {
								entityAndNameListMap.computeIfAbsent(opTypeInfo.getValue().toString(),
										o -> new ArrayList<>(16)).add(props.getValue().toString());
							}
						} else {
							// The detail type's extension value names the entity when present;
							// otherwise the dimension's base data type does.
							String entity = Objects.isNull(detailDimType.getExtVal()) ? currDim.getBaseDataType()
									: detailDimType.getExtVal().toString();
							entityAndNameListMap.computeIfAbsent(entity, o -> new ArrayList<>(16))
									.add(props.getValue().toString());
						}
					}
				}
			}
		}
		return new BaseDataByNameProvider(entityAndNameListMap);
	}
}
