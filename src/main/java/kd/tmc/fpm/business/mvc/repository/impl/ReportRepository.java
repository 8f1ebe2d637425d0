/*
 * Reads and writes the fpm_report planning report entity for the domain layer. Most loaders first
 * collect report ids with QFilter queries on fpm_report, then hand them to ReportNewRepository to
 * build Report models. The id, number and system lookups read rows directly with
 * QueryServiceHelper. Writes either run an entity operation through TmcOperateServiceHelper (save,
 * submitop, audit, unaudit, unsubmit) or store objects directly with SaveServiceHelper or
 * TmcDataServiceHelper. Parent and child reports are linked by sharing organization and period,
 * with the child's parenttemplate pointing at the parent's template, and the class keeps no state
 * of its own.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.ReportUniqueCondition;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.converter.ReportPoConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportUpdateDTO;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * Stateless implementation of IReportRepository; every method builds its own filters and runs its
 * own queries.
 */
public class ReportRepository implements IReportRepository {

	/**
	 * Tells for each condition whether a matching fpm_report row exists. Rows are fetched with
	 * separate in filters on org, template and period, which can return rows for combinations no
	 * condition asked for, so exact matching is done afterwards by string key. A row is keyed
	 * org#period#template, with #parenttemplate appended when that id is positive. A condition is
	 * keyed org#period#template, with its parent template id appended when set.
	 * Example: a row with org 5, period 7, template 9 and no parent gives 5#7#9, and a condition
	 * 5/7/9 with a null parent also gives 5#7#9, so it maps to true.
	 */
	@Override
	public Map<ReportUniqueCondition, Boolean> loadReportGenInfo(List<ReportUniqueCondition> conditionList) {
		// Entries follow the order of conditionList; equal conditions share one entry.
		Map<ReportUniqueCondition, Boolean> result = new LinkedHashMap<>();
		DynamicObjectCollection findBdDataList = new DynamicObjectCollection();
		String selectFields = String.join(",", "id","reportorg.id","template.id","reportperiod.id", "parenttemplate.id");
		// Batches of 1000 conditions keep each in list bounded; results of all batches are pooled
		// before matching.
		List<List<ReportUniqueCondition>> splitList = ListUtils.splitList(conditionList, 1000L);
		for (List<ReportUniqueCondition> conditions : splitList) {
			Set<Object> orgIdList = new HashSet<>(16);
			Set<Object> tplIdList = new HashSet<>(16);
			Set<Object> periodIdList = new HashSet<>(16);
			conditions.forEach(item -> {
				orgIdList.add(item.getReportOrgId());
				tplIdList.add(item.getTemplateId());
				periodIdList.add(item.getReportPeriodId());
			});
			QFilter qFilter = new QFilter("reportorg.id", "in", orgIdList)
					.and("template.id", "in", tplIdList)
					.and("reportperiod.id", "in", periodIdList);
			DynamicObjectCollection findBdDataArr = QueryServiceHelper.query("fpm_report", selectFields, qFilter.toArray());
			findBdDataList.addAll(findBdDataArr);
		}
		// Rows sharing a key are grouped together, since only whether a key is present matters.
		Map<String, List<DynamicObject>> groupDataMap = findBdDataList.stream().collect(Collectors.groupingBy(item -> {
			String key = String.join("#", item.getString("reportorg.id"), item.getString("reportperiod.id"), item.getString("template.id"));
			if (item.getLong("parenttemplate.id") > 0) {
				key = String.join("#", key, item.getString("parenttemplate.id"));
			}
			return key;
		}));
		for (ReportUniqueCondition reportUniqueCondition : conditionList) {
			String key = String.join("#", reportUniqueCondition.getReportOrgId().toString(), reportUniqueCondition.getReportPeriodId().toString(), reportUniqueCondition.getTemplateId().toString());
			if (reportUniqueCondition.getParentTemplateId() != null){
				key = String.join("#",key, reportUniqueCondition.getParentTemplateId().toString());
			}
			result.put(reportUniqueCondition, groupDataMap.get(key) != null);
		}
		return result;
	}

	/**
	 * Loads the fpm_reportpreparation object by id with the full entity type and converts it into
	 * the domain ReportPrepare.
	 */
	@Override
	public ReportPrepare loadReportPrepare(Long prepareId) {
		DynamicObject reportPrepare = TmcDataServiceHelper.loadSingle(prepareId, EntityMetadataCache.getDataEntityType("fpm_reportpreparation"));
		return ReportPoConverter.convertToReportPrepare(reportPrepare);
	}
	/**
	 * Returns a new empty Report instead of null when nothing loads, so a missing report shows up
	 * as a Report with default fields.
	 */
	@Override
	public Report loadReport(long reportId) {
		List<Report> reports = ReportNewRepository.loadReport(Collections.singleton(reportId));
		return EmptyUtil.isNoEmpty(reports) ? reports.get(0) : new Report();
	}

	/**
	 * Only the id of reportDy is used; the report is reloaded from the database, so values changed
	 * on reportDy but not yet saved are not reflected.
	 */
	@Override
	public Report loadReportInfo(DynamicObject reportDy) {
		List<Report> reports = ReportNewRepository.loadReport(Collections.singleton(reportDy.getLong("id")));
		return EmptyUtil.isNoEmpty(reports) ? reports.get(0) : new Report();
	}


	@Override
	public Report loadReportWithAllDimension(long reportId) {
		List<Report> reports = ReportNewRepository.loadReportWithAllDimension(Collections.singleton(reportId));
		return EmptyUtil.isNoEmpty(reports) ? reports.get(0) : new Report();
	}

	@Override
	public List<Report> loadReportWithAllDimension(Set<Long> reportIdS) {
		return ReportNewRepository.loadReportWithAllDimension(reportIdS);
	}

	/**
	 * Fails through FpmAssertUtil when qDto is null. Ids come from loadReportIdsByParam, so
	 * isMainTable is honoured here while reportOrgIdList is ignored.
	 */
	@Override
	public List<Report> loadReportWithAllDimensionByParam(ReportQDTO qDto) {
		FpmAssertUtil.isNotNull(qDto, "param is null");
		Set<Long> idSet = loadReportIdsByParam(qDto);
		return loadReportWithAllDimension(idSet);
	}

	@Override
	public List<Report> loadReport(Set<Long> reportIdS) {
		return ReportNewRepository.loadReport(reportIdS);
	}

	/**
	 * Maps report id to bill number; ids without a stored row are simply absent from the map.
	 */
	@Override
	public Map<Long, String> loadReportNumber(Set<Long> reportIdS) {
		DynamicObjectCollection load = QueryServiceHelper.query("fpm_report", String.join(",", "id", "billno"), new QFilter[]{new QFilter("id", "in", reportIdS)});
		Map<Long, String> result = new HashMap<>(32);
		for (DynamicObject reportDy : load) {
			result.put(reportDy.getLong("id"), reportDy.getString("billno"));
		}
		return result;
	}

	/**
	 * Returns the bodysys id per report; empty input returns an immutable empty map without
	 * querying.
	 */
	@Override
	public Map<Long, Long> loadReportSystemId(Collection<Long> reportIdS) {
		if (EmptyUtil.isEmpty(reportIdS)) {
			return Collections.emptyMap();
		}
		String systemIdProp = String.join(".", "bodysys", "id");
		DynamicObjectCollection load = QueryServiceHelper.query("fpm_report",
				String.join(",", "id", systemIdProp), new QFilter[]{new QFilter("id", "in", reportIdS)});
		Map<Long, Long> result = new HashMap<>(reportIdS.size());
		for (DynamicObject reportDy : load) {
			result.put(reportDy.getLong("id"), reportDy.getLong(systemIdProp));
		}
		return result;
	}

	@Override
	public List<Report> loadSimpleReport(Set<Long> reportIdS, ReportNeedPropDTO needProp) {
		return ReportNewRepository.loadSimpleReport(reportIdS, needProp);
	}

	/**
	 * Starts from a default ReportNeedPropDTO and lets the consumer switch on the parts to load; a
	 * null consumer loads with the defaults.
	 */
	@Override
	public List<Report> loadSimpleReport(Set<Long> reportIdS, Consumer<ReportNeedPropDTO> needProp) {
		ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
		if (Objects.nonNull(needProp)){
			needProp.accept(reportNeedPropDTO);
		}
		return loadSimpleReport(reportIdS, reportNeedPropDTO);
	}

	/**
	 * Resolves ids with queryReportIdSet first and returns an empty list without loading anything
	 * when nothing matches.
	 */
	@Override
	public List<Report> loadSimpleReport(ReportQDTO reportQDTO, Consumer<ReportNeedPropDTO> needProp) {
		Set<Long> reportIdSet = queryReportIdSet(reportQDTO);
		if (EmptyUtil.isEmpty(reportIdSet)){
			return new ArrayList<>(0);
		}
		ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
		if (Objects.nonNull(needProp)){
			needProp.accept(reportNeedPropDTO);
		}
		return loadSimpleReport(reportIdSet, reportNeedPropDTO);
	}



	@Override
	public Report saveReport(Report report, boolean isSplit) {
		return null;
	}


	/**
	 * Upserts one report through the save operation. An existing row is loaded in full so the
	 * converter overwrites it; otherwise a new fpm_report object is created. The returned object
	 * is the argument itself, and the OperationResult is not examined.
	 */
	@Override
	public Report saveReport(Report report) {
		long reportId = report.getId();
		DynamicObject reportPO;
		if(QueryServiceHelper.exists("fpm_report", reportId)) {
			reportPO = TmcDataServiceHelper.loadSingle(Long.valueOf(reportId), "fpm_report");
		}else {
			reportPO = TmcDataServiceHelper.newDynamicObject("fpm_report");

		}
		ReportPoConverter.convertToReportPo(report, reportPO);
		TmcOperateServiceHelper.execOperate("save", "fpm_report", new DynamicObject[]{reportPO}, OperateOption.create());
		return report;
	}


	@Override
	public void updateReport(List<? extends Report> reportList, boolean isSplit) {

	}

	/**
	 * Saves the object directly through SaveServiceHelper rather than through the save operation
	 * used by saveReport; a null argument fails the assertion.
	 */
	@Override
	public void save(DynamicObject report) {
		FpmAssertUtil.isNotNull(report, "report is null");
		SaveServiceHelper.save(new DynamicObject[]{report});
	}

	/**
	 * Loads the stored rows for the given reports, copies each report's fields onto its row and
	 * saves them all in one call, without running the save operation. Ids that have no stored row
	 * are not loaded and therefore not saved.
	 */
	@Override
	public void updateReport(List<? extends Report> reportList) {
		List<Long> idList = reportList.stream().map(Report::getId).collect(Collectors.toList());
		DynamicObject[] dbDataArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_report"));
		for (DynamicObject dbData : dbDataArr) {
			// Rows were loaded from idList, so each row's primary key comes from one of the
			// reports; when several reports share an id, the first one in the list is used.
			Report report = reportList.stream().filter(item -> dbData.getPkValue().equals(item.getId())).findFirst().get();
			ReportPoConverter.convertToReportPo(report, dbData);
		}
		SaveServiceHelper.save(dbDataArr);
	}

	/**
	 * Runs submitop on one report, passing the SERVICE number of ReportOpType as an operate option
	 * variable that the operation can read.
	 */
	@Override
	public void submit(long reportId) {
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("ReportOpType",ReportOpType.SERVICE.getNumber());
		TmcOperateServiceHelper.execOperate("submitop", "fpm_report", new Object[]{Long.valueOf(reportId)}, operateOption);
	}

	/**
	 * Same pattern as submit, running the audit operation.
	 */
	@Override
	public void audit(long reportId) {
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
		TmcOperateServiceHelper.execOperate("audit", "fpm_report", new Object[]{Long.valueOf(reportId)}, operateOption);
	}

	/**
	 * Same pattern as submit, running the unaudit operation.
	 */
	@Override
	public void unAudit(long reportId) {
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
		TmcOperateServiceHelper.execOperate("unaudit", "fpm_report", new Object[]{Long.valueOf(reportId)}, operateOption);
	}

	/**
	 * Same pattern as submit, running the unsubmit operation.
	 */
	@Override
	public void unSubmit(long reportId) {
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
		TmcOperateServiceHelper.execOperate("unsubmit", "fpm_report", new Object[]{Long.valueOf(reportId)}, operateOption);
	}

	@Override
	public List<Long> saveReportWithoutData(List<Report> reportList, boolean isSplit) {
		return null;
	}

	/**
	 * Creates one new fpm_report object per report, fills them all in one batch conversion, and
	 * saves them through the save operation with the isGenTime option variable set to 1.
	 */
	@Override
	public List<Long> saveReportWithoutData(List<Report> reportList) {
		List<DynamicObject> saveDataList = new ArrayList<>(reportList.size());
		Map<Report, DynamicObject> reportMap = new HashMap<>(reportList.size());
		for (Report report : reportList) {
			DynamicObject reportDO = TmcDataServiceHelper.newDynamicObject("fpm_report");
			saveDataList.add(reportDO);
			reportMap.put(report, reportDO);
		}
		ReportPoConverter.batchConvertToReportPo(reportMap);
		// The statuses are set after conversion, so every new report starts as saved and
		// ineffective whatever the Report carried.
		for (DynamicObject reportDO : saveDataList) {
			reportDO.set("billstatus", BillStatusEnum.SAVE.getValue());
			reportDO.set("planstatus", ReportPlanStatusEnum.INEFFECTIVE.getValue());
		}
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("isGenTime", "1");
		OperationResult save = TmcOperateServiceHelper.execOperate("save", "fpm_report", saveDataList.toArray(new DynamicObject[0]), operateOption);
		// Only successful primary keys are returned, so the list can be shorter than reportList
		// and its positions do not line up with it.
		List<Object> successPkIds = save.getSuccessPkIds();
		return successPkIds.stream().map(item->(Long)item).collect(Collectors.toList());
	}

	/**
	 * Returns null when no single parent id is found, unlike loadReport, which would return an
	 * empty Report.
	 */
	@Override
	public Report queryParentReport(Long reportOrgId, Long reportPeriodId, Long templateId) {
		Long reportId = queryParentReportId(reportOrgId, reportPeriodId, templateId);
		return reportId != null ? loadReport(reportId) : null;
	}

	/**
	 * Finds the parent of a report: the report in the same org and period whose template is this
	 * report's parent template. Returns null when the report itself does not exist.
	 */
	@Override
	public Long queryParentReportId(Long reportId) {
		DynamicObject currReportObj = QueryServiceHelper.queryOne("fpm_report",
				"reportorg.id,parenttemplate.id,reportperiod.id",
				new QFilter[]{new QFilter("id", "=", reportId)});
		if (currReportObj == null){
			return null;
		}
		return queryParentReportId(currReportObj.getLong("reportorg.id"),
				currReportObj.getLong("reportperiod.id"),
				currReportObj.getLong("parenttemplate.id"));
	}

	/**
	 * Returns the id only when exactly one report matches; zero matches and several matches both
	 * give null.
	 */
	private Long queryParentReportId(Long reportOrgId, Long reportPeriodId, Long templateId) {
		QFilter qFilter = new QFilter("reportorg.id", "=", reportOrgId)
				.and("reportperiod.id", "=", reportPeriodId)
				.and("template.id", "=", templateId);
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_report", qFilter.toArray(), null, -1);
		return ids.size() != 1 ? null : (Long)ids.get(0);
	}

	/**
	 * Loads the report in full, then finds reports whose parent template is this report's template
	 * copy id, in the org of its first company member and the period of its first period member.
	 * The report needs a template and non-empty company and period member lists, otherwise this
	 * throws.
	 */
	@Override
	public List<Report> querySubReport(Long reportId) {
		Report report = loadReport(reportId);
		ReportTemplate template = report.getTemplate();
		long templateId = template.getCopyId();
		List<OrgMember> companyMemberList = report.getCompanyMemberList();
		List<PeriodMember> periodMemberList = report.getPeriodMemberList();
		List<Long> reportIds = queryReportIds(Collections.singletonList(templateId), Collections.singletonList(companyMemberList.get(0).getId()),
				Collections.singletonList(periodMemberList.get(0).getId()));
		return loadReport(new HashSet<>(reportIds));
	}

	/**
	 * Finds child reports: rows whose parenttemplate is in templateIds and whose period and org
	 * are in the given lists. The three lists are applied as independent in filters, not as
	 * matched tuples.
	 */
	private List<Long> queryReportIds(List<Long> templateIds, List<Long> reportOrgIds, List<Long> periodMemberIds) {
		QFilter qFilter = new QFilter("parenttemplate.id", "in", templateIds)
				.and("reportperiod", "in", periodMemberIds)
				.and("reportorg", "in", reportOrgIds);
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_report", qFilter.toArray(), null, -1);
		return ids.stream().map(item->(Long)item).collect(Collectors.toList());
	}

	/**
	 * Reads only three fields and uses templatebak.templateid as the parent template id. The
	 * report must exist: for a missing id currReportObj is null and the call throws.
	 */
	@Override
	public List<Long> querySubReportId(Long reportId) {
		DynamicObject currReportObj = QueryServiceHelper.queryOne("fpm_report",
				"reportorg.id,templatebak.templateid,reportperiod.id",
				new QFilter[]{new QFilter("id", "=", reportId)});
		return queryReportIds(
				Collections.singletonList(currReportObj.getLong("templatebak.templateid")),
				Collections.singletonList(currReportObj.getLong("reportorg.id")),
				Collections.singletonList(currReportObj.getLong("reportperiod.id")));
	}

	/**
	 * Batch form of querySubReportId; empty input returns an empty list without querying.
	 */
	@Override
	public List<Long> querySubReportId(List<Long> reportIds) {
		if (EmptyUtil.isEmpty(reportIds)){
			return new ArrayList<>(0);
		}
		DynamicObjectCollection reportDyColl = QueryServiceHelper.query("fpm_report",
				"reportorg.id,templatebak.templateid,reportperiod.id",
				new QFilter[]{new QFilter("id", "in", reportIds)});

		List<Long> parentTemplateIds = new ArrayList<>(reportDyColl.size());
		List<Long> reportPeriodIds = new ArrayList<>(reportDyColl.size());
		List<Long> reportOrgIds = new ArrayList<>(reportDyColl.size());
		reportDyColl.forEach(dy->{
			parentTemplateIds.add(dy.getLong("templatebak.templateid"));
			reportPeriodIds.add(dy.getLong(String.join(".", "reportperiod", "id")));
			reportOrgIds.add(dy.getLong(String.join(".", "reportorg", "id")));
		});
		return queryReportIds(parentTemplateIds, reportOrgIds, reportPeriodIds);
	}

	/**
	 * Writes only the change status of existing reports, loading just id and changestatus and
	 * saving the partly loaded objects. An empty list returns before any query, duplicate ids keep
	 * the first DTO, and a null change status leaves the stored value untouched.
	 */
	@Override
	public void updateBaseInfo(List<ReportUpdateDTO> updateDTOList) {
		List<String> queryPropList = new ArrayList<>(16);
		queryPropList.add("id");
		if (CollectionUtils.isEmpty(updateDTOList)){
			return;
		}
		queryPropList.add("changestatus");
		Map<Long, ReportUpdateDTO> updateDTOMap = updateDTOList.stream().collect(Collectors.toMap(ReportUpdateDTO::getId, Function.identity(), (a,b)-> a));
		DynamicObject[] dbDataArr = TmcDataServiceHelper.load("fpm_report",
				String.join(",", queryPropList),
				new QFilter[]{new QFilter("id", "in", updateDTOMap.keySet())});

		for (DynamicObject dbData : dbDataArr) {
			ReportUpdateDTO updateDTO = updateDTOMap.get(dbData.getLong("id"));
			if (updateDTO.getChangeStatus() != null) {
				// The domain enum is mapped to ReportPlanChangeStatusEnum by constant name, so
				// both enums must declare the same names or valueOf throws
				// IllegalArgumentException.
				dbData.set("changestatus", ReportPlanChangeStatusEnum.valueOf(updateDTO.getChangeStatus().name()).getValue());
			}
		}
		TmcDataServiceHelper.save(dbDataArr);
	}

	/**
	 * Resolves ids with loadReportIdsByParam and loads them; a ReportQDTO with nothing set applies
	 * no filter and so loads every report.
	 */
	@Override
	public List<Report> loadReport(ReportQDTO qDto) {
		Set<Long> idSet = loadReportIdsByParam(qDto);
		return loadReport(idSet);
	}

	/**
	 * Presets org and period on a new query object and lets the consumer add further conditions
	 * before loading; a null consumer keeps just those two.
	 */
	@Override
	public List<Report> loadReport(Long reportOrgId, Long reportPeriodId, Consumer<ReportQDTO> consumer) {
		ReportQDTO reportQDTO = new ReportQDTO();
		reportQDTO.setReportOrgId(reportOrgId);
		reportQDTO.setReportPeriodId(reportPeriodId);
		if (Objects.nonNull(consumer)){
			consumer.accept(reportQDTO);
		}
		return loadReport(reportQDTO);
	}

	/**
	 * Looks a report up by system, template backup, period and org. queryOne takes a single row,
	 * and null is returned when none matches.
	 */
	@Override
	public Report loadReport(Long systemId, Long templateId, Long reportPeriodId, Long reportOrgId) {
		QFilter qFilter = new QFilter("bodysys", "=", systemId)
				.and("templatebak", "=", templateId)
				.and("reportperiod", "=", reportPeriodId)
				.and("reportorg", "=", reportOrgId);
		DynamicObject report = QueryServiceHelper.queryOne("fpm_report", "id", qFilter.toArray());
		return report != null ? loadReport(report.getLong("id")) : null;
	}

	/**
	 * Removes from the stored report every auxiliary entry whose base data type has the execution
	 * deviation analysis use type, then saves the report directly. Only the aux entry fields are
	 * loaded, and entries without a base data type are kept.
	 */
	@Override
	public void deleteAuxDataList(Report report) {
		String selectProps = String.join(",", "auxentry.aux_bdtype", "auxentry.aux_bdtype.usetype");
		DynamicObject reportDO = TmcDataServiceHelper.loadSingle(report.getId(), "fpm_report", selectProps);
		DynamicObjectCollection auxEntrys = reportDO.getDynamicObjectCollection("auxentry");
		// remove the auxiliary entries used for execution deviation analysis
		List<DynamicObject> execDeviationAnalysisList = auxEntrys.stream().filter(d -> d.getDynamicObject("aux_bdtype") != null
				        && ITypeEnum.getByNumber(d.getDynamicObject("aux_bdtype").getString("usetype"),  AuxiliaryFieldsUseType.class) == AuxiliaryFieldsUseType.EXEC_DEVIATION_ANALYSIS)
                .collect(Collectors.toList());

		auxEntrys.removeAll(execDeviationAnalysisList);
		SaveServiceHelper.save(new DynamicObject[]{reportDO});
	}

	/**
	 * Groups matching report ids by report org id. A null consumer returns an immutable empty map;
	 * a consumer that sets nothing leaves no filter, so every report is grouped. When both the
	 * single value and the list are given for period or org, the two filters are combined with
	 * AND.
	 */
	@Override
	public Map<Long, Set<Long>> getExistsReportId(Consumer<ReportQDTO> consumer) {
		if (Objects.isNull(consumer)){
			return Collections.emptyMap();
		}
		ReportQDTO qDto = new ReportQDTO();
		consumer.accept(qDto);


		List<QFilter> qFilterList = new ArrayList<>(16);

		if (qDto.getBodySysId() != null) {
			qFilterList.add(new QFilter("bodysys", "=", qDto.getBodySysId()));
		}
		if (qDto.getReportPeriodId() != null) {
			qFilterList.add(new QFilter("reportperiod", "=", qDto.getReportPeriodId()));
		}
		if (!CollectionUtils.isEmpty(qDto.getReportPeriodIdList())){
			qFilterList.add(new QFilter("reportperiod", "in", qDto.getReportPeriodIdList()));
		}
		if (qDto.getReportOrgId() != null) {
			qFilterList.add(new QFilter("reportorg", "=", qDto.getReportOrgId()));
		}
		if (EmptyUtil.isNoEmpty(qDto.getReportOrgIdList())){
			qFilterList.add(new QFilter("reportorg", "in", qDto.getReportOrgIdList()));
		}
		if (qDto.getReportPlanType() != null) {
			qFilterList.add(new QFilter("reportplantype", "=", qDto.getReportPlanType().getNumber()));
		}
		if (qDto.getReportStatus() != null) {
			qFilterList.add(new QFilter("planstatus", "=", qDto.getReportStatus().getVal()));
		}
		if (qDto.getProcessStatus() != null) {
			qFilterList.add(new QFilter("billstatus", "=", qDto.getProcessStatus().getValue()));
		}

		// The main table flag is checked on the linked template through template.ismaintable.
		if (Objects.nonNull(qDto.isMainTable())){
			qFilterList.add(new QFilter(String.join(".", "template", "ismaintable"), "=", qDto.isMainTable()));
		}

		String selectFields = String.join(",", "id", "reportorg.id");
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fpm_report", selectFields, qFilterList.toArray(new QFilter[0]));
		return dynamicObjectCollection.stream().collect(Collectors.groupingBy(dy -> dy.getLong("reportorg.id"), Collectors.mapping(dy->dy.getLong("id"), Collectors.toSet())));
	}

	/**
	 * Maps each source document id to the report data ids recorded against it in this report's
	 * sourceidentry rows, keeping duplicates and row order for each source id. Source ids without
	 * rows are absent from the map.
	 */
	@Override
	public Map<Long, List<Long>> getSourceId2ReportDataIdMap(Long reportId, Collection<Long> sourceIds) {
		QFilter qFilter = new QFilter("id","=", reportId).and("sourceidentry.sourcedocid", "in", sourceIds);

		String selectProps = String.join(",", "sourceidentry.rdi_reportdataid", "sourceidentry.sourcedocid");

		DataSet dataSet = QueryServiceHelper.queryDataSet("getSourceId2ReportDataIdMap", "fpm_report",selectProps, qFilter.toArray(), null);

		try {
			Map<Long, List<Long>> sourceIdToDataIdMap = new HashMap<>(8);
			for (Row row : dataSet) {
				Long sourceId = row.getLong("sourceidentry.sourcedocid");
				Long reportDataId = row.getLong("sourceidentry.rdi_reportdataid");
				List<Long> list = sourceIdToDataIdMap.computeIfAbsent(sourceId, val -> new LinkedList<Long>());
				list.add(reportDataId);
			}
			return sourceIdToDataIdMap;
		} finally {
			// The DataSet is closed in finally, even when iteration throws.
			IOUtils.closeQuietly(dataSet);
		}
	}

	/**
	 * Returns, per report data id, the source document ids from this report's sourceidentry that
	 * are also maindimentry ids flagged maintable 1 in any fpm_report. Example: data id 10 with
	 * sources [1, 2], where only 2 is such a main entry, gives {10=[2]}. A data id whose sources
	 * all fail the check is left out, and an empty result at either query returns an immutable
	 * empty map.
	 */
	@Override
	@Deprecated
	public Map<Long, List<Long>> getReportDataId2SourceIdMapByReportId(Long reportId) {
		QFilter qFilter = new QFilter("id","=", reportId);
		DynamicObjectCollection load = QueryServiceHelper.query("fpm_report",
				String.join(",", "id", "sourceidentry.rdi_reportdataid", "sourceidentry.sourcedocid"),
				qFilter.toArray());
		if (EmptyUtil.isEmpty(load)){
			return Collections.emptyMap();
		}

		Set<Long> sourceIds = load.stream().map(dy -> dy.getLong("sourceidentry.sourcedocid")).collect(Collectors.toSet());

		QFilter mainFilter = new QFilter("maindimentry.id", "in", sourceIds);
		mainFilter.and(new QFilter("maindimentry.maintable", "=", "1"));
		DynamicObjectCollection queryResult = QueryServiceHelper.query("fpm_report",
				"maindimentry.id",
				mainFilter.toArray());

		if (EmptyUtil.isEmpty(queryResult)){
			return Collections.emptyMap();
		}
        Set<Long> mainDataIdSet = queryResult.stream().map(i -> i.getLong("maindimentry.id")).collect(Collectors.toSet());
		Map<Long, List<Long>> allMap = load.stream().collect(Collectors.groupingBy(dy -> dy.getLong("sourceidentry.rdi_reportdataid"),
						Collectors.mapping(dy -> dy.getLong("sourceidentry.sourcedocid"), Collectors.toList())));
		Map<Long, List<Long>> resMap = new HashMap<>(allMap.size());
		allMap.forEach((k,v)->{
			List<Long> filterIds = v.stream().filter(mainDataIdSet::contains).collect(Collectors.toList());
			if (EmptyUtil.isEmpty(filterIds)){
				return;
			}
			resMap.put(k, filterIds);
		});
		return resMap;
	}

	/**
	 * ANDs the filters set on the DTO and returns matching primary keys. It honours
	 * reportOrgIdList but not isMainTable, while loadReportIdsByParam does the reverse; a DTO with
	 * nothing set matches every report.
	 */
	@Override
	public Set<Long> queryReportIdSet(ReportQDTO reportQDTO) {
		List<QFilter> qFilterList = new ArrayList<>(10);
		if (reportQDTO.getBodySysId() != null) {
			qFilterList.add(new QFilter("bodysys", "=", reportQDTO.getBodySysId()));
		}
		if (reportQDTO.getReportPeriodId() != null) {
			qFilterList.add(new QFilter("reportperiod", "=", reportQDTO.getReportPeriodId()));
		}
		if (!CollectionUtils.isEmpty(reportQDTO.getReportPeriodIdList())){
			qFilterList.add(new QFilter("reportperiod", "in", reportQDTO.getReportPeriodIdList()));
		}
		if (reportQDTO.getReportOrgId() != null) {
			qFilterList.add(new QFilter("reportorg", "=", reportQDTO.getReportOrgId()));
		}
		if (EmptyUtil.isNoEmpty(reportQDTO.getReportOrgIdList())){
			qFilterList.add(new QFilter("reportorg", "in", reportQDTO.getReportOrgIdList()));
		}
		if (reportQDTO.getReportPlanType() != null) {
			qFilterList.add(new QFilter("reportplantype", "=", reportQDTO.getReportPlanType().getNumber()));
		}
		if (reportQDTO.getReportStatus() != null) {
			qFilterList.add(new QFilter("planstatus", "=", reportQDTO.getReportStatus().getVal()));
		}
		if (reportQDTO.getProcessStatus() != null) {
			qFilterList.add(new QFilter("billstatus", "=", reportQDTO.getProcessStatus().getValue()));
		}

		List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_report", qFilterList.toArray(new QFilter[0]), null, -1);
		return ids.stream().map(item->(Long)item).collect(Collectors.toSet());
	}

	/**
	 * Same filter building as queryReportIdSet, plus the template's ismaintable flag, but without
	 * reportOrgIdList.
	 */
	@Override
	public Set<Long> loadReportIdsByParam(ReportQDTO qDto) {
		List<QFilter> qFilterList = new ArrayList<>(16);
		if (qDto.getBodySysId() != null) {
			qFilterList.add(new QFilter("bodysys", "=", qDto.getBodySysId()));
		}
		if (qDto.getReportPeriodId() != null) {
			qFilterList.add(new QFilter("reportperiod", "=", qDto.getReportPeriodId()));
		}
		if (!CollectionUtils.isEmpty(qDto.getReportPeriodIdList())){
			qFilterList.add(new QFilter("reportperiod", "in", qDto.getReportPeriodIdList()));
		}
		if (qDto.getReportOrgId() != null) {
			qFilterList.add(new QFilter("reportorg", "=", qDto.getReportOrgId()));
		}
		if (qDto.getReportPlanType() != null) {
			qFilterList.add(new QFilter("reportplantype", "=", qDto.getReportPlanType().getNumber()));
		}
		if (qDto.getReportStatus() != null) {
			qFilterList.add(new QFilter("planstatus", "=", qDto.getReportStatus().getVal()));
		}
		if (qDto.getProcessStatus() != null) {
			qFilterList.add(new QFilter("billstatus", "=", qDto.getProcessStatus().getValue()));
		}

		if (qDto.isMainTable() != null){
			qFilterList.add(new QFilter(String.join(".", "template", "ismaintable"), "=", qDto.isMainTable()));
		}

		List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_report", qFilterList.toArray(new QFilter[0]), null, -1);
		return ids.stream().map(item->(Long)item).collect(Collectors.toSet());
	}

	/**
	 * Reads the flat fields needed for rule verification and maps each row onto VerifyReport
	 * through ConverterUtils.
	 */
	@Override
	public List<VerifyReport> getReportForVerifyRule(Collection<Long> reportIds) {
		final String selectFields = "id,billno,bodysys.id,template.id,reportorg.id,reportperiod.id,initflag";
		QFilter qFilter =new QFilter("id","in",reportIds);
		DynamicObjectCollection reportObjs = QueryServiceHelper.query("fpm_report", selectFields, qFilter.toArray());
		return ConverterUtils.convertList(VerifyReport.class,reportObjs);
	}

	/**
	 * Loads simple reports with only the template part requested.
	 */
	@Override
	public List<Report> getReportForEvaluteAmt(Collection<Long> reportIds) {
        ReportNeedPropDTO needProp = new ReportNeedPropDTO();
        needProp.setNeedTemplate(true);
        return ReportNewRepository.loadSimpleReport(reportIds, needProp);
    }

	/**
	 * Loads reports with template, informant and auditor ids and indexes them by id; duplicate ids
	 * in the loaded list would make toMap throw IllegalStateException.
	 */
	@Override
	public Map<Long, Report> getReportForControl(Collection<Long> reportIds) {
        ReportNeedPropDTO needProp = new ReportNeedPropDTO();
        needProp.setNeedTemplate(true);
        needProp.setNeedInformantErId(true);
        needProp.setNeedAuditErId(true);
        List<Report> reports = ReportNewRepository.loadSimpleReport(reportIds, needProp);
        return reports.stream().collect(Collectors.toMap(Report::getId, d -> d));
    }

	/**
	 * Queries the given properties and indexes rows by id. id is prepended when no comma-separated
	 * token equals it exactly, because it is needed as the map key. If the selected properties
	 * yield several rows per report, toMap throws IllegalStateException.
	 */
	@Override
	public Map<Long, DynamicObject> queryReportByIds(Collection<Long> reportIds, String selectProps) {
        if (Arrays.stream(selectProps.split(",")).noneMatch(s -> s.equals("id"))) {
            selectProps = "id," + selectProps;
        }

        DynamicObjectCollection reports = QueryServiceHelper.query("fpm_report", selectProps, new QFilter("id", "in", reportIds).toArray());
        return reports.stream().collect(Collectors.toMap(c -> c.getLong("id"), c -> c));
    }

}
