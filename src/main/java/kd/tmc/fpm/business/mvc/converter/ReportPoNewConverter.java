/*
 * Turns a report header row from a query result, its report template and a preloaded
 * ReportBatchDataMapDTO into a Report domain object. convertToSimpleReport fills only header
 * fields and the optional company and period members. convertToReport also walks two data sets in
 * lockstep, one of main-dimension entries and one of detail entries, and builds one ReportData per
 * row with parallel lists of template dimensions and member values. The batch map is shared lookup
 * state for templates, org and period members, sum records and per-report data; convertToReport
 * removes the report's data entry once it has been read. The passed template is changed in place:
 * its amount unit and the member scopes of its ORG and PERIOD dimensions are overwritten, so they
 * reflect the last report converted with it.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportDataType;
import kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.dto.ReportBatchDataMapDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.impl.DetailPlanFieldsRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.utils.DataSetUtil;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;

public class ReportPoNewConverter {

    /**
     * 构建简单的report，只包含基础信息，不包含报表数据
     */
    public static Report convertToSimpleReport(Row reportDO, ReportTemplate reportTemplate, ReportNeedPropDTO needPropDTO
            , ReportBatchDataMapDTO batchDataMap) {
        // The plan type string decides two things: buildSimpleReport creates a SumPlanReport
        // rather than a Report, and the sum-record fields are filled further down.
        String reportPlanTypeStr = reportDO.getString("reportplantype");
        boolean isSumPlan = ReportPlanTypeEnum.isSumPlan(reportPlanTypeStr);
        Report report = buildSimpleReport(reportDO, reportTemplate);

        if (needPropDTO.isNeedAuditErId()) {
            report.setAuditErId(reportDO.getLong("auditor.id"));
        }
        if (needPropDTO.isNeedInformantErId()) {
            setInformantErId(reportDO, report);
        }

        // Runs whatever the flags say; when a parent template id is present it overwrites the
        // amount unit on the template object that was passed in.
        setParentTemplateId(reportDO, report, reportTemplate, batchDataMap);

        if (isSumPlan) {
            setSunReportSumRecordList(reportDO, report, batchDataMap);
        }

        if (needPropDTO.isNeedCompanyMember()) {
            setCompanyMember(reportDO, report, batchDataMap);
        }

        // setPeriodMember reads the period type back from the report and dereferences it, so the
        // type must be set before that call.
        report.setReportPeriodType(batchDataMap.getReportPeriodType(reportDO.getLong("reportperiod")));
        if (needPropDTO.isNeedPeriodMember()) {
            setPeriodMember(reportDO, report, batchDataMap);
        }

        return report;
    }

    /**
     * Expects batchDataMap to hold a ReportDataMap for this report id whose data sets are the
     * main-entry set followed by the detail-entry set. The returned Report carries its ReportData
     * list and exchange-rate map.
     */
    public static Report convertToReport(Row reportDO, ReportTemplate reportTemplate, ReportNeedPropDTO needPropDTO
            , ReportBatchDataMapDTO batchDataMap) {

        Report report = buildSimpleReport(reportDO, reportTemplate);

        String reportPlanType = reportDO.getString("reportplantype");
        if (EmptyUtil.isNoEmpty(reportPlanType)) {
            // The plan type is set only when the column is non-empty; convertToSimpleReport never
            // sets it.
            report.setReportPlanType(ITypeEnum.getByNumber(reportPlanType, ReportPlanType.class));
        }

        report.setStartDate(reportDO.getDate("declarestartdate"));
        report.setCloseDate(reportDO.getDate("declaredeadline"));
        Long attachId = reportDO.getLong("attachinfo.id");
        // The attachment id is copied only when non-empty, so the Report keeps its default
        // attachment id otherwise.
        if (EmptyUtil.isNoEmpty(attachId)) {
            report.setAttachId(attachId);
        }

        report.setChangeStatus(ReportPlanChangeStatus.getByVal(reportDO.getString("changestatus")));

        if (needPropDTO.isNeedInformantErId()) {
            setInformantErId(reportDO, report);
        }
        setParentTemplateId(reportDO, report, reportTemplate, batchDataMap);

        // Matches the plan-type check used in buildSimpleReport, because that method alone decides
        // whether the instance is a SumPlanReport.
        boolean isSumPlan = report instanceof SumPlanReport;
        if (isSumPlan) {
            setSunReportSumRecordList(reportDO, report, batchDataMap);
        }
        if (needPropDTO.isNeedCompanyMember()) {
            setCompanyMember(reportDO, report, batchDataMap);
        }

        report.setReportPeriodType(batchDataMap.getReportPeriodType(reportDO.getLong("reportperiod")));
        if (needPropDTO.isNeedPeriodMember()) {
            setPeriodMember(reportDO, report, batchDataMap);
        }

        // The same ReportDataMap is fetched again inside buildReportDataList, so the entry must
        // stay in the batch map until that call returns; only then is it removed.
        ReportBatchDataMapDTO.ReportDataMap reportDataMap = batchDataMap.getReportDataMap(report.getId());
        DataSet[] dataSets = reportDataMap.getDataSets();
        List<ReportData> reportDataList = buildReportDataList(report, reportTemplate, dataSets, batchDataMap);
        batchDataMap.removeReportDataMap(report.getId());
        report.setReportDataList(reportDataList);
        // Uses the local reference taken before removal, so the exchange rates are still available
        // here.
        report.setExchangeRateMap(reportDataMap.getExchangeRateMap());

        return report;
    }

    /**
     * 构造报表的基本信息：不包括报表的公司、周期、明细数据等基本维度成员信息
     */
    private static Report buildSimpleReport(Row reportDO, ReportTemplate reportTemplate) {
        String reportPlanType = reportDO.getString("reportplantype");
        boolean isSumPlan = ReportPlanTypeEnum.isSumPlan(reportPlanType);
        // Code later casts to SumPlanReport on sum plans, and that cast depends on the instance
        // created here.
        Report report = isSumPlan ? new SumPlanReport() : new Report();
        report.setId(reportDO.getLong("id"));
        report.setName(reportDO.getString("name"));
        report.setNumber(reportDO.getString("billno"));
        report.setSystemId(reportDO.getLong("bodysys.id"));

        report.setTemplate(reportTemplate);
        report.setExchangeRateTableId(reportDO.getLong("exratetable.id"));
        report.setExchangeRateDate(reportDO.getDate("exchangeratedate"));

        report.setInitFlag(reportDO.getBoolean("initflag"));
        report.setProcessStatus(ReportProcessStatus.getStatusByVal(reportDO.getString("billstatus")));
        report.setReportStatus(ReportStatus.getByVal(reportDO.getString("planstatus")));

        // Read as a raw Object and cast to Long only when non-empty, so a missing snapshot leaves
        // the report's id unset.
        Object configSnapshotId = reportDO.get("summaryconfigsnp");
        if (EmptyUtil.isNoEmpty(configSnapshotId)) {
            report.setSumParamConfigSnapshotId((Long) configSnapshotId);
        }
        report.setZeroReport(reportDO.getBoolean("zeroreport"));

        return report;
    }


    /**
     * 上报人设置
     */
    private static void setInformantErId(Row reportDO, Report report) {
        // The user name is loaded through the basic-data cache with only the name field; if no
        // user is found, the informant string is set to null while the id is still kept.
        Long userId = reportDO.getLong("informant.id");
        report.setInformantErId(userId);
        // 基础资料缓存
        DynamicObject user = TmcDataServiceHelper.loadSingleFromCache(userId, "bos_user",
                "name");

        report.setInformanStr(user != null ? user.getString("name") : null);
    }

    /**
     * 设置引用的模板
     */
    private static void setParentTemplateId(Row reportDO, Report report, ReportTemplate reportTemplate, ReportBatchDataMapDTO batchDataMap) {
        // Fetched as an Object and cast to Long only when non-empty; otherwise both the parent
        // template id and the template's amount unit stay as they were.
        Object parentTemplateId = reportDO.get("parenttemplate.id");
        if (EmptyUtil.isNoEmpty(parentTemplateId)) {
            Long templateId = (Long) parentTemplateId;
            report.setParentTemplateId(templateId);
            DynamicObject template = batchDataMap.getTemplate(templateId);
            // The parent template's amountunit number replaces the unit on the shared template,
            // which affects every later reader of that template object.
            reportTemplate.setAmountUnit(AmountUnit.getByNumber(template.getString("amountunit")));
        }
    }

    /**
     * 设置汇总报表的特有字段值
     */
    private static void setSunReportSumRecordList(Row reportDO, Report report, ReportBatchDataMapDTO batchDataMap) {
        // Callers reach this only for sum plans, where buildSimpleReport has created a
        // SumPlanReport, so this cast matches the instance type.
        SumPlanReport sumPlanReport = (SumPlanReport) report;
        sumPlanReport.setInnerOffset(reportDO.getBoolean("isinneroffset"));
        sumPlanReport.setSunReportSumRecordList(batchDataMap.getSumRecords(report.getId()));
    }

    /**
     * 设置组织成员
     */
    private static void setCompanyMember(Row reportDO, Report report, ReportBatchDataMapDTO batchDataMap) {
        Long reportOrgId = reportDO.getLong("reportorg.id");
        // Org members come from the batch map, keyed by the report's reporting org id.
        List<OrgMember> orgMemberList = batchDataMap.getOrgDimMember(reportOrgId);

        report.setCompanyMemberList(orgMemberList);
        List<TemplateDim> currTemplateDimList = report.getTemplate().getAllTemplateDim();

        // 设置成员范围权限
        TemplateDim companyTemplateDim = currTemplateDimList.stream()
                .filter(item -> DimensionType.ORG == item.getDimType()).findFirst().get();
        // The first ORG template dimension gets its member scope replaced by exactly these member
        // ids; findFirst().get() throws NoSuchElementException if the template has no ORG
        // dimension.
        companyTemplateDim.setMemberScope(orgMemberList.stream().map(DimMember::getId).collect(Collectors.toList()));
    }


    /**
     * 设置所选的周期成员
     */
    private static void setPeriodMember(Row reportDO, Report report, ReportBatchDataMapDTO batchDataMap) {
        ReportTemplate reportTemplate = report.getTemplate();
        ReportPeriodType reportPeriodType = report.getReportPeriodType();

        // 当前所选的周期成员
        Set<Long> periodObjList = batchDataMap.getPeriodList(report.getId());
        // Members the batch map holds for the report's system; the selected period ids are matched
        // against them below.
        List<DimMember> dimMembers = batchDataMap.getSystemPeriodMemberMap(report.getSystemId());
        List<DimMember> childMembers = new ArrayList<>(dimMembers);
        // For year-type reports the selected ids are matched against these members directly; for
        // any other period type they are matched only against the full child lists of every
        // member. For example, a monthly report finds its selected months among the children, and
        // a year id in the selection would not match.
        if (reportPeriodType.getPeriodType() != PeriodType.YEAR) {
            childMembers = childMembers.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).collect(Collectors.toList());
        }
        // Keeps only the selected ids, casts them to PeriodMember and sorts them ascending by
        // start date, so the period list is in time order whatever order the ids had.
        List<PeriodMember> periodMemList = childMembers.stream()
                .filter(item -> periodObjList.contains(item.getId()))
                .map(m -> (PeriodMember) m)
                .sorted(Comparator.comparing(PeriodMember::getStartDate))
                .collect(Collectors.toList());

        report.setPeriodMemberList(periodMemList);
        List<TemplateDim> currTemplateDimList = reportTemplate.getAllTemplateDim();
        // 设置周期成员的成员范围权限
        TemplateDim periodTemplateDim = currTemplateDimList.stream()
                .filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get();
        // Like the org dimension, the first PERIOD template dimension's scope becomes the selected
        // member ids, and findFirst().get() throws if there is none.
        periodTemplateDim.setMemberScope(periodMemList.stream()
                .map(DimMember::getId).collect(Collectors.toList()));

        // 参考期间
        Long referencePeriod = reportDO.getLong("referenceperiod.id");
        // The reference period is looked up among the top-level members first and among the child
        // members only when that finds nothing.
        if (EmptyUtil.isNoEmpty(referencePeriod)) {

            List<PeriodMember> referencePeriods = dimMembers.stream()
                    .filter(p -> Objects.equals(p.getId(), referencePeriod))
                    .map(PeriodMember.class::cast)
                    .collect(Collectors.toList());
            if (EmptyUtil.isEmpty(referencePeriods)) {
                referencePeriods = childMembers.stream()
                        .filter(p -> Objects.equals(p.getId(), referencePeriod))
                        .map(PeriodMember.class::cast)
                        .collect(Collectors.toList());
            }


            // get(0) throws IndexOutOfBoundsException if the reference id is in neither list.
            PeriodMember referencePeriodMember = referencePeriods.get(0);

            report.setReferencePeriodMember(referencePeriodMember);
            // The reference period type is resolved from the reference period id, just as the
            // report's own type is resolved from its report period id.
            report.setReferencePeriodType(batchDataMap.getReportPeriodType(referencePeriod));
        }
    }

    /**
     * 构造报表的数据信息
     *
     * @param report 报表
     */
    private static List<ReportData> buildReportDataList(Report report, ReportTemplate reportTemplate, DataSet[] dataSets,
                                                        ReportBatchDataMapDTO batchDataMap) {
        // 用来保存查询到的结果数据集
        List<ReportData> reportDataList = new LinkedList<>();

        // dimMap is built only for sum plans or SUMMARY templates and is null otherwise;
        // customDimMemberDimMap is an out parameter that getDimMap fills only for SUMMARY
        // templates.
        boolean isSumPlan = report instanceof SumPlanReport;
        Map<Long, Long> customDimMemberDimMap = new HashMap<>(10);
        Map<String, Long> dimMap = getDimMap(reportTemplate, isSumPlan, customDimMemberDimMap);

        // Index 0 holds the main-dimension entry rows and index 1 the detail entry rows; the two
        // sets are matched by position, not by key.
        DataSet mainEntryDataSet = dataSets[0];
        DataSet detailEntryDataSet = dataSets[1];
        // 所有的维度，主维度，明细维度
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        // 构造模板的主维度map，便于查询的时候使用
        Map<String, List<TemplateDim>> templateMainDimMap = allTemplateDim.stream()
                .filter(item -> item.getDimType() != DimensionType.DETAILDIM)
                .collect(Collectors.groupingBy(o -> o.getDimType().getNumber()));
        // 构造模板的明细维度map，便于查询的时候使用
        Map<String, TemplateDim> templateDetailDimMap = allTemplateDim.stream()
                .filter(item -> item.getDimType() == DimensionType.DETAILDIM)
                .collect(Collectors.toMap(o -> o.getDetailDimType().getNumber(), Function.identity(), (a, b) -> a));

        Long reportId = report.getId();

        // This is the same entry convertToReport fetched; it supplies the detail-dimension column
        // mapping, the detail Dimension list, source ids and auxiliary values.
        ReportBatchDataMapDTO.ReportDataMap reportDataMap = batchDataMap.getReportDataMap(reportId);
        Map<String, String> reportPlanDetailMappingWithEntry = reportDataMap.getDetailMapping();
        List<Dimension> detailDimList = reportDataMap.getDetailDimList();

        // Only non-detail templates derive the auxiliary flag from the main dimensions.
        boolean detail = reportTemplate.getTemplateType().isDetail();
        Map<Long, List<Long>> sourceIdMap = reportDataMap.getReportDataSourceIdMap();
        Map<Long, Map<Long, String>> reportDataAuxMap = reportDataMap.getReportDataAuxMap();


        // The finally block closes both data sets even if building a row throws.
        try {
            // 循环遍历来拼装一笔笔的数据，每一笔的数据都放入一个reportdata对象中
            while (mainEntryDataSet.hasNext()) {
                // 从两个循环里面数据中取出数据进行对应取值
                Row rowData = mainEntryDataSet.next();
                // The detail cursor moves on every main row, skipped ones included, so both
                // cursors stay aligned; the detail set must therefore have at least as many rows
                // as the main set.
                Row detailData = detailEntryDataSet.next();
                Long rDId = rowData.getLong("maindimentry.id");
                // 数据为空跳过
                if (rDId == null || rDId.equals(0L)) {
                    // Rows with a null or zero entry id produce no ReportData, but both cursors
                    // have already moved past them.
                    continue;
                }
                // 获取一个报表数据对象
                ReportData reportData = getReportData(reportId, sourceIdMap, rowData, detailData, rDId);

                // 查询主维度的成员数据
                List<TemplateDim> dimList = new ArrayList<>(16);
                // dimList and dimValList are parallel: position i pairs a template dimension with
                // its member value, and every helper adds to both together.
                List<Object> dimValList = new ArrayList<>(16);
                // 处理并放入主维度的数据  dimList是模板 dimValList是数据
                dealDimMemberDataOfMainDim(rowData, dimList, dimMap, templateMainDimMap, dimValList, reportTemplate
                        , customDimMemberDimMap);
                if (!detail) {
                    // Computed before the detail dimensions are appended, so only main dimensions
                    // are considered here.
                    reportData.setAuxiliaryInfo(ReportHelper.isAuxiliaryInfo(dimList, allTemplateDim));
                }

                // 处理并放入明细维度的数据
                dealDimMemberDataOfDetailDim(detailData, dimList, dimMap, templateDetailDimMap, dimValList, reportTemplate
                        , detailDimList, reportPlanDetailMappingWithEntry);

                // 设置维度成员
                reportData.setDimValList(dimValList);
                // 表体有单位数据时使用表体的单位
                String amountUnitStr = rowData.getString("maindimentry.amountunit");
                // An empty entry-level unit leaves the ReportData unit untouched.
                if (!EmptyUtil.isEmpty(amountUnitStr)) {
                    reportData.setAmountUnit(AmountUnit.getByNumber(amountUnitStr));
                }
                //填充辅助信息
                if (reportDataAuxMap.containsKey(reportData.getId())) {
                    // A ReportData id found in the auxiliary map forces the flag to true,
                    // overriding any false value set above.
                    reportData.setAuxiliaryValMap(reportDataAuxMap.get(reportData.getId()));
                    reportData.setAuxiliaryInfo(true);
                }
                reportData.setDimList(dimList);
                // Metric values are filled after dimList and dimValList are set on the ReportData,
                // and the report is passed along.
                reportDataList.add(reportData);
                // 构建指标数据
                MetricValueUtils.fillMetricValMap(reportData, report);
            }
        } finally {
            // 关闭所有的数据集
            DataSetUtil.closeDataSet(mainEntryDataSet, detailEntryDataSet);
        }

        return reportDataList;
    }

    /**
     * Returns null unless the report is a sum plan or the template use is SUMMARY; otherwise it
     * maps dimension-type numbers to dimension ids for the template's system, with
     * detail-dimension entries added.
     */
    private static Map<String, Long> getDimMap(ReportTemplate reportTemplate, boolean isSumPlan, Map<Long, Long> customDimMemberDimMap) {
        Map<String, Long> dimMap = null;
        Long systemId = reportTemplate.getSystemId();
        boolean isSummary = reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY;
        Map<Object, DynamicObject> dimDataMap = Collections.emptyMap();
        if (isSumPlan || isSummary) {
            // Dimensions of the system are loaded from cache and keyed by their basedata value
            // (the type number); duplicate types keep the first id.
            dimDataMap = DimensionRepository.loadFromCache(
                    "id,basedata,number",
                    new QFilter[]{new QFilter("bodysystem", "=", systemId)});
            // 维度类型编码 -> 维度id
            dimMap = dimDataMap.
                    values().stream().
                    collect(Collectors.toMap(item -> item.getString("basedata"),
                            item -> item.getLong("id"), (a, b) -> a));
            // 添加明细维度的缓存数据
            dimMap.putAll(DetailPlanFieldsRepository.getDetailDimtypeIdMap(systemId));
        }
        // Only SUMMARY templates collect the ids of the system's CUSTOM dimensions and load every
        // fpm_member inside them. The result is member id mapped to dimension id, which
        // dealCustomMember uses to find which custom dimension a stored member belongs to.
        if (isSummary) {
            List<Long> customDimIds = dimDataMap.values()
                    .stream()
                    .filter(dy -> Objects.equals(dy.getString("basedata"), DimensionType.CUSTOM.getNumber()))
                    .map(d -> d.getLong("id"))
                    .collect(Collectors.toList());
            String selectFields = String.join(",", "id", "dimension.id");
            Map<Object, DynamicObject> memberMap = TmcDataServiceHelper.loadFromCache("fpm_member", selectFields,
                    new QFilter[]{new QFilter("dimension.id", "in", customDimIds)});
            for (Map.Entry<Object, DynamicObject> entry : memberMap.entrySet()) {
                // Assumes the cache map is keyed by Long member ids.
                customDimMemberDimMap.put((Long) entry.getKey(), entry.getValue().getLong("dimension.id"));
            }
        }
        return dimMap;
    }

    private static ReportData getReportData(Long reportId, Map<Long, List<Long>> sourceIdMap, Row rowData,
                                            Row detailData, Long rDId) {
        // Every field except the remark comes from the main-entry row; the remark comes from the
        // detail row at the same position. reportId is read from the row's own id column,
        // linkedReportId comes from the caller, and the data type and non-editable flag are always
        // fixed here.
        ReportData reportData = new ReportData();
        // 计划参考数
        reportData.setPlanReferenceAmt(rowData.getBigDecimal("maindimentry.planreferenceamt"));
        // 上报计划
        reportData.setReportPlanAmt(rowData.getBigDecimal("maindimentry.reportplanamt"));
        // 原计划
        reportData.setOriginalPlanAmt(rowData.getBigDecimal("maindimentry.orgplanamt"));
        // 计划
        reportData.setReportPlanAmt(rowData.getBigDecimal("maindimentry.reportplanamt"));
        // 目标计划
        reportData.setPlanAmt(rowData.getBigDecimal("maindimentry.planamt"));
        // 调剂
        reportData.setOffsetAmt(rowData.getBigDecimal("maindimentry.offsetamt"));
        // 实际数
        reportData.setActAmt(rowData.getBigDecimal("maindimentry.realamt"));
        // 锁定数
        reportData.setLockAmt(rowData.getBigDecimal("maindimentry.lockamt"));
        // 版本号
        reportData.setVersion(rowData.getInteger("maindimentry.version"));
        // 数据溯源
        reportData.setSourceIdList(sourceIdMap.get(rDId));
        // 关联的报表id
        reportData.setReportId(rowData.getLong("id"));
        // 周期成员ID
        reportData.setReportPeriodId(rowData.getLong("maindimentry.entryreportperiod"));
        // 区分数据是否来自表体表头
        reportData.setMainTable(rowData.getBoolean("maindimentry.maintable"));
        // 原始数据坐标
        reportData.setRow(rowData.getInteger("maindimentry.origindatarow"));
        // 原始数据坐标
        reportData.setCol(rowData.getInteger("maindimentry.origindatacol"));
        // id
        reportData.setId(rDId);
        // 回填报表id
        reportData.setLinkedReportId(reportId);
        // 数据类型
        reportData.setDataType(ReportDataType.DIM_MEM);
        // 是否可编辑
        reportData.setEditable(false);
        // 系统id
        reportData.setSystemId(rowData.getLong("maindimentry.system"));
        // 添加版本号
        reportData.setVersion(rowData.getInteger("maindimentry.version"));
        // 生效标志
        reportData.setEffectFlag(rowData.getBoolean("maindimentry.effectflag"));
        // 备注信息
        reportData.setRemark(detailData.getString("detailentry.remark"));
        // 智能填充标识
        reportData.setSmartGelFlag(rowData.getBoolean("maindimentry.smartgelflag"));
        // 预计算数
        reportData.setPreCalcActAmt(rowData.getBigDecimal("maindimentry.precalcrealamt"));
        return reportData;
    }

    /**
     * 主维度数据处理
     */
    public static void dealDimMemberDataOfMainDim(Row rowData, List<TemplateDim> dimList, Map<String, Long> dimMap,
                                                  Map<String, List<TemplateDim>> templateDimMap, List<Object> dimValList,
                                                  ReportTemplate reportTemplate, Map<Long, Long> customDimMemberDimMap) {
        // 循环遍历主维度成员数据，一条条的构造下
        Set<Map.Entry<String, String>> mainDimEntrySet = ReportDataQueryService.MAINDIM_ENTRY_MAPPING_MAP.entrySet();
        // Each map key is a dimension-type number and each value is the column that holds the
        // member; the custom type's value lists several columns. Pairs are added in the map's
        // iteration order.
        for (Map.Entry<String, String> mainDimEntry : mainDimEntrySet) {
            // 获取主维度key为实体的编码
            String key = mainDimEntry.getKey();
            // The custom dimension is handled entirely by dealCustomMember, which may add any
            // number of pairs, including none.
            if (dealCustomMember(rowData, dimList, templateDimMap, dimValList, reportTemplate, mainDimEntry, key, customDimMemberDimMap)) {
                continue;
            }
            // 获取对应的成员编码
            String widgetSign = mainDimEntry.getValue();
            Object value = rowData.get(widgetSign);
            // 成员为空且为固定模板时不再继续处理
            if ((value == null || value.equals(0L)) && reportTemplate.getTemplateType().isFixed()) {
                continue;
            }
            List<TemplateDim> templateDimList = templateDimMap.get(mainDimEntry.getKey());
            TemplateDim templateDim = null;
            // 汇总报表，模板可能不包含某些维度，这里补全维度
            if (reportTemplate.getTemplateUse().isSummary() && EmptyUtil.isEmpty(templateDimList)) {
                DimensionType dimensionType = DimensionType.getDimsionByNumber(key);
                if (dimensionType != null && dimMap.containsKey(dimensionType.getNumber())) {
                    templateDim = new TemplateDim();
                    templateDim.setDimType(dimensionType);
                    DimsionEnums dimensionByNumber = DimsionEnums.getDimsionByNumber(dimensionType.getNumber());
                    // 根据维度枚举设置维度名称
                    templateDim.setDimensionName(null == dimensionByNumber ? "" : dimensionByNumber.getName());
                    templateDim.setDimensionId(dimMap.get(dimensionType.getNumber()));
                }
            } else if (!EmptyUtil.isEmpty(templateDimList)) {
                // When the template has several dimensions of one type, only the first receives
                // the value.
                templateDim = templateDimList.get(0); // 只取第一个维度
            }
            // A type that is neither in the template nor in dimMap adds nothing, which keeps the
            // two lists parallel.
            if (templateDim == null) {
                continue;
            }
            dimList.add(templateDim);
            dimValList.add(value);
        }
    }

    /**
     * 处理自定义成员
     *
     * @return 是否为自定义维度
     */
    private static boolean dealCustomMember(Row rowData, List<TemplateDim> dimList,
                                            Map<String, List<TemplateDim>> templateDimMap, List<Object> dimValList,
                                            ReportTemplate reportTemplate, Map.Entry<String, String> mainDimEntry, String key,
                                            Map<Long, Long> customDimMemberDimMap) {
        // Returning false sends non-custom types back to the caller's normal path; any custom key
        // returns true, even when nothing was added.
        if (!DimensionType.CUSTOM.getNumber().equals(key)) {
            return false;
        }
        // 自定义成员存在多个字段
        String widgetSignStr = mainDimEntry.getValue();
        // The mapped value is a comma-separated list of column names, one per custom field.
        String[] widgetSigns = widgetSignStr.split(",");
        List<TemplateDim> templateDimList = templateDimMap.get(mainDimEntry.getKey());
        // For SUMMARY templates each column's member id is mapped to its custom dimension through
        // customDimMemberDimMap, and a TemplateDim is built per hit. Members with no mapping, such
        // as a zero kept on a non-fixed template, add nothing.
        if (reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY) {
            for (String widgetSign : widgetSigns) {
                Object value = rowData.get(widgetSign);
                // 成员为空且为固定模板时不再继续处理
                if ((value == null || value.equals(0L)) && reportTemplate.getTemplateType().isFixed()) {
                    continue;
                }
                DimensionType dimensionType = DimensionType.getDimsionByNumber(key);
                Long customDimIdByMemberId = customDimMemberDimMap.get((Long) value);
                if (dimensionType != null && EmptyUtil.isNoEmpty(customDimIdByMemberId)) {
                    TemplateDim templateDim = new TemplateDim();
                    templateDim.setDimType(dimensionType);
                    templateDim.setDimensionId(customDimIdByMemberId);
                    dimValList.add(value);
                    dimList.add(templateDim);
                }
            }
        } else if (!EmptyUtil.isEmpty(templateDimList)) {
            // 模板对应的维度
            Set<Long> valueSet = Arrays.stream(widgetSigns)
                    .map(rowData::get)
                    .filter(Objects::nonNull)
                    .map(Long.class::cast)
                    .collect(Collectors.toSet());
            // Other templates gather the non-null member ids from all custom columns, then give
            // each custom template dimension the single id within its member scope, or 0L for none
            // or several. For example, values {11, 22} with scope {11, 33} give 11, and scope {44}
            // gives 0L.
            for (TemplateDim templateDim : templateDimList) {
                if (templateDim == null) {
                    continue;
                }
                dimList.add(templateDim);
                Set<Long> tempSet = new HashSet<>(valueSet);

                // Each dimension starts from a copy of the full value set, so the matches of one
                // dimension do not narrow the next.
                tempSet.retainAll(templateDim.getMemberScope());

                if (tempSet.size() == 1) {
                    dimValList.addAll(tempSet);
                } else {
                    dimValList.add(0L);
                }
            }

        }
        return true;
    }

    /**
     * 处理明细维度数据
     */
    private static void dealDimMemberDataOfDetailDim(Row rowData, List<TemplateDim> dimList,
                                                     Map<String, Long> dimMap, Map<String, TemplateDim> templateDimMap,
                                                     List<Object> dimValList, ReportTemplate reportTemplate,
                                                     List<Dimension> detailDimList, Map<String, String> reportPlanDetailMappingWithEntry) {
        // Keys are detail-dimension type numbers and values are the detail-row column names; this
        // per-report mapping decides which detail dimensions appear.
        for (Map.Entry<String, String> detailDimEntry : reportPlanDetailMappingWithEntry.entrySet()) {
            String key = detailDimEntry.getKey();
            String widgetSign = detailDimEntry.getValue();
            Object value = rowData.get(widgetSign);
            // 汇总报表模板缺少的明细维度从数据补全
            TemplateDim templateDim = templateDimMap.get(detailDimEntry.getKey());
            // Missing detail dimensions on SUMMARY templates are built from dimMap. The lookup key
            // here is the enum's name(), not its number, unlike the main-dimension path.
            if (reportTemplate.getTemplateUse().isSummary() && templateDim == null) {
                DetailDimType detailDimType = DetailDimType.getDimsionByNumber(key);
                if (detailDimType != null && dimMap.containsKey(detailDimType.name())) {
                    templateDim = new TemplateDim();
                    templateDim.setDimType(DimensionType.DETAILDIM);
                    templateDim.setDetailDim(true);
                    templateDim.setDetailDimType(detailDimType);
                    templateDim.setDimensionId(dimMap.get(detailDimType.name()));
                }
            }
            if (templateDim == null) {
                continue;
            }
            final TemplateDim finalTemplateDim = templateDim;
            // The Dimension whose id equals the template dimension's id gives the member type; if
            // none is found the type is null and no conversion below applies.
            Dimension dimension = detailDimList.stream().filter(item -> item.getId().equals(finalTemplateDim.getDimensionId()))
                    .findFirst().orElse(null);
            MemberType memberType = dimension != null ? dimension.getMemberType() : null;
            // 扩展编码的明细维度，其value根据对应的维度成员类型进行转化
            if (DetailDimType.isExtraCode(key)) {
                if (value != null && !EmptyUtil.isEmpty(value.toString())) {
                    if (MemberType.DATE == memberType) {
                        value = new Date(Long.parseLong(value.toString()));
                    } else if (MemberType.BASE_DATA == memberType) {
                        value = Long.valueOf(value.toString());
                    }
                }
                // Empty AMOUNT values become BigDecimal.ZERO; empty values of other types stay as
                // read.
                if (MemberType.AMOUNT == memberType && EmptyUtil.isEmpty(value)) {
                    value = BigDecimal.ZERO;
                }
            }
            // Appended together, keeping the template-dimension and value lists parallel.
            dimList.add(templateDim);
            dimValList.add(value);
        }

    }

}
