/*
 * Converts an adjustment-bill save request into a staged plan change record that spans every
 * original report of one fund plan system. The constructor caches three things: the system, the
 * reports, the id of the adjust-reason auxiliary field, and a per-dimension map from member code
 * to member id. convert then builds the header from the main-table report, adds one change report
 * per original report, and finally sets the rolling-period flag. In each change report, the rows
 * routed to that report are kept only for manual-input subjects. Their member codes are resolved
 * to ids, and each row is matched to existing report data by its dimension values. Rows that hit
 * the same existing cell are merged, and a row may be followed by an auxiliary row holding its
 * adjust reason. Missing or unknown member codes throw FpmRequestException.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.exception.FpmRequestException;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.domain.ReportAdjustBillSaveDTO;
import kd.tmc.fpm.business.dataproc.save.domain.ReportAdjustDataSaveDTO;
import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldType;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FpmErrorCodeEnum;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;
import kd.tmc.fpm.common.utils.GlobalIdUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description : 调整单保存参数转换为计划变更记录
 * @Title: BatchSavePlanChangeRecordConverter
 */
public class BatchSavePlanChangeRecordConverter implements IConverter<PlanChangeRecord, ReportAdjustBillSaveDTO> {
    /**
     * Supplies the system id stamped on every change row and the dimensions and query index used
     * for lookups.
     */
    private FundPlanSystem fundPlanSystem;
    private List<Report> originalReports;
    /**
     * Maps dimension id to a map of member code to member id; it is built once in the constructor
     * and read by every getDimMemberId call.
     */
    private Map<Long, Map<String, Long>> dimMemberCodeAndIdMap;
    /**
     * Id of the system's ADJUST_REASON auxiliary field; buildAdjustReasonData stores the reason
     * text under this key.
     */
    private Long adjustReasonFieldId;

    /**
     * Leaves every field null, so convert needs the state that the other constructor sets.
     */
    public BatchSavePlanChangeRecordConverter() {
    }

    public BatchSavePlanChangeRecordConverter(FundPlanSystem fundPlanSystem, ArrayList<Report> originalReports) {
        this.fundPlanSystem = fundPlanSystem;
        //报表中必须要有一份主表
        this.originalReports = originalReports;
        // findAny().get() throws NoSuchElementException when the system has no ADJUST_REASON
        // auxiliary field, so construction fails before any row is built.
        this.adjustReasonFieldId = fundPlanSystem.getAuxiliaryFieldList().stream()
                .filter(f -> AuxiliaryFieldType.ADJUST_REASON == f.getType())
                .findAny()
                .get()
                .getId();
        // Fills the code lookup that every later member resolution depends on; it covers the
        // templates of all given reports.
        this.initDimMemberCodeAndIdMap(fundPlanSystem,originalReports);
    }

    @Override
    public PlanChangeRecord convert(ReportAdjustBillSaveDTO billInfo) {
        // The flag depends on the period ids of the rows generated in the previous step, so it can
        // only be computed afterwards.
        PlanChangeRecord record = this.generatePlanChangeRecord(billInfo);
        this.setAdjustRollPeriodIfNeed(record);
        return record;
    }

    private PlanChangeRecord generatePlanChangeRecord(ReportAdjustBillSaveDTO billInfo) {
        PlanChangeRecord record = new PlanChangeRecord();
        record.setId(GlobalIdUtil.genGlobalLongId());

        // One report whose template is the main table is required; findAny().get() throws
        // NoSuchElementException when there is none.
        Report mainReport = this.originalReports.stream()
                .filter(item -> item.getTemplate().isMainTable())
                .findAny()
                .get();
        List<Long> reportIds = this.originalReports.stream()
                .map(Report::getId)
                .collect(Collectors.toList());

        // The header's system, organisation, period type and period all come from the main report,
        // and the last three read the first element of its company and period member lists.
        record.setSystemId(mainReport.getSystemId());
        //预算组织ID
        record.setReportOrg(mainReport.getCompanyMemberList().get(0).getId());
        record.setReportType(mainReport.getPeriodMemberList().get(0).getPeriodTypeId());
        record.setReportPeriod(mainReport.getPeriodMemberList().get(0).getId());
        record.setOriginalReportIdList(reportIds);

        //调整类型
        record.setAdjustType(AdjustType.AMOUNT_ADDITIONAL);
        if (Objects.nonNull(billInfo.getAdjustType())) {
            record.setAdjustType(ITypeEnum.getByNumber(billInfo.getAdjustType().getValue(), AdjustType.class));
        }

        record.setApplyDate(new Date());
        record.setMainReportId(mainReport.getId());
        record.setAmountUnit(mainReport.getTemplate().getAmountUnit());
        record.setAdjustReason(billInfo.getAdjustReason());
        //调整滚动期间，默认否
        record.setAdjustRollPeriod(false);
        // Each change report copies this status in getNewPlanChangeReport, so it must be set
        // before the loop below.
        record.setStatus(BillStatus.STAGE);
        record.setCreatorId(String.valueOf(RequestContext.get().getCurrUserId()));

        // Adds one change report per original report, in the order of originalReports, even for
        // reports that receive no adjustment rows.
        this.originalReports.forEach(report -> record.getChangeReportList().add(getNewPlanChangeReport(report, record, billInfo)));

        return record;
    }

    /**
     * 创建调整业务表
     *
     * @param report           源报表
     * @param planChangeRecord 表头
     * @param billInfo         源调整数据
     * @return 调整业务表
     */
    private PlanChangeReport getNewPlanChangeReport(Report report, PlanChangeRecord planChangeRecord, ReportAdjustBillSaveDTO billInfo) {
        PlanChangeReport planChangeReport = new PlanChangeReport();
        planChangeReport.setTemplate(report.getTemplate());
        planChangeReport.setRecordBillStatus(planChangeRecord.getStatus());
        planChangeReport.setReportId(report.getId());
        planChangeReport.setReportPeriodType(report.getReportPeriodType());
        // The period id comes from the record header, that is the main report's period, and not
        // from this report.
        planChangeReport.setReportPeriodId(planChangeRecord.getReportPeriod());

        // A null period member list becomes an empty list.
        planChangeReport.setPeriodMemberList(Objects.isNull(report.getPeriodMemberList()) ? new ArrayList<>(0) : report.getPeriodMemberList());

        fillAdjustData(planChangeReport, report, billInfo);

        return planChangeReport;
    }


    /**
     * 调整数据组装
     * @param changeReport
     * @param originalReport
     * @param billInfo
     */
    private void fillAdjustData(PlanChangeReport changeReport, Report originalReport, ReportAdjustBillSaveDTO billInfo) {
        // Rows are routed to this report when their template code equals the template number; with
        // no routed rows the method returns before setting any data list.
        List<ReportAdjustDataSaveDTO> adjustDataParamList = billInfo.getAdjustDataList().stream()
                .filter(data -> Objects.equals(data.getTemplateCode(), changeReport.getTemplate().getNumber()))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(adjustDataParamList)) {
            return;
        }
        // Groups the template's main-dimension dims by dimension type number; the subject lookup
        // and dealDimMemberDataOfMainDim both read this map.
        Map<String, List<TemplateDim>> templateMainDimMap = originalReport.getTemplate().getAllTemplateDim().stream()
                .filter(item -> item.getDimType().isMainDimensionType())
                .collect(Collectors.groupingBy(o1 -> o1.getDimType().getNumber()));
        //模板里的手工录入科目
        Set<Long> manualInputSubjectIdSet = originalReport.getTemplate().getAccountSettings().stream()
                .filter(setting -> ReportInputType.MANUAL_INPUT == setting.getInputType())
                .map(TemplateAccountSetting::getAccountMemId)
                .collect(Collectors.toSet());

        // Holds amount rows and adjust-reason rows in input order; ids are assigned to the whole
        // list after the loop.
        List<ReportData> allReportChangeDataList = new ArrayList<>(adjustDataParamList.size());

        //对应同一条源报表数据的调整行合并到一起
        Map<Long, ReportChangeData> originalReportDataId2ChangeDataMap = new HashMap<>(adjustDataParamList.size());

        // Throws NullPointerException when the template has no subject dimension, because map.get
        // returns null.
        TemplateDim subjectTplDim = templateMainDimMap.get(DimensionType.SUBJECTS.getNumber()).get(0);
        //1. 符合条件的调整行数据
        for (ReportAdjustDataSaveDTO adjustDataParam : adjustDataParamList) {
            // An empty or unknown subject code throws, so such a row is not skipped. Instead, it
            // aborts the whole conversion.
            Long subjectId = getDimMemberId(subjectTplDim, adjustDataParam.getSubjectCode());
            // Rows whose subject is not set to manual input in this template are dropped without
            // error.
            if (!manualInputSubjectIdSet.contains(subjectId)) {
                continue;
            }
            ReportChangeData reportChangeData = convertSaveParam2ReportChangeData(adjustDataParam, originalReport, templateMainDimMap,
                    billInfo.getCustomDimSeqMap());
            Long originalReportDataId = reportChangeData.getOriginalReportDataId();
            // Merge example: two rows hit existing data with plan 100, with adjustments of 10 and
            // 5. The first row gives current 10 and adjusted 110. The merge then gives current 15
            // and adjusted 100 + 15 = 115.
            if (EmptyUtil.isNoEmpty(originalReportDataId) && originalReportDataId2ChangeDataMap.containsKey(originalReportDataId)) {
                ReportChangeData existData = originalReportDataId2ChangeDataMap.get(originalReportDataId);
                existData.setCurrentAdjustAmt(existData.getCurrentAdjustAmt().add(reportChangeData.getCurrentAdjustAmt()));
                existData.setAdjustedPlanAmt(existData.getPlanAmt().add(existData.getCurrentAdjustAmt()));
                // Because of this continue, a merged row's adjust reason is not added; only the
                // first row for a data id can add a reason row.
                continue;
            }

            // Later rows with the same original data id change this same object, so it is held by
            // reference in both the map and the list.
            originalReportDataId2ChangeDataMap.put(originalReportDataId, reportChangeData);
            allReportChangeDataList.add(reportChangeData);

            //2. 添加调整原因
            if (EmptyUtil.isNoEmpty(adjustDataParam.getAdjustReason())) {
                // The reason row sits right after its amount row and copies that row's dimensions,
                // leaving out the period.
                ReportChangeData adjustReasonData = this.buildAdjustReasonData(reportChangeData, adjustDataParam.getAdjustReason());
                allReportChangeDataList.add(adjustReasonData);
            }
        }

        //批量生成并设置所有数据的id
        if (EmptyUtil.isNoEmpty(allReportChangeDataList)) {
            // Ids come in one batch call; the i-th id goes to the i-th row, so amount rows and
            // reason rows get distinct ids.
            long[] ids = GlobalIdUtil.genGlobalLongIds(allReportChangeDataList.size());
            for (int i = 0; i < ids.length && i < allReportChangeDataList.size(); i++) {
                allReportChangeDataList.get(i).setId(ids[i]);
            }
        }
        changeReport.setReportDataList(allReportChangeDataList);
    }

    /**
     * 将接口的调整保存数据转换为报表实体类对象
     * @param adjustDataParam
     * @param originalReport
     * @param templateMainDimMap
     * @param customDimSeqMap
     * @return
     */
    private ReportChangeData convertSaveParam2ReportChangeData(
            ReportAdjustDataSaveDTO adjustDataParam,
            Report originalReport,
            Map<String, List<TemplateDim>> templateMainDimMap,
            Map<Long, Integer> customDimSeqMap) {
        //设置维度及维度成员
        List<TemplateDim> dimList = new ArrayList<>(7);
        // dimList and dimValList are filled in parallel: index i of each holds a template dim and
        // its member id.
        List<Object> dimValList = new ArrayList<>(7);
        // The organisation member is always the report's first company member and never a code
        // from the request.
        OrgMember orgMember = originalReport.getCompanyMemberList().get(0);
        //所属组织、期间、币别、往来单位、自定义1、自定义2、自定义3
        dealDimMemberDataOfMainDim(adjustDataParam, orgMember, templateMainDimMap, customDimSeqMap, dimList, dimValList);

        //构建调整实体数据
        ReportData originalReportData = this.findOriginalReportData(originalReport, dimList, dimValList);
        ReportChangeData reportChangeData = new ReportChangeData();
        ReportTemplate template = originalReport.getTemplate();
        reportChangeData.setSystemId(fundPlanSystem.getId());
        // New change rows start at version 1, row and column 0, and are marked dirty.
        reportChangeData.setVersion(1);
        reportChangeData.setLinkedReportId(originalReport.getId());

        reportChangeData.setRow(0);
        reportChangeData.setCol(0);
        reportChangeData.setDirty(true);
        //维度
        reportChangeData.setDimList(dimList);
        reportChangeData.setDimValList(dimValList);
        //单张表的保存，直接使用报表周期,即 原始报表周期
        reportChangeData.setReportPeriodId(originalReport.getCurrentReportPeriod().getId());
        reportChangeData.setMainTable(template.isMainTable());
        reportChangeData.setAmountUnit(template.getAmountUnit());
        reportChangeData.setReportId(originalReport.getId());
        reportChangeData.setOriginalReportId(originalReport.getId());
        // When one existing cell matches the dimension values, its id, effect flag and amounts are
        // copied, so the adjustment applies on top of the current plan. Otherwise the row is a new
        // cell with data id 0L and zero amounts.
        if (Objects.nonNull(originalReportData)) {
            reportChangeData.setOriginalReportDataId(originalReportData.getId());
            reportChangeData.setEffectFlag(originalReportData.isEffectFlag());
            reportChangeData.setActAmt(originalReportData.getActAmt());
            reportChangeData.setLockAmt(originalReportData.getLockAmt());
            reportChangeData.setPlanAmt(originalReportData.getPlanAmt());
            reportChangeData.setOriginalPlanAmt(originalReportData.getOriginalPlanAmt());
        } else {
            reportChangeData.setOriginalReportDataId(0L);
            reportChangeData.setEffectFlag(true);
            reportChangeData.setActAmt(BigDecimal.ZERO);
            reportChangeData.setLockAmt(BigDecimal.ZERO);
            reportChangeData.setPlanAmt(BigDecimal.ZERO);
            reportChangeData.setOriginalPlanAmt(BigDecimal.ZERO);
        }
        // The request amount is in its own unit, or ONE when none is given. It is converted to the
        // template's unit before being stored.
        AmountUnitEnum defAmtUnit = Objects.nonNull(adjustDataParam.getAmountUnit())
                ? AmountUnit.convert(adjustDataParam.getAmountUnit())
                : AmountUnitEnum.ONE;
        BigDecimal currentAdjustAmt = AmountUtil.convert(defAmtUnit, AmountUnit.convert(template.getAmountUnit()),
                adjustDataParam.getCurrentAdjustAmt());
        reportChangeData.setCurrentAdjustAmt(currentAdjustAmt);
        // Adjusted plan is the existing plan plus the converted adjustment; for a new cell it
        // equals the adjustment, since plan is zero.
        reportChangeData.setAdjustedPlanAmt(reportChangeData.getPlanAmt().add(currentAdjustAmt));

        return reportChangeData;
    }

    /**
     * 生成调整原因
     * @param reportChangeData 调整信息
     * @param adjustReason 原因
     * @return 返回生成对应的调整数据
     */
    private ReportChangeData buildAdjustReasonData(ReportChangeData reportChangeData, String adjustReason) {
        ReportChangeData adjustReasonData = new ReportChangeData();
        adjustReasonData.setSystemId(reportChangeData.getSystemId());
        adjustReasonData.setVersion(reportChangeData.getVersion());
        adjustReasonData.setLinkedReportId(reportChangeData.getLinkedReportId());
        adjustReasonData.setRow(0);
        adjustReasonData.setCol(0);
        adjustReasonData.setDirty(true);
        //调整原因维度不包含期间，所属组织、币别、往来单位、自定义1、自定义2、自定义3
        List<TemplateDim> dimList = reportChangeData.getDimList();
        List<Object> dimValList = reportChangeData.getDimValList();
        // Period dims are dropped, so the reason row is keyed only by the remaining dimensions.
        // Dims and values are filtered together so the two lists stay aligned by index.
        List<TemplateDim> newDimList = new ArrayList<>(dimList.size()-1);
        List<Object> newDimValList = new ArrayList<>(dimList.size()-1);
        for (int i = 0; i < dimList.size(); i++) {
            if (dimList.get(i).getDimType().isPeriodDim()) {
                continue;
            }
            newDimList.add(dimList.get(i));
            newDimValList.add(dimValList.get(i));
        }
        adjustReasonData.setDimList(newDimList);
        adjustReasonData.setDimValList(newDimValList);
        adjustReasonData.setReportPeriodId(reportChangeData.getReportPeriodId());
        adjustReasonData.setMainTable(reportChangeData.isMainTable());
        adjustReasonData.setAmountUnit(reportChangeData.getAmountUnit());
        adjustReasonData.setReportId(reportChangeData.getReportId());
        adjustReasonData.setOriginalReportId(reportChangeData.getOriginalReportId());
        // All amounts are zero and no existing data is linked; this row only carries text.
        adjustReasonData.setOriginalReportDataId(0L);
        adjustReasonData.setEffectFlag(true);
        adjustReasonData.setActAmt(BigDecimal.ZERO);
        adjustReasonData.setLockAmt(BigDecimal.ZERO);
        adjustReasonData.setPlanAmt(BigDecimal.ZERO);
        adjustReasonData.setOriginalPlanAmt(BigDecimal.ZERO);
        adjustReasonData.setCurrentAdjustAmt(BigDecimal.ZERO);
        adjustReasonData.setAdjustedPlanAmt(BigDecimal.ZERO);
        // Stores the reason under the ADJUST_REASON field id. Marking the row as auxiliary makes
        // setAdjustRollPeriodIfNeed ignore it.
        adjustReasonData.putAuxiliaryVal(adjustReasonFieldId, adjustReason);
        adjustReasonData.setAuxiliaryInfo(true);
        return adjustReasonData;
    }

    /**
     * 处理主要维度信息，所属组织、期间、币别、往来单位、自定义1、自定义2、自定义3
     *
     * @param adjustData        数据
     * @param orgMember         所属组织
     * @param templateMainDimMap 模板维度
     * @param customDimSeqMap   自定义维度映射
     * @param dimList           输出维度
     * @param dimValList        输出维度值
     */
    private void dealDimMemberDataOfMainDim(
            ReportAdjustDataSaveDTO adjustData,
            OrgMember orgMember,
            Map<String, List<TemplateDim>> templateMainDimMap,
            Map<Long, Integer> customDimSeqMap,
            List<TemplateDim> dimList,
            List<Object> dimValList) {

        // Only the keys of MAINDIM_ENTRY_MAPPING_MAP are used, and their iteration order sets the
        // order of dims in the output lists.
        Set<Map.Entry<String, String>> mainDimEntrySet = ReportDataQueryService.MAINDIM_ENTRY_MAPPING_MAP.entrySet();
        for (Map.Entry<String, String> mainDimEntry : mainDimEntrySet) {
            String key = mainDimEntry.getKey();
            // dealCustomMember fully handles the custom key, even when the template has no custom
            // dims, so the generic path below never sees it.
            if (dealCustomMember(key, adjustData, templateMainDimMap, customDimSeqMap, dimList, dimValList)) {
                continue;
            }
            List<TemplateDim> templateDimList = templateMainDimMap.get(mainDimEntry.getKey());

            // Dimension types that the template does not use are skipped.
            if (CollectionUtils.isEmpty(templateDimList)) {
                continue;
            }
            // For a non-custom type, only the first template dim of that type is used.
            TemplateDim templateDim = templateDimList.get(0);
            // 0L means no value: types without a case keep it and add nothing, because of the
            // check after the switch.
            Long dimMemberId = 0L;
            switch (templateDim.getDimType()) {
                case ORG: {
                    // The organisation comes from the report, so the request needs no organisation
                    // code.
                    dimMemberId = orgMember.getId();
                    break;
                }
                case CURRENCY: {
                    // getDimMemberId throws on an empty code, so each of these dimensions that the
                    // template uses must be present in the request.
                    dimMemberId = getDimMemberId(templateDim, adjustData.getCurrencyCode());
                    break;
                }
                case PERIOD: {
                    dimMemberId = getDimMemberId(templateDim, adjustData.getEntryPeriodCode());
                    break;
                }
                case SUBJECTS: {
                    dimMemberId = getDimMemberId(templateDim, adjustData.getSubjectCode());
                    break;
                }
                case COMPANY: {
                    dimMemberId = getDimMemberId(templateDim, adjustData.getCompanyCode());
                    break;
                }
                case SETTLEMENT_TYPE: {
                    dimMemberId = getDimMemberId(templateDim, adjustData.getSettleTypeCode());
                    break;
                }
                default:
                    break;
            }
            if (Objects.equals(dimMemberId, 0L)) {
                continue;
            }
            dimList.add(templateDim);
            dimValList.add(dimMemberId);
        }
    }

    /**
     * Returns false for any key other than the custom type, leaving it to the caller. It returns
     * true when the key is the custom type, telling the caller to skip further handling.
     */
    private boolean dealCustomMember(String key, ReportAdjustDataSaveDTO adjustData, Map<String, List<TemplateDim>> templateMainDimMap,
                                     Map<Long, Integer> customDimSeqMap, List<TemplateDim> dimList, List<Object> dimValList) {
        if (!Objects.equals(DimensionType.CUSTOM.getNumber(), key)) {
            return false;
        }
        //自定义维度
        List<TemplateDim> templateDimList = templateMainDimMap.get(key);
        if (EmptyUtil.isEmpty(templateDimList)) {
            return true;
        }
        String memberCode;
        for (TemplateDim tplDim : templateDimList) {
            Long dimId = tplDim.getDimensionId();
            // Every custom dim in the template needs an entry in the request's sequence map. The
            // sequence chooses which of the three custom code fields supplies that dim's member.
            if (!customDimSeqMap.containsKey(dimId)) {
                throw new FpmRequestException(FpmErrorCodeEnum.NO_EXIST_TEMPLATE_DIM, tplDim.getDimensionName());
            }
            int seq = customDimSeqMap.get(dimId);
            memberCode = null;
            //目前最多支持3个
            switch (seq) {
                case 1: {
                    memberCode = adjustData.getCustom1Code();
                    break;
                }
                case 2: {
                    memberCode = adjustData.getCustom2Code();
                    break;
                }
                case 3: {
                    memberCode = adjustData.getCustom3Code();
                    break;
                }
                // A sequence outside 1 to 3 leaves the code null, and getDimMemberId then throws
                // NO_EXIST_TEMPLATE_DIM.
                default:
                    break;
            }
            Long memberId = getDimMemberId(tplDim, memberCode);
            dimList.add(tplDim);
            dimValList.add(memberId);
        }
        return true;
    }

    /**
     * Resolves a member id through the constructor-built map, using the dim's dimension id and the
     * member code. An empty code throws NO_EXIST_TEMPLATE_DIM, and an unmapped code throws
     * NON_EXIST_TEMPLATE_DIM_MEMBER. As a result, a returned id is never null.
     */
    private Long getDimMemberId(TemplateDim tplDim, String dimMemberCode) {

        if (EmptyUtil.isEmpty(dimMemberCode)) {
            throw new FpmRequestException(FpmErrorCodeEnum.NO_EXIST_TEMPLATE_DIM, tplDim.getDimensionName());
        }
        Map<String, Long> code2IdMap = this.dimMemberCodeAndIdMap.get(tplDim.getDimensionId());
        Long memberId = Objects.isNull(code2IdMap) ? null : code2IdMap.get(dimMemberCode);
        if (Objects.isNull(memberId)) {
            throw new FpmRequestException(FpmErrorCodeEnum.NON_EXIST_TEMPLATE_DIM_MEMBER, dimMemberCode);
        }
        return memberId;
    }

    /**
     * Looks up existing report data by the given dimension values through the report's query
     * index. More than one hit throws, one hit is returned, and no hit returns null, which the
     * caller treats as a new cell.
     */
    private ReportData findOriginalReportData(Report originalReport, List<TemplateDim> dimList, List<Object> dimValList) {
        QueryIndexInfo<Object, ReportData> queryIndexInfo = originalReport.getQueryIndexInfo(fundPlanSystem);
        DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(dimList, dimValList);
        List<ReportData> reportDataList = queryIndexInfo.findList(dimensionInfoBean);
        if (EmptyUtil.isNoEmpty(reportDataList) && reportDataList.size() > 1) {
            throw new FpmRequestException(FpmErrorCodeEnum.NON_EXIST_TEMPLATE_DIM_MEMBER, dimList.get(0).getDimensionName());
        }
        if (EmptyUtil.isNoEmpty(reportDataList) && reportDataList.size() == 1) {
            return reportDataList.get(0);
        }
        return null;
    }

    /**
     * 初始化主数据  所有主数据编码和ID的映射关系
     * @param fundPlanSystem
     * @param reports
     */
    private void initDimMemberCodeAndIdMap(FundPlanSystem fundPlanSystem, List<Report> reports) {
        this.dimMemberCodeAndIdMap = new HashMap<>(8, 1);
        for (Report report : reports) {
            // Only visible main-dimension template dims contribute codes; a hidden dim's codes can
            // later fail to resolve.
            List<TemplateDim> allTplDim = report.getTemplate().getAllTemplateDim().stream()
                    .filter(tplDim1 -> tplDim1.getDimType().isMainDimensionType())
                    .filter(TemplateDim::isVisible)
                    .collect(Collectors.toList());
            for (TemplateDim tplDim : allTplDim) {
                // Period codes come from the report's current period members and not from the
                // system dimension, so only periods of the current report resolve.
                if (tplDim.getDimType() == DimensionType.PERIOD) {
                    //期间维度取报表当前的全部期间成员
                    report.getCurrentAllPeriodMembers().forEach(periodMember -> {
                        // Codes are merged per dimension id across all reports; when the same code
                        // is seen again, its id is overwritten.
                        Map<String, Long> code2IdMap = this.dimMemberCodeAndIdMap.computeIfAbsent(periodMember.getDimensionId(), val -> new HashMap<>(16));
                        code2IdMap.put(periodMember.getNumber(), periodMember.getId());
                    });
                    continue;
                }

                Dimension dimension = fundPlanSystem.getMainDimensionByDimensionId(tplDim.getDimensionId());
                // Only members inside the template dim's member scope are mapped, so codes outside
                // that scope later throw NON_EXIST_TEMPLATE_DIM_MEMBER.
                Set<Long> memberIdScopeSet = new HashSet<>(tplDim.getMemberScope());

                dimension.getAllDimMemberList().stream()
                        .filter(member -> memberIdScopeSet.contains(member.getId()))
                        .forEach(member -> {
                            Map<String, Long> code2IdMap = this.dimMemberCodeAndIdMap.computeIfAbsent(member.getDimensionId(), val -> new HashMap<>(16));
                            code2IdMap.put(member.getNumber(), member.getId());
                        });
            }
        }
    }

    /***************************特殊处理方法区***********************************/

    /**
     * 主表为滚动期间时，若存在不在当前报表期间内的调整数据，则把调整滚动期间设置为是
     *
     * @param planChangeRecord
     */
    private void setAdjustRollPeriodIfNeed(PlanChangeRecord planChangeRecord) {
        // Needs a main-table change report; there always is one when generatePlanChangeRecord
        // found a main report, because every report gets a change report.
        PlanChangeReport mainReport = planChangeRecord.getChangeReportList().stream()
                .filter(planChangeReport -> planChangeReport.getTemplate().isMainTable())
                .findAny()
                .get();
        //报表期间类型是滚动期间时
        if (!mainReport.getReportPeriodType().isRoll()) {
            // A report that is not rolling keeps the false value set during generation.
            return;
        }
        // Collects the ids of the detail periods of the current report period, as returned by
        // getCurrentReportPeriodDetailIfHasDetail.
        Set<Long> curReportPeriodIdSet = mainReport.getCurrentReportPeriodDetailIfHasDetail().stream()
                .map(DimMember::getId)
                .collect(Collectors.toSet());

        //是否存在当前报表期间之外的调整数据
        Long periodDimId = mainReport.getCurrentReportPeriod().getDimensionId();
        // Reason rows are skipped because they carry no period value. Any amount row whose period
        // id falls outside the current set makes the flag true; for example, current periods P1
        // and P2 with a row on P3 gives true.
        boolean existRollPeriodData = planChangeRecord.getChangeReportList()
                .stream()
                .map(PlanChangeReport::getReportDataList)
                .flatMap(Collection::stream)
                .filter(rd -> !rd.isAuxiliaryInfo())
                .map(rd -> rd.getDimValByDimensionId(periodDimId))
                .map(o -> (Long) o)
                .anyMatch(periodId -> !curReportPeriodIdSet.contains(periodId));
        planChangeRecord.setAdjustRollPeriod(existRollPeriodData);
    }
}
