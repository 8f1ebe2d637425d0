/*
 * Answers queries for fund-plan report data from two stores: the `fpm_report` bill with its main,
 * auxiliary and detail entries, and the `fpm_reportplan_adjust` adjustment bill. For each store
 * the flow is the same: build QFilters from a query object, read the main entries into a DataSet,
 * resolve each entry's template and detail dimensions, left-join the auxiliary entries, inner-join
 * the detail entries when detail is wanted, then turn every joined row into one result object. A
 * separate path builds member filters for the multidimensional cube through
 * ShrekQueryServiceHelper and merges the returned cells back into results. The code-based
 * adjustment query validates member codes, turns them into ids, runs the id query and turns the
 * ids back into codes. The property-name set taken from `FpmHelper.getEntryPropertyS` is changed
 * in place by each query step, so the steps must run in the order the public methods call them.
 */
package kd.tmc.fpm.business.dataproc.query;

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
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.constant.ReportConstant;
import kd.tmc.fpm.business.dataproc.save.domain.FpmResponse;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FpmErrorCodeEnum;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.RelationDimensionShrekDimMap;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.converter.ReportPoNewConverter;
import kd.tmc.fpm.business.mvc.converter.ShrekModelConverter;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DetailPlanFieldsRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DataSetUtil;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.DimensionMappingHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.AdjustTypeEnum;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.common.utils.DateTimeUtil;
import kd.tmc.fpm.olap.model.ShrekDimension;
import kd.tmc.fpm.olap.model.ShrekMember;
import kd.tmc.fpm.olap.model.ShrekReportData;
import kd.tmc.fpm.olap.service.helper.ShrekQueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description: 预算编制数据查询服务实现
 */
public class ReportDataQueryService implements IReportDataQueryService {

    /**
     * Maps a main dimension type number to the `maindimentry` field that stores its member. The
     * CUSTOM key holds three comma-joined field paths rather than one.
     */
    public static final Map<String, String> MAINDIM_ENTRY_MAPPING_MAP = new HashMap<>();

    /**
     * Maps a detail dimension type number to the `detailentry` field that stores its value. It
     * covers only the eight types registered in the static block.
     */
    public static final Map<String, String> DETAILDIM_ENTRY_MAPPING_MAP = new HashMap<>();

    /**
     * Union of the main and detail mappings. `addMainDimFilter` and `addDimFilter` read it to find
     * the field for a non-custom main dimension.
     */
    public static final Map<String, String> TYPE_MAPPING_MAP = new HashMap<>();

    /**
     * Assigned at the end of the static block rather than at declaration, so it is set before any
     * instance method can log.
     */
    private static Log logger;



    static {
        //主维度标识与单据映射关系
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.ORG.getNumber(),String.join(".","maindimentry", "orgmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.CURRENCY.getNumber(),String.join(".","maindimentry","currencymem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.PERIOD.getNumber(),String.join(".","maindimentry","periodmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.SUBJECTS.getNumber(),String.join(".","maindimentry","subjectmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.COMPANY.getNumber(),String.join(".","maindimentry","companymem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.SETTLEMENT_TYPE.getNumber(),String.join(".","maindimentry","settletypemem"));
        // The CUSTOM entry is a comma-separated list, not a single path. The filter builders here
        // never read it for CUSTOM dimensions; they resolve the exact `extmem` column through
        // `handleCustomDimQFilter` and the custom-dimension sequence instead.
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.CUSTOM.getNumber(), String.join(",",
                String.join(".", "maindimentry", "extmem1"),
                String.join(".", "maindimentry", "extmem2"),
                String.join(".", "maindimentry", "extmem3")));

        //明细维度标识与单据实体映射
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.CONNTERPARTY_TYPE.getNumber(),String.join(".","detailentry","opusertype"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.COUNTERPARTY_NAME.getNumber(),String.join(".","detailentry","opusername"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.BANK_CATE.getNumber(),String.join(".","detailentry","bankcate"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.CONTRACT_NO.getNumber(),String.join(".","detailentry","contractno"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.CONTRACT_NAME.getNumber(),String.join(".","detailentry","contractname"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.PLAN_DATE.getNumber(),String.join(".","detailentry","plandate"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.BANK_ACCOUNT.getNumber(),String.join(".","detailentry","bankaccount"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.BUSINESS_PARTNER.getNumber(),String.join(".","detailentry","businesspartner"));


        // Main mappings go in first and detail mappings second, so if both maps ever shared a key,
        // the detail path would win in the union.
        TYPE_MAPPING_MAP.putAll(MAINDIM_ENTRY_MAPPING_MAP);
        TYPE_MAPPING_MAP.putAll(DETAILDIM_ENTRY_MAPPING_MAP);
        logger = LogFactory.getLog(ReportDataQueryService.class);
    }

    /**
     * Queries report data with every filter, including detail-dimension filters, applied directly
     * to the main `fpm_report` query. It then joins aux and detail entries and converts the rows.
     * Source ids are filled in only when the query object asks for them.
     */
    @Override
    public List<ReportDataQueryResult> queryReportData(ReportDataQueryObject queryObject) {
        // `getFilterList` puts detail-entry field filters into the same array as the main filters.
        // A main entry therefore survives only if one of its detail rows matches.
        List<QFilter> qFilterList = getFilterList(queryObject);
        // Returns the property names of each listed entry of `fpm_report`. The `maindimentry` set
        // is then grown in place by the query and join helpers and ends up as the select list of
        // the final joined DataSet.
        Map<String, Set<String>> entryPropMap = FpmHelper.getEntryPropertyS(
                "fpm_report", Arrays.asList("maindimentry", "auxentry", "detailentry"));
        Set<String> entryPropertySet = entryPropMap.get("maindimentry");
        DataSet mainEntryDataSet = queryMainEntryData(queryObject, qFilterList, entryPropertySet);
        // With no main rows, the method returns an empty list at once, so no templates, aux data
        // or detail data are loaded. The possibly null set is still passed to `closeDataSet`.
        if (mainEntryDataSet == null || mainEntryDataSet.isEmpty()) {
            DataSetUtil.closeDataSet(mainEntryDataSet);
            return new ArrayList<>(0);
        }
        Map<Long,ReportTemplate> entryIdAndTemplateMap = new HashMap<>(16);
        Map<Long,List<Dimension>> entryIdAndDetailPlanMap = new HashMap<>(16);
        // Besides returning report id → entry ids, this call fills both maps passed in, keyed by
        // `maindimentry.id`, with the entry's template and the detail dimensions of its system.
        // `convert` depends on them.
        Map<Long,Set<Long>> mainDataIdMap = getMainDataIds(mainEntryDataSet,entryIdAndTemplateMap,entryIdAndDetailPlanMap);

        // Left join, so entries without auxiliary rows are kept with null aux columns.
        DataSet reportDataDataSet = queryAuxEntryData(entryPropMap, entryPropertySet, mainEntryDataSet, mainDataIdMap);

        // The detail join is skipped only for open-API callers that did not ask for detail. The
        // detail join is an inner join, so entries with no detail row drop out of the result.
        if (!queryObject.isOpenApi() || queryObject.isQueryDetail()) {
            reportDataDataSet = queryDetailEntryData(entryPropMap, entryPropertySet, reportDataDataSet, mainDataIdMap);
        }

        List<ReportDataQueryResult> convertResult = convert(reportDataDataSet, entryIdAndTemplateMap,entryIdAndDetailPlanMap, queryObject);
        // Source document ids are a separate query over the `sourceidentry` entry, run only when
        // `isNeedSourceIdEntry` is set.
        if (queryObject.isNeedSourceIdEntry()) {
            //查询并回填单据上的源头单号
            this.fillIntoSourceIdEntry(convertResult, mainDataIdMap);
        }
        DataSetUtil.closeDataSet(reportDataDataSet, mainEntryDataSet);
        return convertResult;
    }

    /**
     * Same pipeline as `queryReportData`, but the main query is two-stage: main filters first,
     * then detail filters applied by a separate detail query joined back on the entry id. Source
     * document ids are always filled.
     */
    @Override
    public List<ReportDataQueryResult> queryReportDataByApi(ReportDataQueryObject queryObject) {
        Map<String, Set<String>> entryPropMap = FpmHelper.getEntryPropertyS(
                "fpm_report", Arrays.asList("maindimentry", "auxentry", "detailentry"));
        Set<String> entryPropertySet = entryPropMap.get("maindimentry");

        // This overload builds its own main and detail filters. The caller does not pass a filter
        // list here.
        DataSet mainEntryDataSet = queryMainEntryData(queryObject, entryPropertySet);
        if (mainEntryDataSet == null || mainEntryDataSet.isEmpty()) {
            DataSetUtil.closeDataSet(mainEntryDataSet);
            return new ArrayList<>(0);
        }

        Map<Long, ReportTemplate> entryIdAndTemplateMap = new HashMap<>(16);
        Map<Long, List<Dimension>> entryIdAndDetailPlanMap = new HashMap<>(16);
        Map<Long, Set<Long>> mainDataIdMap = getMainDataIds(mainEntryDataSet, entryIdAndTemplateMap, entryIdAndDetailPlanMap);

        DataSet reportDataDataSet = queryAuxEntryData(entryPropMap, entryPropertySet, mainEntryDataSet, mainDataIdMap);

        if (!queryObject.isOpenApi() || queryObject.isQueryDetail()) {
            reportDataDataSet = queryDetailEntryData(entryPropMap, entryPropertySet, reportDataDataSet, mainDataIdMap);
        }

        List<ReportDataQueryResult> convertResult = convert(reportDataDataSet, entryIdAndTemplateMap, entryIdAndDetailPlanMap, queryObject);
        //查询并回填单据上的源头单号
        this.fillIntoSourceIdEntry(convertResult, mainDataIdMap);
        DataSetUtil.closeDataSet(reportDataDataSet, mainEntryDataSet);
        return convertResult;
    }

    /**
     * 根据查询条件构建主数据单据过滤条件列表
     */
    private List<QFilter> listMainEntryFilter(ReportDataQueryObject queryObject) {
        // 维度
        List<Dimension> dimList = queryObject.getDimIdList();
        // `dimValList` is parallel to `dimList`: element i holds the allowed member values for
        // dimension i.
        List<List<Object>> dimValList = queryObject.getDimValList();
        // 参数条件过滤
        List<QFilter> qFilterList = new ArrayList<>(10);
        // 1. 维度过滤,若维度值为空则不添加过滤条件
        if ((!EmptyUtil.isEmpty(dimList)) && (!EmptyUtil.isEmpty(dimValList))) {
            // Within `addMainDimFilter`, DETAILDIM dimensions are skipped, so detail values never
            // reach the main query on this path.
            this.addMainDimFilter(dimList, dimValList, qFilterList);
        }
        // 2. 表体单据id
        Long id = queryObject.getId();
        if (null != id) {
            // When both a single id and an id list are given, both filters are added and must hold
            // together.
            qFilterList.add(new QFilter("maindimentry.id", "=", id));
        }
        List<Long> idList = queryObject.getIdList();
        if (EmptyUtil.isNoEmpty(idList)) {
            qFilterList.add(new QFilter("maindimentry.id", "in", idList));
        }
        // 3. 报表id
        List<Long> reportIdS = queryObject.getReportIdS();
        if (!EmptyUtil.isEmpty(reportIdS)){
            qFilterList.add(new QFilter("id","in",reportIdS));
        }
        // 4. 版本号
        List<Integer> versionList = queryObject.getVersionList();
        if (!EmptyUtil.isEmpty(versionList)){
            qFilterList.add(new QFilter("maindimentry.version","in",versionList));
        }
        // 5. 分录模板id
        Long templateId = queryObject.getTemplateId();
        if (templateId != null) {
            // `templatebak.id` and `template.id` are separate columns, and both filters can apply
            // at once.
            qFilterList.add(new QFilter("templatebak.id", "=", templateId));
        }
        // 5.5 头部模板id
        Long orgTemplateId = queryObject.getOrgTemplateId();
        if (orgTemplateId != null) {
            qFilterList.add(new QFilter("template.id", "=", orgTemplateId));
        }
        // 6. 预算主体
        ReportPlanType reportPlanType = queryObject.getReportPlanType();
        if (!EmptyUtil.isEmpty(reportPlanType)){
            // The plan type is compared by its number, not by enum name.
            qFilterList.add(new QFilter("reportplantype", "=", reportPlanType.getNumber()));
        }
        // 7.编制组织
        Long reportOrgId = queryObject.getReportOrgId();
        if (reportOrgId != null) {
            qFilterList.add(new QFilter("reportorg.id", "=", reportOrgId));
        }
        List<Long> reportOrgIds = queryObject.getReportOrgIds();
        if(!EmptyUtil.isEmpty(reportOrgIds)){
            qFilterList.add(new QFilter("reportorg.id", "in", reportOrgIds));
        }
        // 8.编制期间
        Long reportPeriodId = queryObject.getReportPeriodId();
        if (reportPeriodId != null) {
            qFilterList.add(new QFilter("reportperiod.id", "=", reportPeriodId));
        }
        List<Long> reportPeriodIds = queryObject.getReportPeriodIds();
        if (!EmptyUtil.isEmpty(reportPeriodIds)){
            qFilterList.add(new QFilter("reportperiod.id", "in",reportPeriodIds));
        }
        // 9.有效
        Boolean effectFlag = queryObject.getEffectFlag();
        if (effectFlag != null) {
            // The flag column holds the strings "1" and "0", so the Boolean is mapped before
            // comparison. A null flag adds no filter, so both valid and invalid entries are
            // returned.
            qFilterList.add(
                    new QFilter(String.join(".", "maindimentry", "effectflag"), "=", effectFlag ? "1" : "0"));
        }
        // 10.报表状态
        ReportStatus reportStatus = queryObject.getReportStatus();
        if (EmptyUtil.isNoEmpty(reportStatus)){
            // The single-status filter and the status-list filter below can both be added.
            // Together they behave as an intersection.
            qFilterList.add(new QFilter("planstatus", "=", reportStatus.getVal()));
        }
        //报表的分录取数模板类型
        TemplateType templateType = queryObject.getTemplateType();
        if (EmptyUtil.isNoEmpty(templateType)){
            qFilterList.add(new QFilter("template.templatetype", "=",templateType.getNumber()));
        }

        List<ReportStatus> reportStatusList = queryObject.getReportStatuss();
        if(EmptyUtil.isNoEmpty(reportStatusList)) {
            qFilterList.add(new QFilter("planstatus", "in", reportStatusList.stream().map(ReportStatus::getVal).collect(Collectors.toSet())));
        }
        // 10.单据状态
        List<BillState> billStateList = queryObject.getBillStateList();
        if (EmptyUtil.isNoEmpty(billStateList)){
            // Bill states are compared by their number codes and collected into a set, so
            // duplicate states in the input collapse.
            qFilterList.add(new QFilter("billstatus", "in", billStateList.stream().map(BillState::getNumber).collect(Collectors.toSet())));
        }
        // 11.是否主表
        Boolean mainTable = queryObject.getMainTable();
        if (mainTable != null) {
            // A null `mainTable` adds no filter, so both main and sub tables are returned.
            qFilterList.add(new QFilter(String.join(".", "maindimentry", "maintable"), "=",mainTable ? "1" : "0"));
        }
        return qFilterList;
    }

    /**
     * For each non-detail dimension i, adds `field in dimValList.get(i)`. Standard dimensions find
     * their field through `TYPE_MAPPING_MAP`; custom dimensions find their `extmem` column through
     * the sequence map. Example: [ORG, CUSTOM] with values [[1,2],[9]] gives `maindimentry.orgmem
     * in (1,2)` plus one custom filter.
     */
    private void addMainDimFilter(List<Dimension> dimList, List<List<Object>> dimValList,  List<QFilter> qFilterList) {
        if (CollectionUtils.isEmpty(dimList) || CollectionUtils.isEmpty(dimValList)){
            return;
        }
        // Loaded once for all CUSTOM dimensions in the list, so the per-dimension loop below does
        // not call the sequence service again.
        Map<Long, Integer> customDimSeqMap = getCustomDimSeqMap(dimList);
        for (int i = 0; i < dimList.size(); i++) {
            Dimension templateDim = dimList.get(i);
            DimensionType dimType = templateDim.getDimType();
            if (DimensionType.DETAILDIM == dimType) {
                continue;
            }
            if (DimensionType.CUSTOM != dimType) {
                // A dimension type with no mapped field, or an empty one, silently adds no filter.
                String propName = TYPE_MAPPING_MAP.get(dimType.getNumber());
                if(EmptyUtil.isNoEmpty(propName)){
                    qFilterList.add(new QFilter(propName, "in", dimValList.get(i)));
                }
            }
            // Called for every non-detail dimension, but it returns immediately unless the type is
            // CUSTOM. Each dimension therefore yields at most one filter.
            this.handleCustomDimQFilter(templateDim.getId(), dimValList.get(i), qFilterList, dimType, customDimSeqMap);
        }
    }

    /**
     * 根据查询条件构建明细分录过滤条件列表
     */
    private List<QFilter> listDetailEntryFilter(List<Dimension> dimList, List<List<Object>> dimValList) {
        // A LinkedList because callers append report-id and entry-id filters to the returned list
        // before using it.
        List<QFilter> qFilterList = new LinkedList<>();
        if (CollectionUtils.isEmpty(dimList) || CollectionUtils.isEmpty(dimValList)) {
            return qFilterList;
        }

        // The detail-field mapping depends on the plan system, so it is loaded once per distinct
        // system id and not once per dimension.
        Set<Long> systemIdSet = dimList.stream().map(Dimension::getSystemId).collect(Collectors.toSet());
        Map<Long, Map<String, String>> systemIdDetailMappingMap = new HashMap<>(systemIdSet.size());
        systemIdSet.forEach(systemId ->{
            systemIdDetailMappingMap.put(systemId,DimensionMappingHelper.getReportPlanDetailMappingWithEntry(systemId));
        });


        for (int i = 0; i < dimList.size(); i++) {
            Dimension templateDim = dimList.get(i);
            DimensionType dimType = templateDim.getDimType();
            //添加明细分录对应维度字段过滤
            if (DimensionType.DETAILDIM == dimType) {
                DetailDimType detailDimType = templateDim.getDetailDimType();
                // 获取不同体系下明细维度与明细单据对应关系的缓存
                Long systemId = templateDim.getSystemId();
                Map<String, String> reportPlanDetailMappingWithEntry = systemIdDetailMappingMap.get(systemId);
                // If the detail type has no field in this system's mapping, the dimension adds no
                // filter.
                String propName = reportPlanDetailMappingWithEntry.get(detailDimType.getNumber());
                if(EmptyUtil.isNoEmpty(propName)){
                    // Values are converted to their stored column form by
                    // `DimensionInfoHelper.transferDetailFieldDBValList` before they go into the
                    // IN filter.
                    qFilterList.add(new QFilter(propName, "in",DimensionInfoHelper.transferDetailFieldDBValList(templateDim, dimValList.get(i))));
                }
            }
        }
        return qFilterList;
    }

    /**
     * 转换查询条件为qfilter
     * @param queryObject 查询对象
     * @return 过滤器列表
     */
    private List<QFilter> getFilterList(ReportDataQueryObject queryObject){
        List<Dimension> dimList = queryObject.getDimIdList();
        List<List<Object>> dimValList = queryObject.getDimValList();
        // 参数条件过滤
        List<QFilter> qFilterList = new ArrayList<>(10);
        // 1. 维度过滤,若维度值为空则不添加过滤条件
        if ((!EmptyUtil.isEmpty(dimList)) && (!EmptyUtil.isEmpty(dimValList))) {
            // Adds main, custom and detail dimension filters together. The main query therefore
            // joins against detail rows implicitly.
            this.addDimFilter(dimList, dimValList, qFilterList);
        }
        // 2. 表体单据id
        Long id = queryObject.getId();
        if (null != id) {
            qFilterList.add(new QFilter("maindimentry.id", "=", id));
        }
        List<Long> idList = queryObject.getIdList();
        if (EmptyUtil.isNoEmpty(idList)) {
            qFilterList.add(new QFilter("maindimentry.id", "in", idList));
        }
        // 3. 报表id
        List<Long> reportIdS = queryObject.getReportIdS();
        if (!EmptyUtil.isEmpty(reportIdS)){
            qFilterList.add(new QFilter("id","in",reportIdS));
        }
        // 4. 版本号
        List<Integer> versionList = queryObject.getVersionList();
        if (!EmptyUtil.isEmpty(versionList)){
            qFilterList.add(new QFilter("maindimentry.version","in",versionList));
        }
        // 5. 报表分录模板id
        Long templateId = queryObject.getTemplateId();
        if (templateId != null) {
            qFilterList.add(new QFilter("templatebak.id", "=", templateId));
        }
        // 5.5 报表头部模板id
        Long orgTemplateId = queryObject.getOrgTemplateId();
        if (orgTemplateId != null) {
            qFilterList.add(new QFilter("template.id", "=", orgTemplateId));
        }
        // 6. 预算主体
        ReportPlanType reportPlanType = queryObject.getReportPlanType();
        if (!EmptyUtil.isEmpty(reportPlanType)){
            qFilterList.add(new QFilter("reportplantype","=",reportPlanType.getNumber()));
        }
        // 7.编制组织
        Long reportOrgId = queryObject.getReportOrgId();
        if (reportOrgId != null) {
            qFilterList.add(new QFilter("reportorg.id", "=", reportOrgId));
        }
        List<Long> reportOrgIds = queryObject.getReportOrgIds();
        if(!EmptyUtil.isEmpty(reportOrgIds)){
            qFilterList.add(new QFilter("reportorg.id", "in", reportOrgIds));
        }
        // 8.编制期间
        Long reportPeriodId = queryObject.getReportPeriodId();
        if (reportPeriodId != null) {
            qFilterList.add(new QFilter("reportperiod.id", "=", reportPeriodId));
        }
        List<Long> reportPeriodIds = queryObject.getReportPeriodIds();
        if (!EmptyUtil.isEmpty(reportPeriodIds)){
            qFilterList.add(new QFilter("reportperiod.id", "in",reportPeriodIds));
        }
        // 9.有效
        Boolean effectFlag = queryObject.getEffectFlag();
        if (effectFlag != null) {
            qFilterList.add(
                    new QFilter(String.join(".", "maindimentry", "effectflag"), "=", effectFlag ? "1" : "0"));
        }

        // 10.报表状态
        ReportStatus reportStatus = queryObject.getReportStatus();
        if (EmptyUtil.isNoEmpty(reportStatus)){
            qFilterList.add(new QFilter("planstatus", "=", reportStatus.getVal()));
        }
        //报表的分录取数模板类型
        TemplateType templateType = queryObject.getTemplateType();
        if (EmptyUtil.isNoEmpty(templateType)){
            qFilterList.add(new QFilter("template.templatetype", "=",templateType.getNumber()));
        }
        List<ReportStatus> reportStatusList = queryObject.getReportStatuss();
        if(EmptyUtil.isNoEmpty(reportStatusList)) {
            qFilterList.add(new QFilter("planstatus", "in", reportStatusList.stream().map(ReportStatus::getVal).collect(Collectors.toSet())));
        }

        // 10.单据状态
        List<BillState> billStateList = queryObject.getBillStateList();
        if (EmptyUtil.isNoEmpty(billStateList)){
            qFilterList.add(new QFilter("billstatus", "in", billStateList.stream().map(BillState::getNumber).collect(Collectors.toSet())));
        }
        // 11.是否主表
        Boolean mainTable = queryObject.getMainTable();
        if (mainTable != null) {
            qFilterList.add(new QFilter(String.join(".", "maindimentry", "maintable"), "=",mainTable ? "1" : "0"));
        }
        return qFilterList;
    }
    /**
     * 转换为查询过滤条件
     * @param dimList 查询维度
     * @param dimValList 查询纬度值
     * @param qFilterList 查询过滤条件
     */
    private void addDimFilter(List<Dimension> dimList,List<List<Object>> dimValList,List<QFilter> qFilterList){
        // 获取自定义维度编号-顺序映射
        Map<Long, Integer> customDimSeqMap = getCustomDimSeqMap(dimList);
        // Same per-system caching of the detail mapping as in `listDetailEntryFilter`.
        Set<Long> systemIdSet = dimList.stream().map(Dimension::getSystemId).collect(Collectors.toSet());
        Map<Long, Map<String, String>> systemIdDetailMappingMap = new HashMap<>(systemIdSet.size());
        systemIdSet.forEach(systemId ->{
            systemIdDetailMappingMap.put(systemId,DimensionMappingHelper.getReportPlanDetailMappingWithEntry(systemId));
        });


        for (int i = 0; i < dimList.size(); i++) {
            Dimension templateDim = dimList.get(i);
            DimensionType dimType = templateDim.getDimType();
            //添加明细分录对应维度字段过滤
            if (DimensionType.DETAILDIM == dimType) {
                DetailDimType detailDimType = templateDim.getDetailDimType();
                // 获取不同体系下明细维度与明细单据对应关系的缓存
                Long systemId = templateDim.getSystemId();
                Map<String, String> reportPlanDetailMappingWithEntry = systemIdDetailMappingMap.get(systemId);
                String propName = reportPlanDetailMappingWithEntry.get(detailDimType.getNumber());
                if(EmptyUtil.isNoEmpty(propName)){
                    // Detail values go into the filter exactly as supplied.
                    // `listDetailEntryFilter` instead converts them with
                    // `transferDetailFieldDBValList` first.
                    qFilterList.add(new QFilter(propName, "in", dimValList.get(i)));
                }
            }else{
                if(DimensionType.CUSTOM != dimType) {
                    String propName = TYPE_MAPPING_MAP.get(dimType.getNumber());
                    if(EmptyUtil.isNoEmpty(propName)){
                        qFilterList.add(new QFilter(propName, "in", dimValList.get(i)));
                    }
                }
                // Only reached for non-detail types. It adds a filter only when the type is
                // CUSTOM.
                handleCustomDimQFilter(templateDim.getId(), dimValList.get(i), qFilterList, dimType, customDimSeqMap);
            }
        }
    }

    /**
     * 查询取数主分录数据
     * @param queryObject 查询参数
     * @param qFilterList 过滤器
     * @param entryPropertySet 分录属性
     * @return 数据集
     */
    private DataSet queryMainEntryData(ReportDataQueryObject queryObject, List<QFilter> qFilterList, Set<String> entryPropertySet){
        // These columns are added to the caller's set, not to a copy. The set keeps them for the
        // later join selects, and `getMainDataIds` and `convert` read id, template, system and org
        // from them.
        entryPropertySet.add("maindimentry.id");
        entryPropertySet.add("id");
        entryPropertySet.add("planstatus");
        entryPropertySet.add("maindimentry.sourceid_tag");
        entryPropertySet.add("template.id");
        entryPropertySet.add("bodysys.id");
        entryPropertySet.add("reportorg.id");

        DataSet mainEntryDataSet;
        // A top size of zero or less means no row limit. A positive size is passed to the query as
        // its row limit.
        if (queryObject.getIdTopSize()<=0){
            mainEntryDataSet = QueryServiceHelper.queryDataSet("report.queryMainData", "fpm_report", String.join(",", entryPropertySet),
                    qFilterList.toArray(new QFilter[0]), "");
        }else {
            mainEntryDataSet = QueryServiceHelper.queryDataSet("report.queryMainData", "fpm_report", String.join(",", entryPropertySet),
                    qFilterList.toArray(new QFilter[0]), "", queryObject.getIdTopSize());
        }
        return mainEntryDataSet;
    }

    /**
     * Two-stage main query. It reads main entries with head and main-dimension filters, then, if
     * any detail filter exists, queries matching detail rows bounded to those reports and entries
     * and inner-joins them back. The top limit is applied last in every branch.
     */
    private DataSet queryMainEntryData(ReportDataQueryObject queryObject, Set<String> mainEntryPropertySet) {
        mainEntryPropertySet.add("maindimentry.id");
        mainEntryPropertySet.add("id");
        mainEntryPropertySet.add("planstatus");
        mainEntryPropertySet.add("maindimentry.sourceid_tag");
        mainEntryPropertySet.add("template.id");
        mainEntryPropertySet.add("bodysys.id");
        mainEntryPropertySet.add("reportorg.id");

        // Main filters and detail filters are built separately so the detail query can be bounded
        // by the main result below.
        List<QFilter> mainEntryFilterList = listMainEntryFilter(queryObject);
        List<QFilter> detailEntryFilterList = listDetailEntryFilter(queryObject.getDimIdList(), queryObject.getDimValList());
        DataSet mainEntryDataSet = QueryServiceHelper.queryDataSet("report.queryMainEntryData", "fpm_report",
                String.join(",", mainEntryPropertySet), mainEntryFilterList.toArray(new QFilter[0]), "");

        // With no detail filters the main result is final. A positive top size wraps it in `top()`
        // and closes the unbounded set.
        if (CollectionUtils.isEmpty(detailEntryFilterList)) {
            if (queryObject.getIdTopSize() <= 0) {
                return mainEntryDataSet;
            }
            DataSet filterResultDataSet = mainEntryDataSet.top(queryObject.getIdTopSize());
            DataSetUtil.closeDataSet(mainEntryDataSet);
            return filterResultDataSet;
        }
        Set<Long> mainDataIds = new HashSet<>(16);
        Set<Long> reportIds = new HashSet<>(16);
        String idProp = "maindimentry.id";
        // A copy is taken so that `mainEntryDataSet` stays readable for the join below. `distinct`
        // removes repeats of a report/entry pair.
        try (DataSet mainData = mainEntryDataSet.copy().select(new String[]{"id", idProp}).distinct()){
            for (Row row : mainData) {
                Long reportId = row.getLong("id");
                mainDataIds.add(row.getLong(idProp));
                reportIds.add(reportId);
            }
        }
        // Bounds the detail query to the reports and entries already found, so only their detail
        // rows are read.
        detailEntryFilterList.add(new QFilter("id", "in", reportIds));
        detailEntryFilterList.add(new QFilter("detailentry.maindimdataid", "in", mainDataIds));
        DataSet mainEntryDataByFilterDetailEntry;
        try (DataSet detailEntryDataSet = QueryServiceHelper.queryDataSet("report.queryDetailEntryData", "fpm_report",
                "detailentry.maindimdataid", detailEntryFilterList.toArray(new QFilter[0]), "")){
            // Inner join on entry id. An entry with two matching detail rows appears twice, and
            // `select` keeps only main-entry columns, so the detail columns are dropped again.
            mainEntryDataByFilterDetailEntry = mainEntryDataSet.join(detailEntryDataSet).on("maindimentry.id","detailentry.maindimdataid")
                    .select(mainEntryPropertySet.toArray(new String[0])).finish();
        }
        // No top limit: the join result is returned and the original main set closed. The join
        // result is now the caller's to close.
        if(queryObject.getIdTopSize() <= 0){
            DataSetUtil.closeDataSet(mainEntryDataSet);
            return mainEntryDataByFilterDetailEntry;
        }
        // `top` counts joined rows, so duplicated entries use up the limit. With a limit of 10 and
        // an entry matching three detail rows, that entry takes three places.
        DataSet filterResultDataSet = mainEntryDataByFilterDetailEntry.top(queryObject.getIdTopSize());
        DataSetUtil.closeDataSet(mainEntryDataSet, mainEntryDataByFilterDetailEntry);
        return filterResultDataSet;
    }

    /**
     * 查询主分录数据并获取单据id集合
     * @param mainEntryDataSet 主分录数据集
     * @param entryIdAndTemplateMap 分录id和预算模板的map
     * @param entryIdAndDetailPlanMap 分录id和明细维度的map
     * @return 主数据ids集合
     */
    private Map<Long, Set<Long>> getMainDataIds(DataSet mainEntryDataSet,Map<Long,ReportTemplate> entryIdAndTemplateMap,Map<Long,List<Dimension>> entryIdAndDetailPlanMap){
        Map<Long, Set<Long>> mainDataIdMap = new HashMap<>(8);
        String idProp = "maindimentry.id";
        Map<Long,Long> reportIdAndTemplateMap = new HashMap<>(8);
        Map<Long,Long> reportIdAndBodySysMap = new HashMap<>(8);
        DataSet dsCopy = mainEntryDataSet.copy();
        // One row per report. Every entry of a report shares the head template and `bodysys`.
        DataSet dsReport = dsCopy.select(new String[]{"id", "template.id","bodysys.id"}).distinct();
        Long reportId;
        try {
            for (Row row : dsReport) {
                reportId = row.getLong("id");
                reportIdAndTemplateMap.put(reportId,row.getLong("template.id"));
                reportIdAndBodySysMap.put(reportId,row.getLong("bodysys.id"));
            }
        } finally {
            DataSetUtil.closeDataSet(dsCopy,dsReport);
        }
        // Templates are loaded in one call for all head template ids. The map below is keyed by
        // template id, so each id must come back at most once or `toMap` throws.
        List<ReportTemplate> reportTemplates = new TemplateRepository().loadTemplate(new ArrayList<>(reportIdAndTemplateMap.values()));
        Map<Long, ReportTemplate> templateMap = reportTemplates.stream().collect(Collectors.toMap(ReportTemplate::getId, d -> d));
        // Detail dimensions are grouped by plan system id. The map returns null for a system with
        // no detail dimensions.
        Map<Long, List<Dimension>> planDetailMap = new DetailPlanFieldsRepository().getDetailDimensionGroupBySystemId(new HashSet<>(reportIdAndBodySysMap.values()));

        Long id;
        Set<Long> mainDataIds;
        // A fresh copy is taken because the first copy was closed in the finally block above.
        dsCopy = mainEntryDataSet.copy();
        DataSet mainData = dsCopy.select(new String[]{"id", idProp,"maindimentry.system"});
        Long currTemplateId;
        try {
            for (Row row : mainData) {
                id = row.getLong(idProp);
                reportId = row.getLong("id");
                // Groups entry ids under their report id. Example: rows (r1,e1), (r1,e2), (r2,e3)
                // give {r1:[e1,e2], r2:[e3]}.
                mainDataIds = mainDataIdMap.computeIfAbsent(reportId, d -> new HashSet<>(8));
                mainDataIds.add(id);

                currTemplateId = reportIdAndTemplateMap.get(reportId);
                // An entry gets its report head template. The value is null if that template id
                // was not loaded.
                entryIdAndTemplateMap.put(id, templateMap.get(currTemplateId));
                // Detail dimensions are looked up by the entry's own `maindimentry.system`, not
                // the report's `bodysys.id`.
                entryIdAndDetailPlanMap.put(id, planDetailMap.get(row.getLong("maindimentry.system")));
            }
        } finally {
            DataSetUtil.closeDataSet(dsCopy,mainData);
        }
         return mainDataIdMap;
    }

    /**
     * 查询非主体分录数据
     * @param entryPropMap 分录维度开明细维度map
     * @param entryPropertySet 主分录数据Set
     * @param mainEntryDataSet 主分录
     * @param mainDataIdMap 主表分录id
     * @return 非主体分录数据
     */
    private DataSet queryAuxEntryData(Map<String, Set<String>> entryPropMap, Set<String> entryPropertySet, DataSet mainEntryDataSet, Map<Long, Set<Long>> mainDataIdMap){
        // Reads the auxiliary entries of the found reports, matched to entries through
        // `aux_reportdataid`, and left-joins them so entries without aux rows stay. An entry with
        // n aux rows becomes n joined rows.
        Set<Long> reportIds = mainDataIdMap.keySet();
        Set<Long> mainDataIds = mainDataIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        Set<String> auxEntryPropertySet = entryPropMap.get("auxentry");
        // Filtering by both entry ids and report ids bounds the aux query to the same reports as
        // the main result.
        QFilter qFilter = new QFilter("auxentry.aux_reportdataid", "in", mainDataIds);
        qFilter  = qFilter.and("id","in",reportIds);
        DataSet auxEntryDataSet = QueryServiceHelper.queryDataSet("report.queryAuxData", "fpm_report",
                String.join(",", auxEntryPropertySet), qFilter.toArray(), "");
        try {
            // The aux columns become part of the shared property set, so the detail join later
            // selects them as well.
            entryPropertySet.addAll(auxEntryPropertySet);
            return mainEntryDataSet.leftJoin(auxEntryDataSet).on("maindimentry.id", "auxentry.aux_reportdataid")
                    .select(entryPropertySet.toArray(new String[0]))
                    .finish();
        } finally {
            // `finish()` has built the joined set before the aux set is closed in the finally
            // block.
            DataSetUtil.closeDataSet(auxEntryDataSet);
        }
    }

    /**
     * 查询明细维度待展开数据
     * @param entryPropMap 分录维度开明细维度map
     * @param entryPropertySet 分录数据Set
     * @param resultDataSet 源数据集
     * @param mainDataIdMap 主表分录id
     * @return 明细维度待展开数据
     */
    private DataSet queryDetailEntryData(Map<String, Set<String>> entryPropMap, Set<String> entryPropertySet, DataSet resultDataSet, Map<Long, Set<Long>> mainDataIdMap){
        // Inner-joins detail entries onto the aux-joined set. Rows multiply: an entry with two aux
        // rows and three detail rows yields six rows. An entry with no detail row disappears.
        Set<Long> reportIds = mainDataIdMap.keySet();
        Set<Long> mainDataIds = mainDataIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        Set<String> detailEntryPropertySet = entryPropMap.get("detailentry");
        QFilter qFilter = new QFilter("detailentry.maindimdataid", "in", mainDataIds);
        qFilter  = qFilter.and("id","in",reportIds);
        DataSet detailEntryDataSet = QueryServiceHelper.queryDataSet("report.queryDetailData", "fpm_report",
                String.join(",", detailEntryPropertySet), qFilter.toArray(), "");
        try {
            // After this call the shared property set holds main, aux and detail columns, the full
            // set that `convert` reads.
            entryPropertySet.addAll(detailEntryPropertySet);
            return resultDataSet.join(detailEntryDataSet)
                    .on("maindimentry.id", "detailentry.maindimdataid")
                    .select(entryPropertySet.toArray(new String[0]))
                    .finish();
        } finally {
            DataSetUtil.closeDataSet(detailEntryDataSet);
        }
    }

    /**
     * 查询全部体系下报表编制数据
     * 查询维度涉及多个体系时按体系分别查询后合并。
     * @param queryObject 查询对象
     * @return {@link ReportDataQueryResult} 编制数据集合
     */
    private List<ReportDataQueryResult> queryReportDataForAllSystemContainsCustomDim(ReportDataQueryObject queryObject){
        // 维度
        List<List<Object>> dimValList = queryObject.getDimValList();
        // Splits a query that spans several plan systems into one query per system, each carrying
        // only that system's dimensions and values, then concatenates the results.
        List<Dimension> dimIdList = queryObject.getDimIdList();

        // Maps dimension id → position in the parallel lists. Dimension ids must be unique, since
        // `toMap` throws on a repeated key.
        Map<Long, Integer> dimensionIndexMap = IntStream.range(0, dimIdList.size()).boxed()
                .collect(Collectors.toMap(i -> dimIdList.get(i).getId(), Function.identity()));
        Map<Long, List<Dimension>> systemDimensionMap = dimIdList.stream()
                .collect(Collectors.groupingBy(Dimension::getSystemId));
        // A single system needs no split, so the original query object is run as is.
        if (systemDimensionMap.size() <= 1) {
            return queryReportData(queryObject);
        }
        List<ReportDataQueryResult> reportDataQueryResults = new ArrayList<>(1024);
        for (Map.Entry<Long, List<Dimension>> entry : systemDimensionMap.entrySet()) {
            List<Dimension> systemDimensionList = entry.getValue();
            List<List<Object>> systemDimValList = new ArrayList<>(systemDimensionList.size());
            systemDimensionList.forEach(dimension -> {
                // Each system keeps its dimensions' original values in order. Example: dimensions
                // [A(s1), B(s2), C(s1)] with values [v0, v1, v2] give s1 → [A, C] with [v0, v2]
                // and s2 → [B] with [v1].
                systemDimValList.add(new ArrayList<>(dimValList.get(dimensionIndexMap.get(dimension.getId()))));
            });
            // The copy replaces only the two dimension lists. Every other condition of the query
            // object is shared across the per-system queries.
            ReportDataQueryObject copy = queryObject.copy(t -> {
                t.setDimIdList(systemDimensionList);
                t.setDimValList(systemDimValList);
            });
            List<Long> dimensionIds = systemDimensionList.stream().map(Dimension::getId).collect(Collectors.toList());
            List<ReportDataQueryResult> resultList = queryReportData(copy);
            reportDataQueryResults.addAll(resultList);
            logger.info("体系：{}，查询维度：{}，{}，查询到的编制数据数量：{}",entry.getKey(), dimensionIds, systemDimValList, resultList.size());
        }
        return reportDataQueryResults;
    }

    /**
     * 查询全部体系下报表编制数据
     * @param queryObject 查询对象
     * @return {@link ReportDataQueryResult} 编制数据集合
     */
    @Override
    public List<ReportDataQueryResult> queryReportDataForAllSystem(ReportDataQueryObject queryObject){
        List<Dimension> dimIdList = queryObject.getDimIdList();
        // `isCustomDim` on the dimension type decides the route. One custom dimension anywhere
        // sends the whole query to the other method.
        Optional<Dimension> any = dimIdList.stream().filter(dimension -> dimension.getDimType().isCustomDim()).findAny();
        if (any.isPresent()) {
            return queryReportDataForAllSystemContainsCustomDim(queryObject);
        }
        Map<Long, Integer> dimensionIndexMap = IntStream.range(0, dimIdList.size()).boxed()
                .collect(Collectors.toMap(i -> dimIdList.get(i).getId(), Function.identity()));
        Map<Long, List<Dimension>> systemDimensionListMap = dimIdList.stream()
                .collect(Collectors.groupingBy(Dimension::getSystemId));
        List<List<Object>> dimValList = queryObject.getDimValList();
        List<ReportDataQueryResult> resultListAll = new ArrayList<>(2048);
        for (Map.Entry<Long, List<Dimension>> entry : systemDimensionListMap.entrySet()) {
            List<Dimension> value = entry.getValue();
            if (EmptyUtil.isEmpty(value)) {
                continue;
            }
            List<Dimension> systemDimIdList = new ArrayList<>(8);
            List<List<Object>> systemDimValList = new ArrayList<>(8);
            for (Dimension dimension : value) {
                systemDimIdList.add(dimension);
                // Values are copied into new lists, so later changes to the per-system query do
                // not touch the caller's value lists.
                systemDimValList.add(new ArrayList<>(dimValList.get(dimensionIndexMap.get(dimension.getId()))));
            }
            ReportDataQueryObject copy = queryObject.copy(t -> {
                t.setDimIdList(systemDimIdList);
                t.setDimValList(systemDimValList);
            });
            List<ReportDataQueryResult> resultList = queryReportData(copy);
            // Logs the system id, result count and the copy's search condition for each sub-query.
            logger.info("体系：{}，查询到的记录条数：{}，查询条件: {}", entry.getKey(), resultList.size(), copy.searchCondition());
            resultListAll.addAll(resultList);
        }
        return resultListAll;
    }

    /**
     * Lets the caller fill a new query object through the consumer, runs the cross-system query
     * and converts the results to domain `ReportData` objects.
     */
    @Override
    public List<ReportData> queryReportDataForAllSystem(QueryServiceParamConsumer<ReportDataQueryObject> consumer) {
        ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
        consumer.accept(reportDataQueryObject);
        List<ReportDataQueryResult> reportDataQueryResults = queryReportDataForAllSystem(reportDataQueryObject);
        return ReportHelper.convert(reportDataQueryResults);
    }


    /**
     * 查询并回填单据上的源头单号
     */
    private void fillIntoSourceIdEntry(List<ReportDataQueryResult> convertResult, Map<Long, Set<Long>> mainDataIdMap){
        // Nothing to fill for an empty result list, so the query is skipped.
        if (EmptyUtil.isEmpty(convertResult)) {
            return;
        }
        Set<Long> reportIds = mainDataIdMap.keySet();
        Set<Long> mainDataIds = mainDataIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("sourceidentry.rdi_reportdataid", "in", mainDataIds);
        qFilter  = qFilter.and("id", "in", reportIds);
        String selectProps = String.join(",", "sourceidentry.rdi_reportdataid", "sourceidentry.sourcedocid");
        DataSet dataSet = QueryServiceHelper.queryDataSet("getSourceIdMap", "fpm_report", selectProps,
                qFilter.toArray(), null);
        try {

            Map<Long, List<Long>> sourceIdMap = new HashMap<>(8);
            Long mainDataId;
            for (Row row : dataSet) {
                mainDataId = row.getLong("sourceidentry.rdi_reportdataid");
                List<Long> list = sourceIdMap.computeIfAbsent(mainDataId, d -> new ArrayList<>(8));
                list.add(row.getLong("sourceidentry.sourcedocid"));
            }
            // Results are matched on `getId()`, which holds `maindimentry.id`. A result with no
            // source rows gets null, not an empty list.
            convertResult.forEach(d -> d.setSourceIdList(sourceIdMap.get(d.getId())));
        } finally {
            DataSetUtil.closeDataSet(dataSet);
        }
    }

    /**
     * 查询报表数据（shrek）
     *
     * @param queryDTO 查询参数
     * @return 查询结果
     */
    @Override
    public List<ReportDataQueryResult> queryReportDataByShrek(ShrekReportDataQueryDTO queryDTO) {
        // Empty dimensions or values give an empty result. A missing system throws instead.
        if (!check(queryDTO)) {
            return Collections.emptyList();
        }

        FundPlanSystem system = queryDTO.getSystem();

        // Holds the translation between system dimensions and members and their cube counterparts
        // for this plan system.
        RelationDimensionShrekDimMap dimensionShrekDimMap = RelationDimensionShrekDimMap.getInstance(system);


        List<ShrekDimension> shrekQueryFilter = getShrekQueryFilter(queryDTO, dimensionShrekDimMap);

        // The converted filter cannot be empty once `check` passes unless no dimension produced a
        // filter. This is treated as an error, and the message suggests dimensions or members are
        // not yet synced to the cube.
        if (EmptyUtil.isEmpty(shrekQueryFilter)) {
            throw new KDBizException(ResManager.loadKDString("将维度查询条件转换成多维查询条件后查询条件为空，可能是维度或维度成员未完全同步。",
                    "ReportDataQueryService_0", "tmc-fpm-business", new Object[0]));
        }
        logger.info(String.format("MultiDimension Query Filter:[%s]", shrekQueryFilter));
        List<ShrekReportData> shrekReportData = ShrekQueryServiceHelper.queryDataSet(dimensionShrekDimMap.getCubName(), shrekQueryFilter, queryDTO.isDynamicCalculate());

        // Cache of report period id → dimension-member combination → result. It lets cells that
        // differ only in metric fold into one result.
        Map<Long, Map<DimensionInfoBean, ReportDataQueryResult>> cache = new HashMap<>();
        for (ShrekReportData rowData : shrekReportData) {
            getReportDataQueryResult(dimensionShrekDimMap, rowData, cache);
        }
        // Flattens the cache across periods. Result order follows the hash maps and is not the
        // cube row order.
        return cache.values().stream()
                .map(Map::values)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Returns false when there is nothing to query and throws a business exception when the system
     * is missing. The system check runs only after the dimension check passes.
     */
    private boolean check(ShrekReportDataQueryDTO queryDTO) {
        List<Dimension> dimList = queryDTO.getDimIdList();
        List<List<Object>> dimValIdList = queryDTO.getDimValIdList();
        if (EmptyUtil.isEmpty(dimList) || EmptyUtil.isEmpty(dimValIdList)) {
            logger.info("查询的维度为空...");
            return false;
        }

        if (Objects.isNull(queryDTO.getSystem())) {
            logger.info("传入的体系为空...");
            throw new KDBizException(ResManager.loadKDString("传入的体系为空", "ReportDataQueryService_1", "tmc-fpm-business"
                    , new Object[0]));
        }
        return true;
    }

    /**
     * Builds one cube filter per query dimension from the requested member ids. Every other
     * non-virtual cube dimension is pinned to its Root member, or to its None member when all
     * dimension data is requested. The effect flag, main-table flag, amount unit and report period
     * are added as filters of their own.
     */
    private List<ShrekDimension> getShrekQueryFilter(ShrekReportDataQueryDTO queryDTO, RelationDimensionShrekDimMap dimensionShrekDimMap) {
        if (!check(queryDTO)) {
            return Collections.emptyList();
        }
        String cubeName = dimensionShrekDimMap.getCubName();
        List<Dimension> dimList = queryDTO.getDimIdList();
        // All value lists are flattened, so member ids are grouped by the dimension they really
        // belong to, whatever position they were passed in. Every value must be a Long id, and ids
        // unknown to the cube map are dropped.
        Map<Long, List<DimMember>> dimMemberIdGroupMap = queryDTO.getDimValIdList()
                .stream()
                .flatMap(Collection::stream)
                .map(Long.class::cast)
                .map(dimensionShrekDimMap::getDimMember)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(DimMember::getDimensionId));
        // Starts as every cube dimension. Each query dimension is removed as it is handled, so
        // only hidden dimensions remain for the loop below.
        Map<Long, Dimension> copyDimensionMap = dimensionShrekDimMap.copyDimensionMap();

        List<ShrekDimension> shrekQueryFilter = new ArrayList<>(dimList.size());
        Set<Long> queryAllDimensionIds = queryDTO.getQueryAllDimensionIds();
        for (Dimension dimension : dimList) {
            DimensionType dimType = dimension.getDimType();
            // Detail dimensions have no cube filter. They are also not removed from
            // `copyDimensionMap`, so they can still appear in the hidden loop below.
            if (dimType.isDetailDim()) {
                continue;
            }
            // Only members of the Java type that matches the dimension type are kept. Members are
            // copied, so the cube map's instances are not altered.
            List<DimMember> dimMembers = dimMemberIdGroupMap
                    .getOrDefault(dimension.getId(),Collections.emptyList())
                    .stream()
                    .filter(dimType.getMemberTypeByDimensionType()::isInstance)
                    .map(DimMember::copy)
                    .collect(Collectors.toList());

            // The query dimension is copied too, so setting its member list does not change the
            // caller's dimension.
            Dimension copyDimension = dimension.copy();
            copyDimension.setMemberList(dimMembers);

            shrekQueryFilter.add(convertAndAddNoneMemberIfNeed(cubeName, copyDimension, queryAllDimensionIds));
            copyDimensionMap.remove(dimension.getId());
        }

        if (EmptyUtil.isNoEmpty(copyDimensionMap)) {
            for (Map.Entry<Long, Dimension> hideEntry : copyDimensionMap.entrySet()) {
                Dimension hideDimension = hideEntry.getValue();
                if (hideDimension.getDimType().isVirtualDim()){
                    continue;
                }
                // By default a hidden dimension is fixed to its Root member, which reads its
                // aggregate. With `isQueryAllDimData` it gets its converted members plus the None
                // member instead.
                if (!queryDTO.isQueryAllDimData()) {
                    shrekQueryFilter.add(convertRootMember(cubeName, hideDimension));
                    continue;
                }

                shrekQueryFilter.add(convertNone(cubeName, hideDimension));
            }
        }

        // A single effect flag takes precedence. The `effectFlags` list is used only when the
        // single flag is null.
        Boolean effectFlag = queryDTO.getEffectFlag();
        if (effectFlag != null) {
            shrekQueryFilter.add(createShrekFilter("effectflag", effectFlag ? "1" : "0"));
        } else if (EmptyUtil.isNoEmpty(queryDTO.getEffectFlags())) {
            shrekQueryFilter.add(createShrekFilter("effectflag", queryDTO.getEffectFlags()));
        }

        Boolean mainTable = queryDTO.getMainTable();
        if (mainTable != null) {
            shrekQueryFilter.add(createShrekFilter("maintable", mainTable ? "1" : "0"));
        }

        if (EmptyUtil.isNoEmpty(queryDTO.getAmountUnitList())) {
            shrekQueryFilter.add(createShrekFilter("amountunit", queryDTO.getAmountUnitList()));
        }

        Long reportPeriodId = queryDTO.getReportPeriodId();
        // A single report period id wins over the period list. Both are turned into cube member
        // keys through the relation map.
        if (EmptyUtil.isNoEmpty(reportPeriodId)) {
            shrekQueryFilter.add(createShrekFilter("ReportPeriodDim", dimensionShrekDimMap.getMultiDimMemberKey(reportPeriodId)));
        } else if (EmptyUtil.isNoEmpty(queryDTO.getReportPeriodList())) {
            shrekQueryFilter.add(createShrekFilter("ReportPeriodDim", queryDTO.getReportPeriodList(), dimensionShrekDimMap));
        }

        return shrekQueryFilter;
    }

    /**
     * Converts a query dimension to a cube dimension. For non-system dimensions listed in
     * `queryAllDimensionIds` it also appends the "<number without spaces>None" member, so cells
     * with no member on that dimension are included. Example: number "Cash Flow" adds member
     * "CashFlowNone".
     */
    private ShrekDimension convertAndAddNoneMemberIfNeed(String cubeName, Dimension copyDimension, Set<Long> queryAllDimensionIds) {
        ShrekDimension convert = ShrekModelConverter.convert(cubeName, copyDimension);
        if (copyDimension.getDimType().isSystemDim()) {
            return convert;
        }
        // With no query-all ids, or an id not in the set, the converted dimension is returned
        // without the None member.
        if (EmptyUtil.isEmpty(queryAllDimensionIds)){
            return convert;
        }
        if (!queryAllDimensionIds.contains(copyDimension.getId()))
        {
            return convert;
        }
        ShrekMember noneMember = new ShrekMember();
        noneMember.setNumber(copyDimension.getNumber().replace(" ", "")+"None");
        noneMember.setCubeNumber(cubeName);
        noneMember.setDimNumber(convert.getNumber());
        convert.getDimMembers().add(noneMember);
        return convert;
    }

    /**
     * Like the method above, but it always appends the None member. It is used for hidden
     * dimensions when all dimension data is requested.
     */
    private ShrekDimension convertNone(String cubeName, Dimension copyDimension) {
        ShrekDimension convert = ShrekModelConverter.convert(cubeName, copyDimension);
        ShrekMember noneMember = new ShrekMember();
        noneMember.setNumber(copyDimension.getNumber().replace(" ", "")+"None");
        noneMember.setCubeNumber(cubeName);
        noneMember.setDimNumber(convert.getNumber());
        convert.getDimMembers().add(noneMember);
        return convert;
    }

    /**
     * Builds a filter that holds only the "<number without spaces>Root" member. The dimension
     * keeps its number with spaces. Example: "Cash Flow" gives dimension "Cash Flow" with member
     * "CashFlowRoot". The member list is a singleton and cannot be changed.
     */
    private ShrekDimension convertRootMember(String cubeName, Dimension hideDimension) {
        ShrekDimension shrekDimension = new ShrekDimension();
        shrekDimension.setNumber(hideDimension.getNumber());
        shrekDimension.setCubeNumber(cubeName);

        ShrekMember rootMember = new ShrekMember();
        rootMember.setNumber(hideDimension.getNumber().replace(" ", "")+"Root");
        rootMember.setCubeNumber(cubeName);
        rootMember.setDimNumber(hideDimension.getNumber());
        shrekDimension.setDimMembers(Collections.singletonList(rootMember));
        return shrekDimension;
    }

    /**
     * Turns one cube cell into a partial result and merges it into the cache. `rowData` holds
     * parallel lists of cube dimension names and member keys: added dimensions set version,
     * main-table flag, amount unit or period; the metric dimension sets an amount; other mapped
     * dimensions become dimension/member pairs.
     */
    private void getReportDataQueryResult(RelationDimensionShrekDimMap dimensionShrekDimMap, ShrekReportData rowData, Map<Long, Map<DimensionInfoBean, ReportDataQueryResult>> cache) {
        String metricCode = rowData.getMetricCode();
        // Cells of the "offsetMetric" metric are dropped before any result is built.
        if ("offsetMetric".equals(metricCode)) {
            return;
        }
        ReportDataQueryResult reportDataQueryResult = new ReportDataQueryResult();
        reportDataQueryResult.setValue(rowData.getMetricValue());
        reportDataQueryResult.setSystemId(dimensionShrekDimMap.getSystemId());
        List<String> multiDimensions = rowData.getDimensions();
        List<String> members = rowData.getMembers();
        List<TemplateDim> templateDimList = new ArrayList<>(multiDimensions.size());
        List<Object> memberIds = new ArrayList<>(multiDimensions.size());
        Dimension periodDim = dimensionShrekDimMap.getSystem().getMainDimensionByDimType(DimensionType.PERIOD);
        DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
        for (int i = 0; i < multiDimensions.size(); i++) {
            String multiDimension = multiDimensions.get(i);
            String memberShrekKey = members.get(i);
            if (RelationDimensionShrekDimMap.isMultiCustomAddReportVersionDim(multiDimension)) {
                // The version member key is parsed as an integer, so a non-numeric key throws
                // NumberFormatException.
                reportDataQueryResult.setVersion(Integer.parseInt(memberShrekKey));
                continue;
            } else if (RelationDimensionShrekDimMap.isMultiCustomAddReportMainTableDim(multiDimension)) {
                reportDataQueryResult.setMainTable(Objects.equals("1", memberShrekKey));
                continue;
            } else if (RelationDimensionShrekDimMap.isMultiCustomAddReportAmountUnitDim(multiDimension)) {
                reportDataQueryResult.setAmountUnit(AmountUnit.getByNumber(memberShrekKey));
                continue;
            } else if (RelationDimensionShrekDimMap.isMultiCustomAddReportPeriodDim(multiDimension)) {
                // Report period keys are mapped back to member ids of the system's PERIOD main
                // dimension.
                reportDataQueryResult.setReportPeriodId(dimensionShrekDimMap.getRelationDimMemberId(periodDim.getId(), memberShrekKey));
                continue;
            }
            // Cube dimensions with no related template dimension are ignored.
            TemplateDim templateDimension = dimensionShrekDimMap.getRelationTemplateDimension(multiDimension);
            if (Objects.isNull(templateDimension)) {
                continue;
            }
            Long relationDimMemberId = dimensionShrekDimMap.getRelationDimMemberId(templateDimension.getDimensionId(), memberShrekKey);

            if (templateDimension.getDimType().isMetric()) {
                //具体指标值
                MetricMember metricDimMember = (MetricMember) dimensionShrekDimMap.getRelationDimMember(templateDimension.getDimensionId(), memberShrekKey);
                // An unknown metric member drops the whole cell, including any dimension pairs
                // already collected for it.
                if (Objects.isNull(metricDimMember)) {
                    return;
                }
                // Writes the cell value into the amount field chosen by the metric type and also
                // records it in the per-metric value map.
                MetricValueUtils.setMetricValue(metricDimMember.getTemplateMetricType(), reportDataQueryResult, rowData.getMetricValue());
                reportDataQueryResult.putMetricVal(metricDimMember.getId(), rowData.getMetricValue());
            } else {
                //维度及维度成员
                templateDimList.add(templateDimension);
                memberIds.add(relationDimMemberId);
                // The bean collects only real dimension/member pairs, not version, main-table,
                // unit, period or metric. It serves as the grouping key.
                dimensionInfoBean.addDimensionInfo(templateDimension.getDimensionId(), relationDimMemberId);
            }
        }

        reportDataQueryResult.setDimList(templateDimList);
        reportDataQueryResult.setDimIdList(templateDimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList()));
        reportDataQueryResult.setDimValList(memberIds);
        // Cells without a version dimension default to version 1.
        if (Objects.isNull(reportDataQueryResult.getVersion())) {
            reportDataQueryResult.setVersion(1);
        }
        // The first cell for a period and member combination is stored. Later cells with an equal
        // key are merged into it. Example: a planamt cell and an actamt cell for the same org,
        // currency and period become one result carrying both amounts. Grouping depends on how
        // `DimensionInfoBean` compares.
        ReportDataQueryResult reportDataQResult = cache.computeIfAbsent(reportDataQueryResult.getReportPeriodId(), k -> new HashMap<>(128))
                .get(dimensionInfoBean);
        if (Objects.isNull(reportDataQResult)) {
            cache.computeIfAbsent(reportDataQueryResult.getReportPeriodId(), k -> new HashMap<>(128))
                    .putIfAbsent(dimensionInfoBean, reportDataQueryResult);
        } else {
            reportDataQResult.merge(reportDataQueryResult);
        }
    }

    /**
     * 构建过滤条件
     *
     * @param dim 维度
     * @param mem 维度值
     * @return {@link ShrekDimension} 联机分析维度
     */
    private static ShrekDimension createShrekFilter(String dim, String mem) {
        ShrekDimension dimension = new ShrekDimension();
        dimension.setNumber(dim);
        ShrekMember shrekMember = new ShrekMember();
        shrekMember.setNumber(mem);
        List<ShrekMember> dimMembers = new ArrayList<>(1);
        dimMembers.add(shrekMember);
        dimension.setDimMembers(dimMembers);
        return dimension;
    }

    /**
     * 构建过滤条件
     * @param dim                  维度
     * @param memberIdList         维度值
     * @param dimensionShrekDimMap 关系映射
     * @return {@link ShrekDimension} 联机分析维度
     */
    private static ShrekDimension createShrekFilter(String dim, List<Long> memberIdList, RelationDimensionShrekDimMap dimensionShrekDimMap) {
        ShrekDimension dimension = new ShrekDimension();
        dimension.setNumber(dim);
        List<ShrekMember> dimMembers = new ArrayList<>(memberIdList.size());
        ShrekMember shrekMember;
        String multiDimMemberKey;
        for (Long memberId : memberIdList) {
            multiDimMemberKey = dimensionShrekDimMap.getMultiDimMemberKey(memberId);
            shrekMember = new ShrekMember();
            shrekMember.setNumber(multiDimMemberKey);
            dimMembers.add(shrekMember);
        }
        dimension.setDimMembers(dimMembers);
        return dimension;
    }

    /**
     * 构建过滤条件
     *
     * @param dim       维度
     * @param valueList 维度值列表
     * @return {@link ShrekDimension} 联机分析维度
     */
    private static ShrekDimension createShrekFilter(String dim, List<String> valueList) {
        ShrekDimension dimension = new ShrekDimension();
        dimension.setNumber(dim);
        List<ShrekMember> dimMembers = new ArrayList<>(valueList.size());
        ShrekMember shrekMember;
        for (String value : valueList) {
            shrekMember = new ShrekMember();
            shrekMember.setNumber(value);
            dimMembers.add(shrekMember);
        }
        dimension.setDimMembers(dimMembers);
        return dimension;
    }

    /**
     * 过时方法
     *
     * @param qParam qParam 报表查询参数
     * @return fpm api操作结果(含报表查询结果)
     */
    @SdkDeprecated
    @Override
    public FpmOperateResult<List<ReportDataQResult>> queryReportData(ReportDataQParam qParam) {
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setDimValList(qParam.getDimValList());
        queryObject.setReportOrgIds(qParam.getReportOrgIds());
        queryObject.setReportPeriodId(qParam.getReportPeriodId());
        queryObject.setCurrencyIds(qParam.getCurrencyIds());
        queryObject.setSubjectIds(qParam.getSubjectIds());
        queryObject.setQueryDetail(qParam.isQueryDetail());
        queryObject.setResource("openApi");
        // A null `isQueryDetail` becomes false, which overrides the value set a few lines above.
        queryObject.setQueryDetail(Optional.ofNullable(qParam.isQueryDetail()).orElse(false));

        DimensionRepository dimRep = new DimensionRepository();
        // The system id must be non-null, because `longValue()` is called on it directly.
        FundPlanSystem system = dimRep.loadSystem(qParam.getSystemId().longValue());
        List<Dimension> systemDimList = system.getDimList();
        List<ReportDataQParam.DimBaseInfo> dimIdList = qParam.getDimIdList();
        if(EmptyUtil.isNoEmpty(dimIdList)) {
            List<Dimension> dimensionList = new ArrayList<>(dimIdList.size());
            // A requested dimension must match a system dimension by both type and id. The first
            // mismatch returns an error result and no query runs.
            for (ReportDataQParam.DimBaseInfo dimension : dimIdList) {
                Optional<Dimension> first = systemDimList.stream()
                        .filter(item -> item.getDimType() == dimension.getDimType() && item.getId().equals(dimension.getId())).findFirst();
                if (!first.isPresent()) {
                    return FpmOperateResult.error(ResManager.loadKDString("维度信息异常，体系中找不到对应的维度。", "ReportDataQueryService_2", "tmc-fpm-business"
                        , new Object[0]));
                }
                dimensionList.add(first.get());
            }
            queryObject.setDimIdList(dimensionList);
        }

        List<ReportDataQueryResult> reportDataQueryResults = this.queryReportDataByApi(queryObject);
        List<ReportDataQResult> resultList = new ArrayList<>(reportDataQueryResults.size());
        // Only ids, dimensions, the four amounts, the main-table flag and the amount unit are
        // carried over. Other fields of the full result are not exposed here.
        for (ReportDataQueryResult reportDataQueryResult : reportDataQueryResults) {
            ReportDataQResult reportDataQResult = new ReportDataQResult();
            reportDataQResult.setId(reportDataQueryResult.getId());
            reportDataQResult.setReportId(reportDataQueryResult.getReportId());
            reportDataQResult.setDimIdList(reportDataQueryResult.getDimIdList());
            reportDataQResult.setDimValList(reportDataQueryResult.getDimValList());
            reportDataQResult.setApplyPlanAmt(reportDataQueryResult.getApplyPlanAmt());
            reportDataQResult.setPlanAmt(reportDataQueryResult.getPlanAmt());
            reportDataQResult.setLockAmt(reportDataQueryResult.getLockAmt());
            reportDataQResult.setActAmt(reportDataQueryResult.getActAmt());
            reportDataQResult.setMainTable(reportDataQueryResult.isMainTable());
            reportDataQResult.setAmountUnit(reportDataQueryResult.getAmountUnit());
            resultList.add(reportDataQResult);
        }
        return FpmOperateResult.success(resultList);
    }

    /**
     * 分录数据转换
     * @param reportDataDataSet 主分录查询结果集
     * @param entryIdAndTemplateMap 单据与预算模板匹配关系
     * @param entryIdAndDetailPlanMap 单据与明细维度匹配关系
     * @param queryObject 查询参数
     * @return 分录数据转换查询结果
     */
    private List<ReportDataQueryResult> convert(DataSet reportDataDataSet,Map<Long,ReportTemplate> entryIdAndTemplateMap,Map<Long,List<Dimension>> entryIdAndDetailPlanMap,
                                                      ReportDataQueryObject queryObject) {
        List<ReportDataQueryResult> resultList = new ArrayList<>(16);
        // Entry id → aux type id → content. It accumulates across all joined rows of an entry,
        // because each aux row arrives on its own row.
        Map<Long, Map<Long, String>> reportDataAuxMap = new HashMap<>();
        Map<Long, ReportDataQueryResult> reportDataQueryResultMap = new HashMap<>(2);
        // Systems come from the templates of all entries, so every entry is expected to have a
        // loaded template.
        Set<Long> systemIdSet = entryIdAndTemplateMap.values().stream().map(ReportTemplate::getSystemId).collect(Collectors.toSet());
        Map<Long,Map<String,String>> systemIdDetailMappingMap = new HashMap<>(systemIdSet.size());
        systemIdSet.forEach(systemId ->{
            systemIdDetailMappingMap.put(systemId,DimensionMappingHelper.getReportPlanDetailMappingWithEntry(systemId));
        });
        Map<Long,Long> customDimMemberDimMap = new HashMap<>(10);
        // Also fills `customDimMemberDimMap` with custom member id → custom dimension id for these
        // systems. The main-dimension reader needs it.
        Map<Long,Map<String,Long>> templateDimMap = this.getDimMap(systemIdSet,customDimMemberDimMap);

        Map<String,AmountUnit> amountUnitMap = new HashMap<>(8);
        boolean needDimIfValueIsNotEmpty = queryObject.isNeedDimIfValueIsNotEmpty();
        boolean isQueryDetail = !queryObject.isOpenApi() || queryObject.isQueryDetail();
        while (reportDataDataSet.hasNext()) {
            Row rowData = reportDataDataSet.next();
            Long entryId = rowData.getLong("maindimentry.id");
            // Null or non-positive entry ids are skipped.
            if (entryId == null || entryId<=0) {
                continue;
            }
            // Repeat rows of an entry only add aux values. Their detail column values are not
            // read, so detail values always come from the entry's first row.
            ReportDataQueryResult reportDataQuery = reportDataQueryResultMap.get(entryId);
            if (EmptyUtil.isNoEmpty(reportDataQuery)) {
                Map<Long, String> auxiliaryValMap = getAuxiliaryValMap(reportDataAuxMap, rowData);
                reportDataQuery.setAuxiliaryValMap(auxiliaryValMap);
                continue;
            }

            ReportTemplate reportTemplate = entryIdAndTemplateMap.get(entryId);
            List<Dimension> detailDimensions = entryIdAndDetailPlanMap.get(entryId);

            //从单据对象里获取其他的字段的值
            ReportDataQueryResult reportDataQueryResult = buildReportDataQueryResult(rowData);
            List<TemplateDim> dimList = new ArrayList<>(8);
            List<Object> dimValList = new ArrayList<>(8);
            //从单据获取动态维度的值
            TemplateUseType templateUse = reportTemplate.getTemplateUse();
            // The template is switched to SUMMARY only while the main dimensions are read, so
            // every main dimension with a value is included. It is restored right after. The
            // template instance is shared by all entries of the report.
            if (needDimIfValueIsNotEmpty) {
                reportTemplate.setTemplateUse(TemplateUseType.SUMMARY);
            }
            Map<String, Long> dimMap;
            // Summary templates get this system's dimension number → id map, so dimensions absent
            // from the template can still be added. Other templates get an empty map.
            if(reportTemplate.getTemplateUse().isSummary()){
                dimMap = templateDimMap.get(reportTemplate.getSystemId());
            }else {
                dimMap = Collections.emptyMap();
            }
            // Reads main and custom dimension values into the parallel `dimList`/`dimValList`.
            dealDimMemberDataOfMainDim(rowData, dimList, dimValList, dimMap, reportTemplate, customDimMemberDimMap);
            reportDataQueryResult.setAuxiliaryInfo(ReportHelper.isAuxiliaryInfo(dimList,reportTemplate.getAllTemplateDim()));
            if (needDimIfValueIsNotEmpty) {
                reportTemplate.setTemplateUse(templateUse);
            }
            // Detail values are added only when detail is wanted and the entry's system has detail
            // dimensions, which places them after the main dimensions.
            if (isQueryDetail && !EmptyUtil.isEmpty(detailDimensions)){
                Map<String, String> reportPlanDetailMappingWithEntry =  systemIdDetailMappingMap.get(reportTemplate.getSystemId());
                dealDimMemberDataOfDetailDim(rowData, dimList, dimValList, reportTemplate, detailDimensions, reportPlanDetailMappingWithEntry);
            }
            reportDataQueryResult.setDimList(dimList);
            reportDataQueryResult.setDimIdList(dimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList()));
            reportDataQueryResult.setDimValList(dimValList);
            String amountUnitStr = rowData.getString("maindimentry.amountunit");
            // AmountUnit lookups are cached per raw string for the whole conversion.
            AmountUnit amountUnit = amountUnitMap.computeIfAbsent(amountUnitStr, d -> AmountUnit.getByNumber(amountUnitStr));
            reportDataQueryResult.setAmountUnit(amountUnit);
            // 获取辅助维度数据
            Map<Long, String> auxiliaryValMap = getAuxiliaryValMap(reportDataAuxMap, rowData);
            reportDataQueryResult.setAuxiliaryValMap(auxiliaryValMap);
            MetricValueUtils.fillMetricValMap(reportDataQueryResult, reportTemplate, queryObject.getMetricMemberScope());
            resultList.add(reportDataQueryResult);
            reportDataQueryResultMap.put(entryId, reportDataQueryResult);

        }

        // Splitting happens only when `isSplit` is set and a metric scope is given. Otherwise one
        // result per entry is returned.
        if(queryObject.isSplit() && !EmptyUtil.isEmpty(queryObject.getMetricMemberScope())){
            resultList = getReportDataQueryResults(entryIdAndTemplateMap, queryObject.getMetricMemberScope(), resultList);
        }

        return resultList;
    }

    /**
     * Builds plan system id → (dimension number → dimension id) from the cached `fpm_dimension`
     * rows of the given systems. It also fills the out-map with custom member id → custom
     * dimension id. Dimension numbers must be unique within a system, or `toMap` throws.
     */
    private Map<Long, Map<String, Long>> getDimMap(Collection<Long> systemIdSet, Map<Long, Long> customDimMemberDimMap) {
        Map<Long,Map<String,Long>> templateDimMap = new HashMap<>(systemIdSet.size());
        Map<Object, DynamicObject> dimCollMap = TmcDataServiceHelper.loadFromCache("fpm_dimension",
                "id,number,basedata,bodysystem.id", new QFilter[]{new QFilter("bodysystem", "in", systemIdSet)});
        Map<Long, List<DynamicObject>> bodysystemMap = dimCollMap.values().stream().collect(Collectors.groupingBy(d -> d.getLong("bodysystem.id")));

        for (Map.Entry<Long, List<DynamicObject>> entry : bodysystemMap.entrySet()) {
            Map<String, Long> dimMap = entry.getValue().stream().collect(Collectors.toMap(d -> d.getString("number"), d -> d.getLong("id")));
            templateDimMap.put(entry.getKey(), dimMap);
        }
        // 获取自定义维度主键
        List<Long> customDimIds = dimCollMap.values().stream()
                .filter(dy -> Objects.equals(dy.getString("basedata"), DimensionType.CUSTOM.getNumber()))
                .map(d -> d.getLong("id")).collect(Collectors.toList());

        String selectFields = String.join(",", "id", "dimension.id");
        Map<Object, DynamicObject> memberMap = TmcDataServiceHelper.loadFromCache("fpm_member", selectFields, new QFilter[]{new QFilter("dimension.id", "in", customDimIds)});
        for (Map.Entry<Object, DynamicObject> entry : memberMap.entrySet()) {
            // The cache map key is the member's primary key and is cast to Long.
            customDimMemberDimMap.put((Long) entry.getKey(), entry.getValue().getLong("dimension.id"));
        }
        return templateDimMap;
    }

    /**
     * Expands each result into rows of one value each. There is one row per aux value, only when
     * the template has a metric dimension, and one row per metric in scope. The metric dimension
     * and member are appended to each row. Example: two aux values and three scope metrics give
     * five rows. The original results are not kept.
     */
    private List<ReportDataQueryResult> getReportDataQueryResults(Map<Long, ReportTemplate> entryIdAndTemplateMap,List<Long> metricMemberScope, List<ReportDataQueryResult> resultList) {
        Map<Object, DynamicObject> metricMemberMap = TmcDataServiceHelper.loadFromCache("fpm_member", "id,metricpresettype", new QFilter("id",
                "in", metricMemberScope).toArray());
        Map<Object, String> metricMap = metricMemberMap.values().stream()
                        .collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("metricpresettype"), (k1, k2) -> k1));

        List<ReportDataQueryResult> newQueryResult = new ArrayList<>();
        for (ReportDataQueryResult originResult : resultList) {
            ReportTemplate reportTemplate = entryIdAndTemplateMap.get(originResult.getId());
            TemplateDim metricTplDim = reportTemplate.getMetricTplDim();
            Map<Long, String> auxiliaryValMap = originResult.getAuxiliaryValMap();
            if (EmptyUtil.isNoEmpty(metricTplDim) && auxiliaryValMap != null && !auxiliaryValMap.isEmpty()) {
                for (Map.Entry<Long, String> auxiliaryValEntry : auxiliaryValMap.entrySet()) {
                    ReportDataQueryResult currResult = new ReportDataQueryResult(originResult);
                    newQueryResult.add(currResult);
                    currResult.setValue(auxiliaryValEntry.getValue());
                    currResult.getDimList().add(metricTplDim);
                    currResult.getDimValList().add(auxiliaryValEntry.getKey());
                    currResult.getDimIdList().add(metricTplDim.getDimensionId());
                }
            }

            for (Map.Entry<Object, String> entry : metricMap.entrySet()) {
                ReportDataQueryResult currResult = new ReportDataQueryResult(originResult);
                newQueryResult.add(currResult);
                // A preset type that resolves to no TemplateMetricType gives a zero value through
                // `getMetricValue`.
                TemplateMetricType type = ITypeEnum.getByNumber(entry.getValue(), TemplateMetricType.class);
                currResult.setValue(getMetricValue(type, currResult));
                currResult.getDimList().add(metricTplDim);
                currResult.getDimValList().add(entry.getKey());
                currResult.getDimIdList().add(metricTplDim.getDimensionId());
            }
        }

        return newQueryResult;
    }

    /**
     * Copies the scalar columns of one joined row into a new result. Both `applyPlanAmt` and
     * `originalPlanAmt` come from the `orgplanamt` column. Dimension lists, amount unit, aux
     * values and metric values are added later by `convert`.
     */
    private ReportDataQueryResult buildReportDataQueryResult(Row rowData) {
        ReportDataQueryResult reportDataQueryResult = new ReportDataQueryResult();
        reportDataQueryResult.setReportStatus(ReportStatus.getByVal(rowData.getString("planstatus")));
        reportDataQueryResult.setApplyPlanAmt(rowData.getBigDecimal("maindimentry.orgplanamt"));
        reportDataQueryResult.setPlanAmt(rowData.getBigDecimal("maindimentry.planamt"));
        reportDataQueryResult.setOffsetAmt(rowData.getBigDecimal("maindimentry.offsetamt"));
        reportDataQueryResult.setActAmt(rowData.getBigDecimal("maindimentry.realamt"));
        reportDataQueryResult.setLockAmt(rowData.getBigDecimal("maindimentry.lockamt"));
        reportDataQueryResult.setHoldActAmt(rowData.getBigDecimal("maindimentry.holdrealamt"));
        reportDataQueryResult.setHoldLockAmt(rowData.getBigDecimal("maindimentry.holdlockamt"));
        reportDataQueryResult.setReportPlanAmt(rowData.getBigDecimal("maindimentry.reportplanamt"));
        reportDataQueryResult.setOriginalPlanAmt(rowData.getBigDecimal("maindimentry.orgplanamt"));
        reportDataQueryResult.setPlanReferenceAmt(rowData.getBigDecimal("maindimentry.planreferenceamt"));

        reportDataQueryResult.setVersion(rowData.getInteger("maindimentry.version"));

        reportDataQueryResult.setReportId(rowData.getLong("id"));
        reportDataQueryResult.setReportPeriodId(rowData.getLong("maindimentry.entryreportperiod"));
        reportDataQueryResult.setMainTable(rowData.getBoolean("maindimentry.maintable"));
        reportDataQueryResult.setRow(rowData.getInteger("maindimentry.origindatarow"));
        reportDataQueryResult.setCol(rowData.getInteger("maindimentry.origindatacol"));
        reportDataQueryResult.setId(rowData.getLong("maindimentry.id"));
        reportDataQueryResult.setReportPlanAmt(rowData.getBigDecimal("maindimentry.reportplanamt"));
        reportDataQueryResult.setSystemId(rowData.getLong("maindimentry.system"));
        reportDataQueryResult.setSmartGelFlag(rowData.getBoolean("maindimentry.smartgelflag"));
        reportDataQueryResult.setPreCalcActAmt(rowData.getBigDecimal("maindimentry.precalcrealamt"));
        reportDataQueryResult.setReportOrgId(rowData.getLong("reportorg.id"));
        return reportDataQueryResult;
    }

    /**
     * Picks the amount that matches the metric preset type. A null type, or a type without a case
     * here, yields zero.
     */
    private static Object getMetricValue(TemplateMetricType type, ReportDataQueryResult result) {
        if(type == null){
            return BigDecimal.ZERO;
        }

        switch (type) {
            case PLANAMT:
                return result.getPlanAmt();
            case ORIGINALPLANAMT:
                return result.getOriginalPlanAmt();
            case REPORTPLANAMT:
                return result.getReportPlanAmt();
            case ACTMAT:
                return result.getActAmt();
            case LOCKAMT:
                return result.getLockAmt();
            default:
                return BigDecimal.ZERO;
        }
    }

    /**
     * Returns the same map instance for every row of an entry. Setting it on the result again only
     * points at the same growing map.
     */
    private Map<Long, String> getAuxiliaryValMap(Map<Long, Map<Long, String>> reportDataAuxMap, Row rowData) {
        Long mainDimEntryId = rowData.getLong("maindimentry.id");
        Map<Long, String> auxiliaryValMap = reportDataAuxMap.computeIfAbsent(mainDimEntryId, d -> new HashMap<>(1));
        dealDimMemberDataOfAuxDim(rowData, auxiliaryValMap);
        return auxiliaryValMap;
    }

    /**
     * Rows from the left join with no aux entry have both columns null and add nothing. A repeated
     * aux type id overwrites the earlier content.
     */
    private void dealDimMemberDataOfAuxDim(Row rowData,Map<Long, String> auxiliaryValMap){
        Object auxBdtype = rowData.get("auxentry.aux_bdtype");
        Object auxContent = rowData.get("auxentry.aux_content");
        if(EmptyUtil.isNoEmpty(auxBdtype) || EmptyUtil.isNoEmpty(auxContent)){
            auxiliaryValMap.put((Long)auxBdtype, (String) auxContent);
        }
    }

    /**
     * Groups the template's non-detail dimensions by type number and hands off to the shared
     * converter, which appends matching values to the parallel lists.
     */
    private void dealDimMemberDataOfMainDim(Row rowData,List<TemplateDim> dimList,List<Object> dimValList,
                                                  Map<String,Long> dimMap,ReportTemplate reportTemplate,Map<Long,Long> customDimMemberDimMap){
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        Map<String, List<TemplateDim>> templateMainDimMap = allTemplateDim.stream()
                .filter(item -> (item.getDimType() != DimensionType.DETAILDIM))
                .collect(Collectors.groupingBy(o -> o.getDimType().getNumber()));

        ReportPoNewConverter.dealDimMemberDataOfMainDim(rowData,dimList,dimMap, templateMainDimMap,dimValList,reportTemplate,customDimMemberDimMap);
    }


    /**
     * 处理明细维度查询封装的查询条件
     * @param rowData 数据行
     * @param dimList 模板维度明细维度
     * @param dimValList 维度值
     * @param reportTemplate 模板详情
     */
    private void dealDimMemberDataOfDetailDim(Row rowData,List<TemplateDim> dimList,List<Object> dimValList,ReportTemplate reportTemplate, List<Dimension> detailDimList,
                               Map<String,String> reportPlanDetailMappingWithEntry){
        for (Map.Entry<String,String> detailDimEntry :reportPlanDetailMappingWithEntry.entrySet()) {
            String key = detailDimEntry.getKey();
            String widgetSign = detailDimEntry.getValue();

            Object value = rowData.get(widgetSign);
            List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
            List<TemplateDim> dims = allTemplateDim.stream().filter(Objects::nonNull)
                    .filter(o -> o.getDimType() == DimensionType.DETAILDIM && o.getDetailDimType().getNumber().equals(key)).collect(Collectors.toList());
            // Only the first template dimension of a given detail type is used.
            TemplateDim templateDim = dims.size() == 0 ? null : dims.get(0);
            if (templateDim == null) {
                continue;
            }
            // The template dimension's id must be among the system's detail dimensions, because
            // `get()` is called without a presence check.
            Dimension dimension = detailDimList.stream().filter(item -> item.getId().equals(templateDim.getDimensionId())).findFirst().get();
            MemberType memberType = dimension.getMemberType();
            value = detailColumnHandleDefaultValue(key, value, memberType);
            dimList.add(templateDim);
            dimValList.add(value);
        }
    }

    /**
     * 明细维度默认类型处理
     * @param key {@link DetailDimType DetailDimType}
     * @param value 明细列值
     * @param memberType 明细维度类型
     * @return 处理后的默认值
     */
    private Object detailColumnHandleDefaultValue(String key, Object value, MemberType memberType) {
        if(DetailDimType.isExtraCode(key)){
            if (value != null && !EmptyUtil.isEmpty(value.toString())) {
                if (MemberType.DATE == memberType) {
                    value = new Date(Long.parseLong(value.toString()));
                } else if (MemberType.BASE_DATA == memberType) {
                    value = Long.valueOf(value.toString());
                }
            }

            if (MemberType.AMOUNT == memberType && EmptyUtil.isEmpty(value)){
                value = BigDecimal.ZERO;
            }
        }


        return value;
    }

    /**
     * Consumer form of `queryReportData`. The filled query runs for a single system and the
     * results are converted to `ReportData`.
     */
    @Override
    public List<ReportData> queryReportData(QueryServiceParamConsumer<ReportDataQueryObject> consumer) {
        ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
        consumer.accept(reportDataQueryObject);
        List<ReportDataQueryResult> reportDataQueryResults = queryReportData(reportDataQueryObject);
        return ReportHelper.convert(reportDataQueryResults);
    }

    /**
     *
     * @param dimList 查询维度集合
     * @return 自定义维度编号-顺序映射
     */
    private Map<Long, Integer> getCustomDimSeqMap(List<Dimension> dimList) {
        List<Long> customDimIds = dimList.stream().filter(dim -> DimensionType.CUSTOM == dim.getDimType())
                                                                .map(Dimension::getId)
                                                                .collect(Collectors.toList());
        ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
        return iCustomDimSeqService.loadCustomDimSeqMapByIds(customDimIds);
    }

    /**
     *
     * @param systemIdSet 查询体系
     * @return key:fpm体系ID value:key:维度编号顺序 value:维度ID 体系下维度顺序-自定义维度映射
     */
    private Map<Long, Map<Integer, Long>> getSeqCustomDimMapBySystemId(Set<Long> systemIdSet) {
        // The reverse view per system: sequence position → custom dimension id. Adjustment
        // conversion uses it to turn a custom column back into its dimension.
        ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
        return iCustomDimSeqService.loadSeqCustomDimMap(systemIdSet);
    }

    /**
     *
     * @param dimId 维度ID
     * @param dimValList 查询维度值
     * @param qFilterList 过滤条件
     * @param dimType 维度类型
     * @param customDimSeqMap 维度ID与自定义维度顺序位置映射
     */
    private void handleCustomDimQFilter(Long dimId, List<Object> dimValList, List<QFilter> qFilterList,
                                        DimensionType dimType, Map<Long, Integer> customDimSeqMap) {
        if(DimensionType.CUSTOM != dimType) {
            return;
        }
        Integer seq = customDimSeqMap.get(dimId);
        String customProperty = CustomDimSeqServiceImpl.seq2ReportCustomPropertyMap.get(seq);
        qFilterList.add(new QFilter("maindimentry." + customProperty, "in", dimValList));
    }

    /**
     * Code-based adjustment query. It requires a system code and a start date, loads the system by
     * code, checks every code, builds an id-based query, runs it and turns ids back into codes. An
     * empty result still returns the success code with a "nothing found" message.
     */
    @Override
    public FpmResponse<List<ReportAdjustDataCodeResultDTO>> queryReportAdjustDataByCode(ReportAdjustDataCodeQueryDTO codeQParam) {
        if (EmptyUtil.isEmpty(codeQParam.getSystemCode())
                || EmptyUtil.isEmpty(codeQParam.getApplyDateStart())) {
            return FpmResponse.error(FpmErrorCodeEnum.REQUEST_PARAM_ERROR);
        }
        IDimensionRepository iDimensionRepository = new DimensionRepository();
        FundPlanSystem system = iDimensionRepository.loadSystem(codeQParam.getSystemCode());

        // Validation runs before any data is read. The first invalid item ends the call with its
        // error response.
        FpmResponse<List<ReportAdjustDataCodeResultDTO>> validateParamResult = validateAdjustCodeQParam(system, codeQParam);
        if (!validateParamResult.isSuccess()) {
            return validateParamResult;
        }
        ReportAdjustDataQueryDTO queryObject = buildAdjustDataQueryObject(system, codeQParam);

        List<ReportAdjustDataResultDTO> queryResults = this.queryReportAdjustDataByApi(queryObject);
        List<ReportAdjustDataCodeResultDTO> resultList = this.convertReportAdjustDataCodeQResult(queryResults, system);
        String msg = CollectionUtils.isEmpty(resultList) ? ResManager.loadKDString("查不到有效的资金计划调整记录，请更改查询范围。", "ReportDataQueryService_3",
                "tmc-fpm-business", new Object[0]) : FpmErrorCodeEnum.SUCCESS.getMessage();
        return new FpmResponse<>(FpmErrorCodeEnum.SUCCESS.getCode(), msg, resultList);
    }

    @Override
    public List<ReportAdjustDataResultDTO> queryReportAdjustDataByApi(ReportAdjustDataQueryDTO queryObject) {
        Map<String, Set<String>> entryPropMap = FpmHelper.getEntryPropertyS(
                "fpm_reportplan_adjust", Arrays.asList("main_entryentity", "auxentry", "detail_entryentity"));
        Set<String> entryPropertySet = entryPropMap.get("main_entryentity");

        DataSet mainEntryDataSet = queryAdjustMainEntryData(queryObject, entryPropertySet);

        Map<Long, ReportTemplate> entryIdAndTemplateMap = new HashMap<>(16);
        Map<Long, List<Dimension>> entryIdAndDetailPlanMap = new HashMap<>(16);
        Set<Long> reportIds = new HashSet<>(8);
        // Besides returning entry ids, fills the two maps and `reportIds`, which the aux and
        // detail queries below use to bound their reads.
        Set<Long> mainDataIds = this.getAdjustMainDataIds(mainEntryDataSet, entryIdAndTemplateMap,
                entryIdAndDetailPlanMap, reportIds);

        DataSet resultDataSet = this.queryAdjustAuxEntryData(entryPropMap,
                entryPropertySet, mainEntryDataSet, reportIds, mainDataIds);

        DataSet reportDataDataSet = resultDataSet;
        if (!queryObject.isOpenApi() || queryObject.isQueryDetail()) {
            reportDataDataSet = this.queryAdjustDetailEntryData(entryPropMap,
                    entryPropertySet, reportIds, mainDataIds, resultDataSet);
        }
        List<ReportAdjustDataResultDTO> convertResult = this.convertAdjustReportData(reportDataDataSet, entryIdAndTemplateMap,
                entryIdAndDetailPlanMap, queryObject);
        //释放资源
        DataSetUtil.closeDataSet(reportDataDataSet, mainEntryDataSet, resultDataSet);
        return convertResult;
    }

    /**
     * Same two-stage scheme as the report variant, on the adjustment bill. Main filters come
     * first; detail filters, when present, are run as a separate query bounded to the found bills
     * and entries and inner-joined back on the entry id; the top limit is applied last.
     */
    private DataSet queryAdjustMainEntryData(ReportAdjustDataQueryDTO queryObject,
                                             Set<String> mainEntryPropertySet) {
        String idProp = "main_entryentity.id";
        mainEntryPropertySet.add(idProp);
        mainEntryPropertySet.add("id");
        mainEntryPropertySet.add("reportperiod.id");
        mainEntryPropertySet.add("reportorg.id");
        mainEntryPropertySet.add("billstatus");
        mainEntryPropertySet.add("reporttype.id");

        List<QFilter> mainEntryFilterList = this.listAdjustMainEntryFilter(queryObject);
        List<QFilter> detailEntryFilterList = this.listAdjustDetailEntryFilter(queryObject.getDimIdList(),
                queryObject.getDimValList());

        DataSet mainEntryDataSet = QueryServiceHelper.queryDataSet("adjustReport.queryMainEntryData",
                "fpm_reportplan_adjust", String.join(",", mainEntryPropertySet),
                mainEntryFilterList.toArray(new QFilter[0]), "");

        if (CollectionUtils.isEmpty(detailEntryFilterList)) {
            if (queryObject.getIdTopSize() <= 0) {
                return mainEntryDataSet;
            }
            DataSet filterResultDataSet = mainEntryDataSet.top(queryObject.getIdTopSize());
            DataSetUtil.closeDataSet(mainEntryDataSet);
            return filterResultDataSet;
        }
        Set<Long> mainDataIds = new HashSet<>(16);
        Set<Long> reportIds = new HashSet<>(16);
        // A copy keeps `mainEntryDataSet` readable for the join below.
        try (DataSet mainData = mainEntryDataSet.copy().select(new String[]{"id", idProp}).distinct()){
            for (Row row : mainData) {
                Long reportId = row.getLong("id");
                mainDataIds.add(row.getLong(idProp));
                reportIds.add(reportId);
            }
        }
        detailEntryFilterList.add(new QFilter("id", "in", reportIds));
        detailEntryFilterList.add(new QFilter(
                "detail_entryentity.detail_maindimdataid", "in", mainDataIds));
        DataSet mainEntryDataByFilterDetailEntry;
        try(DataSet detailEntryDataSet = QueryServiceHelper.queryDataSet("adjustReport.queryDetailEntryData",
                "fpm_reportplan_adjust", "detail_entryentity.detail_maindimdataid",
                detailEntryFilterList.toArray(new QFilter[0]), "")){
            // Inner join: an entry with several matching detail rows is repeated, and only main
            // columns are selected.
            mainEntryDataByFilterDetailEntry = mainEntryDataSet.join(detailEntryDataSet)
                    .on(idProp, "detail_entryentity.detail_maindimdataid")
                    .select(mainEntryPropertySet.toArray(new String[0])).finish();
        }
        if (queryObject.getIdTopSize() <= 0) {
            DataSetUtil.closeDataSet(mainEntryDataSet);
            return mainEntryDataByFilterDetailEntry;
        }
        DataSet filterResultDataSet = mainEntryDataByFilterDetailEntry.top(queryObject.getIdTopSize());
        DataSetUtil.closeDataSet(mainEntryDataSet, mainEntryDataByFilterDetailEntry);
        return filterResultDataSet;
    }

    /**
     * Filters for the adjustment bill. Beyond the shared id, org, period, effect, state and
     * main-table filters, it adds plan system, an application date range with inclusive bounds,
     * and report types.
     */
    private List<QFilter> listAdjustMainEntryFilter(ReportAdjustDataQueryDTO queryObject) {

        // 维度
        List<Dimension> dimList = queryObject.getDimIdList();
        List<List<Object>> dimValList = queryObject.getDimValList();
        // 参数条件过滤
        List<QFilter> qFilterList = new ArrayList<>(10);
        // 1. 维度过滤,若维度值为空则不添加过滤条件
        if ((!EmptyUtil.isEmpty(dimList)) && (!EmptyUtil.isEmpty(dimValList))) {
            this.addAdjustMainDimFilter(dimList, dimValList, qFilterList);
        }
        // 2. 表体单据id
        Long id = queryObject.getId();
        if (null != id) {
            qFilterList.add(new QFilter("main_entryentity.id", "=", id));
        }
        List<Long> idList = queryObject.getIdList();
        if (EmptyUtil.isNoEmpty(idList)) {
            qFilterList.add(new QFilter("main_entryentity.id", "in", idList));
        }
        // 3. 报表id
        List<Long> reportIdS = queryObject.getReportIdS();
        if (!EmptyUtil.isEmpty(reportIdS)) {
            qFilterList.add(new QFilter("id", "in", reportIdS));
        }
        // 4.编制组织
        Long reportOrgId = queryObject.getReportOrgId();
        if (reportOrgId != null) {
            qFilterList.add(new QFilter("reportorg.id", "=", reportOrgId));
        }
        List<Long> reportOrgIds = queryObject.getReportOrgIds();
        if (!EmptyUtil.isEmpty(reportOrgIds)) {
            qFilterList.add(new QFilter("reportorg.id", "in", reportOrgIds));
        }
        // 5.编制期间
        Long reportPeriodId = queryObject.getReportPeriodId();
        if (reportPeriodId != null) {
            qFilterList.add(new QFilter("reportperiod.id", "=", reportPeriodId));
        }
        List<Long> reportPeriodIds = queryObject.getReportPeriodIds();
        if (!EmptyUtil.isEmpty(reportPeriodIds)) {
            qFilterList.add(new QFilter("reportperiod.id", "in", reportPeriodIds));
        }
        // 6.有效
        Boolean effectFlag = queryObject.getEffectFlag();
        if (effectFlag != null) {
            qFilterList.add(
                    new QFilter(String.join(".", "main_entryentity", "main_effectflag"),
                            "=", effectFlag ? "1" : "0"));
        }
        // 7.单据状态
        List<BillState> billStateList = queryObject.getBillStateList();
        if (EmptyUtil.isNoEmpty(billStateList)) {
            qFilterList.add(new QFilter("billstatus", "in", billStateList.stream()
                    .map(BillState::getNumber).collect(Collectors.toSet())));
        }
        // 8.是否主表
        Boolean mainTable = queryObject.getMainTable();
        if (mainTable != null) {
            qFilterList.add(new QFilter(
                    String.join(".", "main_entryentity", "main_maintable"),
                    "=", mainTable ? "1" : "0"));
        }
        if (EmptyUtil.isNoEmpty(queryObject.getSystemId())) {
            // 9.预算体系
            qFilterList.add(new QFilter("bodysys.id", "=", queryObject.getSystemId()));
        }
        // 10.申请日期
        if (Objects.nonNull(queryObject.getApplyDateStart())) {
            // Either bound may be null and is then simply omitted, leaving the range open on that
            // side.
            qFilterList.add(new QFilter("applydate", ">=", queryObject.getApplyDateStart()));
        }
        if (Objects.nonNull(queryObject.getApplyDateEnd())) {
            qFilterList.add(new QFilter("applydate", "<=", queryObject.getApplyDateEnd()));
        }
        // 11.报表类型
        if (EmptyUtil.isNoEmpty(queryObject.getReportTypeIds())) {
            qFilterList.add(new QFilter("reporttype.id", "in", queryObject.getReportTypeIds()));
        }
        return qFilterList;
    }

    /**
     * Adjustment version of `addMainDimFilter`. Standard dimensions find their field through
     * `ReportConstant.TYPE_MAPPING_ENTIRE_NAME_MAP`, and custom ones through the adjustment
     * custom-column mapping.
     */
    private void addAdjustMainDimFilter(List<Dimension> dimList, List<List<Object>> dimValList, List<QFilter> qFilterList) {
        if (CollectionUtils.isEmpty(dimList) || CollectionUtils.isEmpty(dimValList)) {
            return;
        }
        Map<Long, Integer> customDimSeqMap = getCustomDimSeqMap(dimList);
        for (int i = 0; i < dimList.size(); i++) {
            Dimension templateDim = dimList.get(i);
            DimensionType dimType = templateDim.getDimType();
            if (DimensionType.DETAILDIM == dimType) {
                continue;
            }
            if (DimensionType.CUSTOM != dimType) {
                String propName = ReportConstant.TYPE_MAPPING_ENTIRE_NAME_MAP.get(dimType.getNumber());
                if (EmptyUtil.isNoEmpty(propName)) {
                    qFilterList.add(new QFilter(propName, "in", dimValList.get(i)));
                }
            }
            this.handleAdjustCustomDimQFilter(templateDim.getId(), dimValList.get(i), qFilterList, dimType, customDimSeqMap);
        }
    }

    /**
     * Same as `handleCustomDimQFilter`, but the sequence resolves through the adjustment bill's
     * custom property map, and the filter is on `main_entryentity`.
     */
    private void handleAdjustCustomDimQFilter(Long dimId, List<Object> dimValList, List<QFilter> qFilterList,
                                        DimensionType dimType, Map<Long, Integer> customDimSeqMap) {
        if (DimensionType.CUSTOM != dimType) {
            return;
        }
        Integer seq = customDimSeqMap.get(dimId);
        String customProperty = CustomDimSeqServiceImpl.seq2AdjustReportCustomPropertyMap.get(seq);
        qFilterList.add(new QFilter("main_entryentity." + customProperty, "in", dimValList));
    }

    /**
     * Adjustment version of `listDetailEntryFilter`. It uses the adjustment detail mapping per
     * system and converts values with `transferDetailFieldDBValList`.
     */
    private List<QFilter> listAdjustDetailEntryFilter(List<Dimension> dimList, List<List<Object>> dimValList) {
        List<QFilter> qFilterList = new LinkedList<>();
        if (CollectionUtils.isEmpty(dimList) || CollectionUtils.isEmpty(dimValList)) {
            return qFilterList;
        }

        Set<Long> systemIdSet = dimList.stream().map(Dimension::getSystemId).collect(Collectors.toSet());
        Map<Long, Map<String, String>> systemIdDetailMappingMap = new HashMap<>(systemIdSet.size());
        systemIdSet.forEach(systemId ->{
            systemIdDetailMappingMap.put(systemId,
                    DimensionMappingHelper.getAdjustDetailMappingWithEntry(systemId));
        });

        for (int i = 0; i < dimList.size(); i++) {
            Dimension templateDim = dimList.get(i);
            DimensionType dimType = templateDim.getDimType();
            //添加明细分录对应维度字段过滤
            if (DimensionType.DETAILDIM == dimType) {
                DetailDimType detailDimType = templateDim.getDetailDimType();
                // 获取不同体系下明细维度与明细单据对应关系的缓存
                Long systemId = templateDim.getSystemId();
                Map<String, String> reportPlanDetailMappingWithEntry = systemIdDetailMappingMap.get(systemId);
                String propName = reportPlanDetailMappingWithEntry.get(detailDimType.getNumber());
                if(EmptyUtil.isNoEmpty(propName)){
                    qFilterList.add(new QFilter(propName, "in",
                            DimensionInfoHelper.transferDetailFieldDBValList(templateDim, dimValList.get(i))));
                }
            }
        }
        return qFilterList;
    }

    /**
     * Collects entry ids, adjustment bill ids and systems, then resolves templates through the
     * original reports. An adjustment entry takes the head template of the report named in
     * `main_originalreportid`. The maps are filled per entry id, and `adjustReportIds` is an
     * out-parameter.
     */
    private Set<Long> getAdjustMainDataIds(DataSet mainEntryDataSet, Map<Long, ReportTemplate> entryIdAndTemplateMap,
                                     Map<Long, List<Dimension>> entryIdAndDetailPlanMap, Set<Long> adjustReportIds) {
        Set<Long> mainDataIds = new HashSet<>(16);

        String idProp = "main_entryentity.id";

        Set<Long> systemIdSet = new HashSet<>(8);
        Set<Long> originalReportIdSet = new HashSet<>(16);
        DataSet mainData = mainEntryDataSet.copy().select(new String[]{"id", idProp,
                "main_entryentity.main_originalreportid","main_entryentity.main_bodysys"}).distinct();
        Long adjustReportId;
        for (Row row : mainData) {
            adjustReportId = row.getLong("id");
            systemIdSet.add(row.getLong("main_entryentity.main_bodysys"));
            mainDataIds.add(row.getLong(idProp));
            adjustReportIds.add(adjustReportId);
            originalReportIdSet.add(row.getLong("main_entryentity.main_originalreportid"));
        }

        Map<Long,Long> reportIdAndTemplateMap = new HashMap<>(8);
        // Original reports are read from `fpm_report` only to learn their head template ids.
        try (DataSet reportTemplateDataSet = QueryServiceHelper.queryDataSet("adjustReport.queryTemplateId",
                "fpm_report", String.join(",", "id", "template.id"),
                new QFilter[]{new QFilter("id", "in", originalReportIdSet)}, "")) {
            for (Row row : reportTemplateDataSet) {
                Long reportId = row.getLong("id");
                reportIdAndTemplateMap.put(reportId,row.getLong("template.id"));
            }
        }

        List<ReportTemplate> reportTemplates = new TemplateRepository().loadTemplate(new ArrayList<>(reportIdAndTemplateMap.values()));
        Map<Long, ReportTemplate> templateMap = reportTemplates.stream()
                .collect(Collectors.toMap(ReportTemplate::getId, d -> d));
        Map<Long, List<Dimension>> planDetailMap = new DetailPlanFieldsRepository()
                .getDetailDimensionGroupBySystemId(systemIdSet);

        DataSet copyData = mainEntryDataSet.copy();
        DataSet mainEntryIdDataSet = copyData.select(new String[]{idProp,
                "main_entryentity.main_originalreportid",
                "main_entryentity.main_bodysys"});
        for (Row row : mainEntryIdDataSet) {
            Long originalReportId = row.getLong("main_entryentity.main_originalreportid");
            Long currTemplateId = reportIdAndTemplateMap.get(originalReportId);
            // Null if the original report or its template was not found.
            entryIdAndTemplateMap.put(row.getLong(idProp), templateMap.get(currTemplateId));
            entryIdAndDetailPlanMap.put(row.getLong(idProp),
                    planDetailMap.get(row.getLong("main_entryentity.main_bodysys")));
        }
        // `mainData` was iterated without a try block, so it is closed here together with the
        // second copy and its projection.
        DataSetUtil.closeDataSet(mainData, copyData, mainEntryIdDataSet);
        return mainDataIds;
    }

    /**
     * Left-joins the adjustment aux entries onto the main entries, bounded by bill and entry ids.
     * The aux columns join the shared select list.
     */
    private DataSet queryAdjustAuxEntryData(Map<String, Set<String>> entryPropMap, Set<String> entryPropertySet,
                                            DataSet mainEntryDataSet, Set<Long> reportIds, Set<Long> mainDataIds){
        Set<String> auxEntryPropertySet = entryPropMap.get("auxentry");
        QFilter qFilter = new QFilter("auxentry.aux_reportdataid", "in", mainDataIds);
        qFilter  = qFilter.and("id","in",reportIds);
        try (DataSet auxEntryDataSet = QueryServiceHelper.queryDataSet("adjustReport.queryAuxData",
                "fpm_reportplan_adjust", String.join(",", auxEntryPropertySet), qFilter.toArray(), "")) {
            entryPropertySet.addAll(auxEntryPropertySet);
            return mainEntryDataSet.leftJoin(auxEntryDataSet).on("main_entryentity.id",
                            "auxentry.aux_reportdataid")
                    .select(entryPropertySet.toArray(new String[0]))
                    .finish();
        }
    }

    /**
     * Inner-joins adjustment detail entries. Entries without detail rows drop out, and rows
     * multiply per detail row.
     */
    private DataSet queryAdjustDetailEntryData(Map<String, Set<String>> entryPropMap, Set<String> entryPropertySet,
                                               Set<Long> reportIds, Set<Long> mainDataIds, DataSet resultDataSet){
        Set<String> detailEntryPropertySet = entryPropMap.get("detail_entryentity");
        QFilter qFilter = new QFilter("detail_entryentity.detail_maindimdataid", "in", mainDataIds);
        qFilter  = qFilter.and("id","in",reportIds);
        try (DataSet detailEntryDataSet = QueryServiceHelper.queryDataSet("adjustReport.queryDetailData",
                "fpm_reportplan_adjust", String.join(",", detailEntryPropertySet), qFilter.toArray(), "")) {
            entryPropertySet.addAll(detailEntryPropertySet);
            return resultDataSet.join(detailEntryDataSet)
                    .on("main_entryentity.id", "detail_entryentity.detail_maindimdataid")
                    .select(entryPropertySet.toArray(new String[0]))
                    .finish();
        }
    }

    /**
     * Builds one adjustment result per entry from its first joined row. Later rows only add aux
     * values. Dimension values are read using the entry's template, the system's dimension map
     * (loaded lazily) and the custom sequence map, followed by detail values when wanted.
     */
    private List<ReportAdjustDataResultDTO> convertAdjustReportData(DataSet reportDataDataSet,
                                                                    Map<Long,ReportTemplate> entryIdAndTemplateMap,
                                                                    Map<Long,List<Dimension>> entryIdAndDetailPlanMap,
                                                                    ReportDataQueryObject queryObject) {
        List<ReportAdjustDataResultDTO> resultList = new ArrayList<>(20);
        Map<Long, Map<Long, String>> reportDataAuxMap = new HashMap<>(16);
        Map<Long, ReportDataQueryResult> reportDataQueryResultMap = new HashMap<>(16);
        Set<Long> systemIdSet = entryIdAndTemplateMap.values().stream().map(ReportTemplate::getSystemId).collect(Collectors.toSet());

        Map<Long,Map<String,String>> systemIdDetailMappingMap = new HashMap<>(systemIdSet.size());
        systemIdSet.forEach(systemId ->{
            systemIdDetailMappingMap.put(systemId,
                    DimensionMappingHelper.getAdjustDetailMappingWithEntry(systemId));
        });

        // Per system: custom sequence position → custom dimension id. It decodes which custom
        // column belongs to which dimension.
        Map<Long, Map<Integer, Long>> customDimSeqMap = getSeqCustomDimMapBySystemId(systemIdSet);

        Map<Long, Map<String, Long>> systemDimMap = new HashMap<>(systemIdSet.size(), 1f);
        DynamicObjectCollection dimColl;
        while (reportDataDataSet.hasNext()) {
            Row rowData = reportDataDataSet.next();
            Long entryId = rowData.getLong("main_entryentity.id");
            if (entryId == null || entryId<=0) {
                continue;
            }
            ReportDataQueryResult reportDataQuery = reportDataQueryResultMap.get(entryId);
            if (EmptyUtil.isNoEmpty(reportDataQuery)) {
                Map<Long, String> auxiliaryValMap = this.getAdjustAuxiliaryValMap(reportDataAuxMap, rowData);
                reportDataQuery.setAuxiliaryValMap(auxiliaryValMap);
                continue;
            }

            ReportAdjustDataResultDTO reportDataQueryResult = new ReportAdjustDataResultDTO();
            reportDataQueryResult.setBillStatusEnum(BillStatusEnum.getByCode(rowData.getString("billstatus")));
            reportDataQueryResult.setApplyPlanAmt(rowData.getBigDecimal("main_entryentity.main_originalplanamt"));
            reportDataQueryResult.setPlanAmt(rowData.getBigDecimal("main_entryentity.main_planamt"));
            reportDataQueryResult.setCurrentAdjustAmt(rowData.getBigDecimal("main_entryentity.main_currentadjustamt"));
            reportDataQueryResult.setAdjustedPlanAmt(rowData.getBigDecimal("main_entryentity.main_adjustedplanamt"));
            reportDataQueryResult.setActAmt(rowData.getBigDecimal("main_entryentity.main_realamt"));
            reportDataQueryResult.setLockAmt(rowData.getBigDecimal("main_entryentity.main_lockamt"));
            reportDataQueryResult.setOriginalPlanAmt(rowData.getBigDecimal("main_entryentity.main_originalplanamt"));
            reportDataQueryResult.setReportId(rowData.getLong("id"));
            reportDataQueryResult.setReportOrgId(rowData.getLong("reportorg.id"));
            reportDataQueryResult.setReportPeriodId(rowData.getLong("main_entryentity.main_reportperiod"));
            reportDataQueryResult.setMainTable(rowData.getBoolean("main_entryentity.main_maintable"));
            reportDataQueryResult.setRow(rowData.getInteger("main_entryentity.main_origindatarow"));
            reportDataQueryResult.setCol(rowData.getInteger("main_entryentity.main_origindatacol"));
            reportDataQueryResult.setId(rowData.getLong("main_entryentity.id"));
            reportDataQueryResult.setSystemId(rowData.getLong("main_entryentity.main_bodysys"));
            reportDataQueryResult.setEffectFlag(rowData.getBoolean("main_entryentity.main_effectflag"));
            reportDataQueryResult.setOriginalReportId(rowData.getLong("main_entryentity.main_originalreportid"));
            reportDataQueryResult.setOriginalReportDataId(rowData.getLong("main_entryentity.main_originalreportdataid"));

            reportDataQueryResult.setReportTypeId(rowData.getLong("reporttype.id"));

            List<TemplateDim> dimList = new ArrayList<>(16);
            List<Object> dimValList = new ArrayList<>(16);
            // The lists are attached before they are filled. The dimension readers append to the
            // result's own lists.
            reportDataQueryResult.setDimValList(dimValList);
            reportDataQueryResult.setDimList(dimList);

            ReportTemplate reportTemplate = entryIdAndTemplateMap.get(entryId);

            TemplateUseType templateUse = reportTemplate.getTemplateUse();
            if (queryObject.isNeedDimIfValueIsNotEmpty()) {
                reportTemplate.setTemplateUse(TemplateUseType.SUMMARY);
            }

            // The system dimension map is loaded from the database only once, on the first summary
            // template. It is keyed by `basedata` type number, unlike the report path, which keys
            // by dimension number.
            if (reportTemplate.getTemplateUse() ==TemplateUseType.SUMMARY && systemDimMap.isEmpty()) {
                dimColl = QueryServiceHelper.query("fpm_dimension",String.join(",", "id", "basedata", "bodysystem.id"),
                        new QFilter[]{new QFilter("bodysystem","in",systemIdSet)});
                dimColl.forEach(dimDy->{
                    Long systemId = dimDy.getLong("bodysystem.id");
                    Map<String, Long> dimType2DimMap = systemDimMap.computeIfAbsent(systemId, val -> new HashMap<>(8, 1f));
                    dimType2DimMap.put(dimDy.getString("basedata"), dimDy.getLong("id"));
                });
            }
            // The map can be null for a non-summary template. It is read only when the template is
            // summary, and by then it has been loaded.
            dealDimMemberDataOfAdjustMainDim(rowData, reportDataQueryResult, systemDimMap.get(reportTemplate.getSystemId())
                    , reportTemplate,customDimSeqMap.getOrDefault(reportTemplate.getSystemId(), Collections.emptyMap()));
            if (queryObject.isNeedDimIfValueIsNotEmpty()) {
                reportTemplate.setTemplateUse(templateUse);
            }

            //从单据获取明细维度的值
            List<Dimension> detailDimensions = entryIdAndDetailPlanMap.get(entryId);

            if ((!queryObject.isOpenApi() || queryObject.isQueryDetail())
                    && !EmptyUtil.isEmpty(detailDimensions)){

                Map<String, String> reportPlanDetailMappingWithEntry = systemIdDetailMappingMap.get(reportTemplate.getSystemId());
                this.dealDimMemberDataOfDetailDim(rowData, dimList, dimValList, reportTemplate, detailDimensions, reportPlanDetailMappingWithEntry);
            }

            String amountUnitStr = rowData.getString("main_entryentity.main_amountunit");
            // The amount unit is set only for a non-empty column value, so a result may have no
            // unit.
            if(!EmptyUtil.isEmpty(amountUnitStr)){
                reportDataQueryResult.setAmountUnit(AmountUnit.getByNumber(amountUnitStr));
            }
            Map<Long, String> auxiliaryValMap = this.getAdjustAuxiliaryValMap(reportDataAuxMap,rowData);

            reportDataQueryResult.setAuxiliaryValMap(auxiliaryValMap);

            reportDataQueryResult.setDimIdList(dimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList()));
            resultList.add(reportDataQueryResult);
            // Keyed by entry id, so the following rows of this entry take the aux-only branch.
            reportDataQueryResultMap.put(rowData.getLong("main_entryentity.id"), reportDataQueryResult);
        }
        return resultList;
    }


    /**
     * Same as `getAuxiliaryValMap`, but the columns are read typed. A later aux row with the same
     * type id overwrites the earlier one.
     */
    private Map<Long, String> getAdjustAuxiliaryValMap(Map<Long, Map<Long, String>> reportDataAuxMap, Row rowData) {
        Map<Long, String> auxiliaryValMap = reportDataAuxMap.computeIfAbsent(rowData.getLong("main_entryentity.id"),
                val -> new HashMap<>(1, 1f));
        Long auxBdType = rowData.getLong("auxentry.aux_bdtype");
        String auxContent = rowData.getString("auxentry.aux_content");
        if(EmptyUtil.isNoEmpty(auxBdType) || EmptyUtil.isNoEmpty(auxContent)){
            auxiliaryValMap.put(auxBdType, auxContent);
        }
        return auxiliaryValMap;
    }

    /**
     * Walks every main dimension column of the adjustment entry. Custom columns are handled by
     * `dealAdjustCustomMember`. For the others, a non-empty value is paired with the template
     * dimension of that type; in a summary template a dimension the template lacks is synthesized
     * from the system map. Finally it marks whether the result is auxiliary info.
     */
    private void dealDimMemberDataOfAdjustMainDim(Row rowData, ReportAdjustDataResultDTO reportDataQueryResult,
                                                  Map<String,Long> dimType2DimIdMap,ReportTemplate reportTemplate,
                                                  Map<Integer, Long> seqCustomDimMap) {
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        Map<String, List<TemplateDim>> templateMainDimMap = allTemplateDim.stream()
                .filter(item -> (item.getDimType() != DimensionType.DETAILDIM))
                .collect(Collectors.groupingBy(o -> o.getDimType().getNumber()));

        List<TemplateDim> dimList = reportDataQueryResult.getDimList();
        List<Object> dimValueList = reportDataQueryResult.getDimValList();

        for (Map.Entry<String, String> entry : ReportConstant.MAIN_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP.entrySet()) {
            // Returns true for the CUSTOM entry after handling all its columns, so the generic
            // handling below runs only for standard dimensions.
            if (dealAdjustCustomMember(rowData, dimList, templateMainDimMap, dimValueList, reportTemplate,
                    entry, seqCustomDimMap)) {
                continue;
            }
            String dimensionNumber = entry.getKey();
            String fieldName = entry.getValue();
            Object value = rowData.get(fieldName);
            // Empty columns add nothing for standard dimensions, whatever the template type.
            if (EmptyUtil.isEmpty(value)) {
                continue;
            }
            DimensionType dimensionType = DimensionType.getDimsionByNumber(dimensionNumber);
            boolean fullDim = reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY;
            Optional<TemplateDim> dimOptional = reportTemplate.getAllTemplateDim().stream().filter(Objects::nonNull).
                    filter(o -> o.getDimType() == dimensionType).findAny();
            if (dimOptional.isPresent()) {
                dimList.add(dimOptional.get());
                dimValueList.add(value);
            } else if (fullDim && dimType2DimIdMap.containsKey(dimensionType.getNumber())) {
                TemplateDim templateDim = new TemplateDim();
                templateDim.setDimType(dimensionType);
                DimsionEnums dimensionByNumber = DimsionEnums.getDimsionByNumber(dimensionType.getNumber());
                templateDim.setDimensionName(dimensionByNumber == null ? "" : dimensionByNumber.getName());
                templateDim.setDimensionId(dimType2DimIdMap.get(dimensionType.getNumber()));
                dimList.add(templateDim);
                dimValueList.add(value);
            }
        }
        boolean isAuxiliaryInfo = ReportHelper.isAuxiliaryInfo(dimList, allTemplateDim);
        reportDataQueryResult.setAuxiliaryInfo(isAuxiliaryInfo);
    }

    /**
     * Handles the CUSTOM mapping entry. Each comma-separated column is read; a non-empty value is
     * tied to the custom dimension at that column's sequence position, using a template dimension
     * of that id not already used, or, in a summary template, a synthesized one. Always returns
     * true for CUSTOM and false otherwise.
     */
    private static boolean dealAdjustCustomMember(Row rowData, List<TemplateDim> dimList,
                                                  Map<String, List<TemplateDim>> templateDimMap,
                                                  List<Object> dimValList, ReportTemplate reportTemplate,
                                                  Map.Entry<String, String> mainDimEntry,
                                                  Map<Integer, Long> seqCustomDimMap) {
        if(!Objects.equals(DimensionType.CUSTOM.getNumber(),mainDimEntry.getKey())){
            return false;
        }

        String widgetSignStr = mainDimEntry.getValue();
        String[] widgetSigns = widgetSignStr.split(",");
        Object value;
        List<TemplateDim> templateDimList = templateDimMap.getOrDefault(mainDimEntry.getKey(), Collections.emptyList());

        for(String widgetSign : widgetSigns){
            value = rowData.get(widgetSign);

            // Fixed templates skip empty custom columns. In other templates an empty value also
            // adds nothing, because the branch below needs a value.
            if (EmptyUtil.isEmpty(value) && TemplateType.FIXED == reportTemplate.getTemplateType()) {
                continue;
            }

            boolean fullDim = reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY;

            if (!EmptyUtil.isEmpty(value) && (!kd.bos.orm.util.CollectionUtils.isEmpty(templateDimList) || fullDim)) {
                // The part after the dot in a path like "main_entryentity.<property>" is the
                // property that maps to a sequence position.
                String[] properties = widgetSign.split("\\.");
                Integer seq = CustomDimSeqServiceImpl.adjustReportCustomProperty2SeqMap.get(properties[1]);
                Long dimId = seqCustomDimMap.get(seq);

                boolean isMatch = false;
                for (TemplateDim dim1 : templateDimList) {
                    // Skipping dimensions already in `dimList` keeps one template dimension from
                    // being bound to two columns.
                    if (!dimList.contains(dim1) && Objects.equals(dimId, dim1.getDimensionId())) {
                        isMatch = true;
                        dimList.add(dim1);
                        dimValList.add(value);
                    }
                }
                if (!isMatch && fullDim) {
                    TemplateDim templateDim = new TemplateDim();
                    templateDim.setDimType(DimensionType.CUSTOM);
                    templateDim.setDimensionId(dimId);
                    dimValList.add(value);
                    dimList.add(templateDim);
                }
            }

        }

        return true;
    }

    /**
     * Returns the codes in `memberCodeList` that are not member numbers of the main dimension
     * matching both type and number. Example: members {A, B}, codes [A, C] → {C}. If no dimension
     * matches, every code is invalid. Non-main types and empty lists give an empty set.
     */
    private Set<String> listInvalidDimMemberCode(FundPlanSystem fundPlanSystem, String dimCode,
                                                 DimensionType dimensionType, List<String> memberCodeList) {
        if (!dimensionType.isMainDimensionType() || CollectionUtils.isEmpty(memberCodeList)) {
            return new HashSet<>(0);
        }
        Set<String> allMemberCodeSet = fundPlanSystem.getMainDimList().stream()
                .filter(dim -> dim.getDimType() == dimensionType)
                .filter(dim -> Objects.equals(dim.getNumber(), dimCode))
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .map(DimMember::getNumber)
                .collect(Collectors.toSet());
        return memberCodeList.stream().filter(code -> !allMemberCodeSet.contains(code)).collect(Collectors.toSet());
    }

    /**
     * Checks in a fixed order: date formats, system, report org codes, report period codes, report
     * type codes, then each dimension filter. The first failure returns its error. The org and
     * period checks match the dimension whose number equals the type number.
     */
    private FpmResponse<List<ReportAdjustDataCodeResultDTO>> validateAdjustCodeQParam(FundPlanSystem fundPlanSystem,
                                                                                      ReportAdjustDataCodeQueryDTO codeQParam) {
        if (EmptyUtil.isNoEmpty(codeQParam.getApplyDateStart())
                && !DateTimeUtil.isSpecialDateStr(codeQParam.getApplyDateStart(), "yyyy-MM-dd")) {
            return FpmResponse.error(FpmErrorCodeEnum.REQUEST_PARAM_ERROR);
        }
        if (EmptyUtil.isNoEmpty(codeQParam.getApplyDateEnd())
                && !DateTimeUtil.isSpecialDateStr(codeQParam.getApplyDateEnd(), "yyyy-MM-dd")) {
            return FpmResponse.error(FpmErrorCodeEnum.REQUEST_PARAM_ERROR);
        }

        if (Objects.isNull(fundPlanSystem)) {
            return FpmResponse.error(FpmErrorCodeEnum.INVALID_SYSTEM_CODE.getCode(),
                    FpmErrorCodeEnum.INVALID_SYSTEM_CODE.getMessage(), codeQParam.getSystemCode());
        }
        Set<String> invalidCodeSet = listInvalidDimMemberCode(fundPlanSystem, DimensionType.ORG.getNumber(),
                DimensionType.ORG, codeQParam.getReportOrgCodeList());
        if (CollectionUtils.isNotEmpty(invalidCodeSet)) {
            return FpmResponse.error(FpmErrorCodeEnum.INVALID_REPORT_ORG_CODE.getCode(),
                    FpmErrorCodeEnum.INVALID_REPORT_ORG_CODE.getMessage(), String.join("、", invalidCodeSet));
        }

        invalidCodeSet = listInvalidDimMemberCode(fundPlanSystem, DimensionType.PERIOD.getNumber(),
                DimensionType.PERIOD, codeQParam.getReportPeriodCodeList());
        if (CollectionUtils.isNotEmpty(invalidCodeSet)) {
            return FpmResponse.error(FpmErrorCodeEnum.INVALID_REPORT_PERIOD_CODE.getCode(),
                    FpmErrorCodeEnum.INVALID_REPORT_PERIOD_CODE.getMessage(), String.join("、", invalidCodeSet));
        }

        if (CollectionUtils.isNotEmpty(codeQParam.getReportTypeCodeList())) {
            Set<String> allReportTypeCodeSet = fundPlanSystem.getReportTypeList().stream()
                    .map(ReportPeriodType::getNumber).collect(Collectors.toSet());
            Set<String> invalidReportTypeCodeSet = codeQParam.getReportTypeCodeList().stream().filter(code -> !allReportTypeCodeSet.contains(code))
                    .collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(invalidReportTypeCodeSet)) {
                return FpmResponse.error(FpmErrorCodeEnum.INVALID_REPORT_TYPE_CODE.getCode(),
                        FpmErrorCodeEnum.INVALID_REPORT_TYPE_CODE.getMessage(),
                        String.join("、", invalidReportTypeCodeSet));
            }
        }
        if (CollectionUtils.isNotEmpty(codeQParam.getDimCodeQParamInfoList())) {
            for (DimCodeQueryDTO dimCodeQParamInfo : codeQParam.getDimCodeQParamInfoList()) {
                // A dimension filter needs a code and a type. A detail dimension also needs its
                // detail type.
                boolean invalidDim = Objects.isNull(dimCodeQParamInfo.getDimCode())
                        || Objects.isNull(dimCodeQParamInfo.getDimType())
                        || (dimCodeQParamInfo.getDimType() == DimensionType.DETAILDIM && Objects.isNull(dimCodeQParamInfo.getDetailDimType()));
                if (invalidDim) {
                    return FpmResponse.error(FpmErrorCodeEnum.INVALID_DIM_CODE.getCode(), FpmErrorCodeEnum.INVALID_DIM_CODE.getMessage(),
                            CollectionUtils.isEmpty(dimCodeQParamInfo.getMemberCodeList()) ? null
                                    : String.join("、", dimCodeQParamInfo.getMemberCodeList()));
                }
                invalidCodeSet = listInvalidDimMemberCode(fundPlanSystem, dimCodeQParamInfo.getDimCode(),
                        dimCodeQParamInfo.getDimType(), dimCodeQParamInfo.getMemberCodeList());
                if (CollectionUtils.isNotEmpty(invalidCodeSet)) {
                    return FpmResponse.error(FpmErrorCodeEnum.INVALID_DIM_CODE.getCode(),
                            FpmErrorCodeEnum.INVALID_DIM_CODE.getMessage(), String.join("、", invalidCodeSet));
                }
            }
        }
        // Success carries null data. The caller checks only `isSuccess`.
        return FpmResponse.success(null);
    }

    /**
     * Turns validated codes into an id query. The start date becomes the beginning of its day, and
     * the end date becomes the end of its day, or of the current date when absent. Only audited
     * bills are read, main tables only unless sub reports are requested, detail always included,
     * and all main dimensions with values.
     */
    private ReportAdjustDataQueryDTO buildAdjustDataQueryObject(FundPlanSystem system,
                                                                ReportAdjustDataCodeQueryDTO codeQParam) {
        ReportAdjustDataQueryDTO queryObject = new ReportAdjustDataQueryDTO();
        queryObject.setSystemId(system.getId());

        Date applyDateStart = DateTimeUtil.parseDate(codeQParam.getApplyDateStart());
        queryObject.setApplyDateStart(DateTimeUtil.getDateBeginTime(applyDateStart));

        Date applyDateEnd = Objects.nonNull(codeQParam.getApplyDateEnd())
                ? DateTimeUtil.parseDate(codeQParam.getApplyDateEnd()) : DateTimeUtil.getCurrentDate();
        queryObject.setApplyDateEnd(DateTimeUtil.getDateEndTime(applyDateEnd));
        List<BillState> billStateList = new ArrayList<>(1);
        billStateList.add(BillState.AUDITED);
        queryObject.setBillStateList(billStateList);
        if (!codeQParam.isQuerySubReport()) {
            queryObject.setMainTable(Boolean.TRUE);
        }
        queryObject.setQueryDetail(Boolean.TRUE);
        queryObject.setNeedDimIfValueIsNotEmpty(true);

        // The system must have ORG and PERIOD dimensions, because `get()` is called on the
        // lookups.
        Dimension orgDim = system.getDimList().stream()
                .filter(dim -> dim.getDimType() == DimensionType.ORG).findAny().get();
        List<Long> reportOrgIds = DimensionInfoHelper.transferMainDimValByCode(orgDim, codeQParam.getReportOrgCodeList());
        if (CollectionUtils.isEmpty(reportOrgIds)) {
            // No org codes means every org member of the system, so the org filter is never
            // dropped.
            reportOrgIds = orgDim.getAllDimMemberList().stream().map(DimMember::getId).collect(Collectors.toList());
        }
        queryObject.setReportOrgIds(reportOrgIds);

        Dimension periodDim = system.getDimList().stream()
                .filter(dim -> dim.getDimType() == DimensionType.PERIOD).findAny().get();
        queryObject.setReportPeriodIds(DimensionInfoHelper.transferMainDimValByCode(periodDim, codeQParam.getReportPeriodCodeList()));
        if (CollectionUtils.isNotEmpty(codeQParam.getReportTypeCodeList())) {
            Map<String, ReportPeriodType> reportTypeCodeMap = system.getReportTypeList().stream()
                    .collect(Collectors.toMap(ReportPeriodType::getNumber, Function.identity(), (a, b) -> a));
            // Type codes were validated earlier, so each map lookup finds a type.
            List<Long> reportTypeIds = codeQParam.getReportTypeCodeList().stream()
                    .map(reportTypeCodeMap::get)
                    .map(ReportPeriodType::getReportPeriodId)
                    .collect(Collectors.toList());
            queryObject.setReportTypeIds(reportTypeIds);
        }
        if (CollectionUtils.isNotEmpty(codeQParam.getDimCodeQParamInfoList())) {
            List<DimCodeQueryDTO> dimCodeQParamInfoList = codeQParam.getDimCodeQParamInfoList();
            Optional<DimCodeQueryDTO> counterPartyTypeInfoOpt = dimCodeQParamInfoList.stream()
                    .filter(info -> info.getDimType() == DimensionType.DETAILDIM
                            && info.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE)
                    .findAny();
            List<Dimension> dimIdList = new ArrayList<>(dimCodeQParamInfoList.size());
            List<List<Object>> dimValList = new ArrayList<>(dimCodeQParamInfoList.size());

            for (DimCodeQueryDTO dimCodeQParamInfo : dimCodeQParamInfoList) {
                // Dimensions are matched by type; a detail dimension also by detail type, and a
                // custom dimension also by number. A match must exist, because `get()` is used.
                Dimension dimension = system.getDimList().stream()
                        .filter(dim -> dim.getDimType() == dimCodeQParamInfo.getDimType())
                        .filter(dim -> dim.getDimType() != DimensionType.DETAILDIM
                                || dim.getDetailDimType() == dimCodeQParamInfo.getDetailDimType())
                        .filter(dim -> dim.getDimType() != DimensionType.CUSTOM
                                || Objects.equals(dim.getNumber(), dimCodeQParamInfo.getDimCode()))
                        .findAny().get();
                dimIdList.add(dimension);
                // A counterparty name is resolved together with the counterparty type codes given
                // in the same request, or an empty list if none were given.
                if (dimCodeQParamInfo.getDetailDimType() != DetailDimType.COUNTERPARTY_NAME) {
                    dimValList.add(DimensionInfoHelper.transferDimValByCode(dimension, dimCodeQParamInfo.getMemberCodeList(), null));
                    continue;
                }
                List<String> counterPartyTypeList = counterPartyTypeInfoOpt.isPresent()
                        ? counterPartyTypeInfoOpt.get().getMemberCodeList() : new ArrayList<>(0);
                dimValList.add(DimensionInfoHelper.transferDimValByCode(dimension, dimCodeQParamInfo.getMemberCodeList(),
                        counterPartyTypeList));
            }
            queryObject.setDimIdList(dimIdList);
            queryObject.setDimValList(dimValList);
        }
        return queryObject;
    }

    /**
     * For one main dimension, sets the head org or period code from the result's report org or
     * period id. If the dimension is among the result's dimensions, appends its number and the
     * member code to the parallel code lists. Member ids with no code add a null code.
     */
    private void fillMainDimValCode(Map<Long, ReportAdjustDataCodeResultDTO> resultMap,
                                    List<ReportAdjustDataResultDTO> queryResults, Dimension dimension) {
        if (!dimension.getDimType().isMainDimensionType()) {
            return;
        }
        Map<Long, String> dimCodeMap = dimension.getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getId, DimMember::getNumber, (a, b) -> a));
        for (ReportAdjustDataResultDTO queryResult : queryResults) {
            ReportAdjustDataCodeResultDTO codeQResult = resultMap.get(queryResult.getId());
            if (dimension.getDimType() == DimensionType.ORG) {
                codeQResult.setReportOrgCode(dimCodeMap.get(queryResult.getReportOrgId()));
            }
            if (dimension.getDimType() == DimensionType.PERIOD) {
                codeQResult.setReportPeriodCode(dimCodeMap.get(queryResult.getReportPeriodId()));
            }

            OptionalInt idxOpt = IntStream.range(0, queryResult.getDimList().size())
                    .filter(i -> Objects.equals(queryResult.getDimList().get(i).getDimensionId(), dimension.getId()))
                    .findAny();
            if (idxOpt.isPresent()) {
                int idx = idxOpt.getAsInt();
                Object dimVal = queryResult.getDimValList().get(idx);
                codeQResult.getDimCodeList().add(dimension.getNumber());
                codeQResult.getDimValCodeList().add(dimCodeMap.get(dimVal));
            }
        }
    }

    /**
     * Appends detail dimension codes, except counterparty type and name, which
     * `fillCounterPartyDimValCode` handles. Base-data values are collected first and resolved to
     * numbers in one cached load. Dates are formatted, amounts are written in plain notation (1E+3
     * → "1000"), and everything else goes through `String.valueOf`. Multi-base-data dimensions add
     * nothing.
     */
    private void fillDetailDimValCode(Map<Long, ReportAdjustDataCodeResultDTO> resultMap,
                                      List<ReportAdjustDataResultDTO> queryResults, Dimension detailDimension) {
        if (detailDimension.getDimType() != DimensionType.DETAILDIM
                || detailDimension.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE
                || detailDimension.getDetailDimType() == DetailDimType.COUNTERPARTY_NAME) {
            return;
        }
        MemberType memberType = detailDimension.getMemberType();
        if (memberType == MemberType.BASE_DATA || memberType == MemberType.MUTI_BASE_DATA) {
            // COUNTERPARTY_NAME was already excluded above, so in this branch only MUTI_BASE_DATA
            // returns here.
            if (memberType != MemberType.BASE_DATA
                    || detailDimension.getDetailDimType() == DetailDimType.COUNTERPARTY_NAME) {
                return;
            }
            String entityName = detailDimension.getBaseDataType();
            Set<Long> baseDataIdSet = new HashSet<>(16);
            for (ReportAdjustDataResultDTO queryResult : queryResults) {
                ReportAdjustDataCodeResultDTO codeQResult = resultMap.get(queryResult.getId());
                OptionalInt idxOpt = IntStream.range(0, queryResult.getDimList().size())
                        .filter(i -> Objects.equals(queryResult.getDimList().get(i).getDimensionId(), detailDimension.getId()))
                        .findAny();
                if (!idxOpt.isPresent()) {
                    continue;
                }
                int idx = idxOpt.getAsInt();
                Object dimVal = queryResult.getDimValList().get(idx);
                // Empty values are recorded in this first pass with a null code. The second pass
                // skips them, so each one is added once.
                if (EmptyUtil.isEmpty(dimVal)) {
                    codeQResult.getDimCodeList().add(detailDimension.getDetailDimType().getNumber());
                    codeQResult.getDimValCodeList().add(null);
                    continue;
                }
                // Values may arrive as Long or as numeric strings. Both become a Long id.
                Long baseDataId = dimVal instanceof Long ? (Long) dimVal : Long.valueOf(String.valueOf(dimVal));
                baseDataIdSet.add(baseDataId);
            }
            if (CollectionUtils.isEmpty(baseDataIdSet)) {
                return;
            }
            Map<Object, DynamicObject> baseDataMap = BusinessDataServiceHelper.loadFromCache(entityName, "number",
                    new QFilter[]{new QFilter("id", "in", baseDataIdSet)});
            for (ReportAdjustDataResultDTO queryResult : queryResults) {
                ReportAdjustDataCodeResultDTO codeQResult = resultMap.get(queryResult.getId());
                OptionalInt idxOpt = IntStream.range(0, queryResult.getDimList().size())
                        .filter(i -> Objects.equals(queryResult.getDimList().get(i).getDimensionId(), detailDimension.getId()))
                        .findAny();
                if (!idxOpt.isPresent()) {
                    continue;
                }
                int idx = idxOpt.getAsInt();
                Object dimVal = queryResult.getDimValList().get(idx);
                if (EmptyUtil.isEmpty(dimVal)) {
                    continue;
                }
                Long baseDataId = dimVal instanceof Long ? (Long) dimVal : Long.valueOf(String.valueOf(dimVal));
                // An id not found in the base-data entity gets a null code.
                String baseDataNumber = baseDataMap.containsKey(baseDataId) ? baseDataMap.get(baseDataId).getString("number") : null;
                codeQResult.getDimCodeList().add(detailDimension.getDetailDimType().getNumber());
                codeQResult.getDimValCodeList().add(baseDataNumber);
            }
        } else {
            for (ReportAdjustDataResultDTO queryResult : queryResults) {
                ReportAdjustDataCodeResultDTO codeQResult = resultMap.get(queryResult.getId());
                OptionalInt idxOpt = IntStream.range(0, queryResult.getDimList().size())
                        .filter(i -> Objects.equals(queryResult.getDimList().get(i).getDimensionId(), detailDimension.getId()))
                        .findAny();
                if (!idxOpt.isPresent()) {
                    continue;
                }
                int idx = idxOpt.getAsInt();
                Object dimVal = queryResult.getDimValList().get(idx);
                if (EmptyUtil.isEmpty(dimVal)) {
                    codeQResult.getDimCodeList().add(detailDimension.getDetailDimType().getNumber());
                    codeQResult.getDimValCodeList().add(null);
                    continue;
                }
                String dimValCode;
                if (memberType == MemberType.DATE) {
                    dimValCode = dimVal instanceof Date ? DateTimeUtil.formatDate((Date) dimVal)
                            : DateTimeUtil.formatDate(new Date(Long.parseLong(dimVal.toString())));
                } else if (memberType == MemberType.AMOUNT) {
                    dimValCode = dimVal instanceof BigDecimal ? ((BigDecimal) dimVal).toPlainString() : String.valueOf(dimVal);
                } else {
                    dimValCode = String.valueOf(dimVal);
                }
                codeQResult.getDimCodeList().add(detailDimension.getDetailDimType().getNumber());
                codeQResult.getDimValCodeList().add(dimValCode);
            }
        }
    }

    /**
     * Acts only for the COUNTERPARTY_NAME dimension. The counterparty type value names the
     * base-data entity and the name value is an id. Ids are grouped by entity so each entity is
     * loaded once, and each complete pair is appended as type and name codes. Pairs with an empty
     * part are appended with their raw values instead.
     */
    private void fillCounterPartyDimValCode(Map<Long, ReportAdjustDataCodeResultDTO> resultMap,
                                    List<ReportAdjustDataResultDTO> queryResults, Dimension detailDimension) {
        if (detailDimension.getDetailDimType() != DetailDimType.COUNTERPARTY_NAME) {
            return;
        }

        Map<String, Set<Long>> counterPartyNameIdGroup = new HashMap<>(16);
        for (ReportAdjustDataResultDTO queryResult : queryResults) {
            ReportAdjustDataCodeResultDTO codeQResult = resultMap.get(queryResult.getId());
            // An int array holds the two positions because the lambda below cannot assign local
            // variables. -1 means not found.
            int[] idxArr = new int[2];
            Arrays.fill(idxArr, -1);
            IntStream.range(0, queryResult.getDimList().size()).forEach(i -> {
                DetailDimType detailDimType = queryResult.getDimList().get(i).getDetailDimType();
                if (detailDimType == DetailDimType.CONNTERPARTY_TYPE) {
                    idxArr[0] = i;
                }
                if (detailDimType == DetailDimType.COUNTERPARTY_NAME) {
                    idxArr[1] = i;
                }
            });
            if (idxArr[0] >= 0 && idxArr[1] >= 0) {
                String entityName = (String) queryResult.getDimValList().get(idxArr[0]);
                Long counterPartyNameId = (Long) queryResult.getDimValList().get(idxArr[1]);
                if (EmptyUtil.isEmpty(entityName) || EmptyUtil.isEmpty(counterPartyNameId)) {
                    codeQResult.getDimCodeList().add(DetailDimType.CONNTERPARTY_TYPE.getNumber());
                    codeQResult.getDimValCodeList().add(entityName);
                    codeQResult.getDimCodeList().add(DetailDimType.COUNTERPARTY_NAME.getNumber());
                    // An empty id is written as `String.valueOf`, so a null id becomes the text
                    // "null".
                    codeQResult.getDimValCodeList().add(String.valueOf(counterPartyNameId));
                    continue;
                }

                Set<Long> counterPartyNameIdSet = counterPartyNameIdGroup.computeIfAbsent(entityName, val -> new HashSet<>(8));
                counterPartyNameIdSet.add(counterPartyNameId);
            }
        }

        for (Map.Entry<String, Set<Long>> group : counterPartyNameIdGroup.entrySet()) {
            String entityName = group.getKey();
            Set<Long> baseDataIdSet = group.getValue();
            Map<Object, DynamicObject> baseDataMap = BusinessDataServiceHelper.loadFromCache(entityName, "number",
                    new QFilter[]{new QFilter("id", "in", baseDataIdSet)});

            for (ReportAdjustDataResultDTO queryResult : queryResults) {
                ReportAdjustDataCodeResultDTO codeQResult = resultMap.get(queryResult.getId());
                int[] idxArr = new int[2];
                Arrays.fill(idxArr, -1);
                IntStream.range(0, queryResult.getDimList().size()).forEach(i -> {
                    DetailDimType detailDimType = queryResult.getDimList().get(i).getDetailDimType();
                    if (detailDimType == DetailDimType.CONNTERPARTY_TYPE) {
                        idxArr[0] = i;
                    }
                    if (detailDimType == DetailDimType.COUNTERPARTY_NAME) {
                        idxArr[1] = i;
                    }
                });
                // A result is filled in the pass for the entity named in its type value. Each
                // complete pair is therefore appended exactly once.
                boolean matchBaseData = idxArr[0] >= 0 && idxArr[1] >= 0
                        && Objects.equals(entityName, queryResult.getDimValList().get(idxArr[0]))
                        && EmptyUtil.isNoEmpty(queryResult.getDimValList().get(idxArr[1]));
                if (matchBaseData) {
                    codeQResult.getDimCodeList().add(DetailDimType.CONNTERPARTY_TYPE.getNumber());
                    codeQResult.getDimValCodeList().add(entityName);
                    Long counterPartyNameId = (Long) queryResult.getDimValList().get(idxArr[1]);
                    String baseDataNumber = baseDataMap.containsKey(counterPartyNameId)
                            ? baseDataMap.get(counterPartyNameId).getString("number") : null;
                    codeQResult.getDimCodeList().add(DetailDimType.COUNTERPARTY_NAME.getNumber());
                    codeQResult.getDimValCodeList().add(baseDataNumber);
                }
            }
        }
    }

    /**
     * Loads the adjustment bill heads and original report bill numbers in two batch loads. It
     * copies bill number, adjust type, roll-period flag, application date as yyyy-MM-dd and reason
     * onto each code result. Every result's adjustment bill must load, since the head is used
     * without a null check.
     */
    private void fillAdjustReportHeadInfo(List<ReportAdjustDataResultDTO> queryResults,
                                          Map<Long, ReportAdjustDataCodeResultDTO> resultMap) {
        Set<Long> adjustReportIds = queryResults.stream().map(ReportAdjustDataResultDTO::getReportId).collect(Collectors.toSet());
        DynamicObject[] adjustReportDyArr = BusinessDataServiceHelper.load("fpm_reportplan_adjust",
                String.join(",", "billno", "applydate", "adjusttype", "adjustrollperiod", "adjustreason"),
                new QFilter[]{new QFilter("id", "in", adjustReportIds)});
        Map<Object, DynamicObject> adjustReportDyMap = Arrays.stream(adjustReportDyArr)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (a, b) -> a));

        Set<Long> originalReportIdSet = queryResults.stream().map(ReportAdjustDataResultDTO::getOriginalReportId).collect(Collectors.toSet());
        DynamicObject[] originalReportDyArr = BusinessDataServiceHelper.load("fpm_report",
                String.join(",", "id", "billno"),
                new QFilter[]{new QFilter("id", "in", originalReportIdSet)});
        Map<Object, DynamicObject> originalReportDyMap = Arrays.stream(originalReportDyArr)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (a, b) -> a));

        for (ReportAdjustDataResultDTO queryResult : queryResults) {
            ReportAdjustDataCodeResultDTO codeQResult = resultMap.get(queryResult.getId());
            DynamicObject adjustReportDy = adjustReportDyMap.get(queryResult.getReportId());
            codeQResult.setBillNo(adjustReportDy.getString("billno"));
            codeQResult.setAdjustType(AdjustTypeEnum.getByValue(adjustReportDy.getString("adjusttype")));
            codeQResult.setAdjustRollPeriod(adjustReportDy.getBoolean("adjustrollperiod"));
            Date applyDate = adjustReportDy.getDate("applydate");
            codeQResult.setApplyDate(DateTimeUtil.format(applyDate, "yyyy-MM-dd"));
            codeQResult.setAdjustReason(adjustReportDy.getString("adjustreason"));
            Long originalReportId = queryResult.getOriginalReportId();
            if (originalReportDyMap.containsKey(originalReportId)) {
                codeQResult.setOriginalReportBillNo(originalReportDyMap.get(originalReportId).getString("billno"));
            }
        }
    }

    /**
     * Converts aux type id → content into code/content pairs, only for results flagged as
     * auxiliary info that have aux values. A type id unknown to the system gets no type code.
     */
    private void fillAuxiliaryContent(ReportAdjustDataCodeResultDTO codeQResult, ReportAdjustDataResultDTO queryResult,
                                      Map<Long, AuxiliaryField> auxiliaryFieldMap) {
        if (EmptyUtil.isEmpty(codeQResult) || EmptyUtil.isEmpty(queryResult)
                || EmptyUtil.isEmpty(auxiliaryFieldMap) || !queryResult.isAuxiliaryInfo()
                || EmptyUtil.isEmpty(queryResult.getAuxiliaryValMap())) {
            return;
        }
        List<AuxiliaryDataCodeResultDTO> auxiliaryDataList = new ArrayList<>(queryResult.getAuxiliaryValMap().size());
        queryResult.getAuxiliaryValMap().forEach((typeId, content) -> {
            AuxiliaryDataCodeResultDTO auxiliaryDto = new AuxiliaryDataCodeResultDTO();
            if (auxiliaryFieldMap.containsKey(typeId)) {
                auxiliaryDto.setAuxiliaryTypeCode(auxiliaryFieldMap.get(typeId).getNumber());
            }
            auxiliaryDto.setContent(content);
            auxiliaryDataList.add(auxiliaryDto);
        });
        codeQResult.setAuxiliaryDataList(auxiliaryDataList);
    }

    /**
     * Orders results by bill id, main tables first, original report id, then subject member id
     * with nulls first. It builds a code result per entry and fills head info and dimension codes.
     * The codes are appended per system dimension in the system's dimension order, and the results
     * come back in the sorted order.
     */
    private List<ReportAdjustDataCodeResultDTO> convertReportAdjustDataCodeQResult(List<ReportAdjustDataResultDTO> queryResults,
                                                                                   FundPlanSystem system) {
        if (CollectionUtils.isEmpty(queryResults)) {
            return new ArrayList<>(0);
        }
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<ReportAdjustDataResultDTO> sortedList = queryResults.stream()
                .sorted(Comparator.comparing(ReportAdjustDataResultDTO::getReportId)
                        .thenComparing(ReportDataQueryResult::isMainTable, Comparator.reverseOrder())
                        .thenComparing(ReportAdjustDataResultDTO::getOriginalReportId)
                        .thenComparing((a, b) -> {
                            Long aSubjectId = (Long) a.getDimValByDimensionId(subjectDim.getId());
                            Long bSubjectId = (Long) b.getDimValByDimensionId(subjectDim.getId());
                            if (Objects.isNull(aSubjectId) && Objects.isNull(bSubjectId)) {
                                return 0;
                            }
                            if (Objects.isNull(aSubjectId)) {
                                return -1;
                            }
                            if (Objects.isNull(bSubjectId)) {
                                return 1;
                            }
                            return Long.compare(aSubjectId, bSubjectId);
                        })
                ).collect(Collectors.toList());

        Map<Long, AuxiliaryField> auxiliaryFieldMap = system.getAuxiliaryFieldList().stream()
                .collect(Collectors.toMap(AuxiliaryField::getId, Function.identity(), (a, b) -> a));
        // Keyed by entry id. The fill methods below find each result's code object through this
        // map.
        Map<Long, ReportAdjustDataCodeResultDTO> resultMap = new HashMap<>(sortedList.size(), 1f);
        Map<Long, String> reportTypeCodeMap = system.getReportTypeList().stream()
                .collect(Collectors.toMap(ReportPeriodType::getReportPeriodId, ReportPeriodType::getNumber, (a, b) -> a));
        for (ReportAdjustDataResultDTO queryResult : sortedList) {
            ReportAdjustDataCodeResultDTO codeQResult = new ReportAdjustDataCodeResultDTO();
            codeQResult.setSystemCode(system.getNumber());
            codeQResult.setId(queryResult.getId());
            codeQResult.setOriginalReportDataId(queryResult.getOriginalReportDataId());
            codeQResult.setPlanAmt(queryResult.getPlanAmt());
            codeQResult.setCurrentAdjustAmt(queryResult.getCurrentAdjustAmt());
            codeQResult.setAdjustedPlanAmt(queryResult.getAdjustedPlanAmt());
            codeQResult.setAmountUnit(queryResult.getAmountUnit());
            codeQResult.setMainTable(queryResult.isMainTable());
            codeQResult.setAuxiliaryInfoFlag(queryResult.isAuxiliaryInfo());
            fillAuxiliaryContent(codeQResult, queryResult, auxiliaryFieldMap);
            codeQResult.setReportTypeCode(reportTypeCodeMap.get(queryResult.getReportTypeId()));
            codeQResult.setDimCodeList(new ArrayList<>(queryResult.getDimList().size()));
            codeQResult.setDimValCodeList(new ArrayList<>(queryResult.getDimValList().size()));
            resultMap.put(queryResult.getId(), codeQResult);
        }
        this.fillAdjustReportHeadInfo(sortedList, resultMap);
        // Each dimension passes through all three fillers. Each filler acts only on its own kind
        // of dimension, so one dimension appends its codes at most once.
        for (Dimension dimension : system.getDimList()) {
            this.fillMainDimValCode(resultMap, sortedList, dimension);
            this.fillDetailDimValCode(resultMap, sortedList, dimension);
            this.fillCounterPartyDimValCode(resultMap, sortedList, dimension);
        }
        List<ReportAdjustDataCodeResultDTO> resultDTOList = new ArrayList<>(sortedList.size());
        sortedList.stream().map(rd -> resultMap.get(rd.getId())).forEach(resultDTOList::add);
        return resultDTOList;
    }
}
