/*
 * Static helpers for fund plan reports. They turn query results into ReportData records, hang
 * those records on a dimension index tree, and check required dimensions and amount ranges before
 * a report is submitted. They also work out period lists and turn a spreadsheet selection into
 * per-cell dimension combinations by walking the row and column dimension trees of cached cell
 * meta. For detail templates, most helpers go page by page: they take each page value combination
 * from the template, fetch that page's records through a query index, then renumber rows without
 * gaps and mark the records dirty so they are saved. The only shared state is the static
 * field-name maps and the two amount bounds.
 */
package kd.tmc.fpm.business.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.utils.CollectionBuildUtil;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.SpreadSelector;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Description: 填报和报表相关工具类
 *
 */
public class ReportHelper {

    /**
     * Exclusive upper bound for every amount checked by checkAmtRound: a value must be strictly
     * below 10000000000000, so that exact value is rejected.
     */
    private static BigDecimal MAX_AMT_ROUND = BigDecimal.valueOf(10000000000000L);

    /**
     * Exclusive lower bound mirroring the upper one; -10000000000000 itself fails checkAmtRound,
     * while -9999999999999.99 passes.
     */
    private static BigDecimal MIN_AMT_ROUND = BigDecimal.valueOf(-10000000000000L);

    /**
     * Maps a main dimension type number to the entry field that holds that dimension's member; a
     * type not listed here gets null from get.
     */
    public static final Map<String, String> MAINDIM_ENTRY_MAPPING_MAP = new HashMap<String, String>() {{
        put(DimensionType.ORG.getNumber(), "orgmem");
        put(DimensionType.CURRENCY.getNumber(), "currencymem");
        put(DimensionType.PERIOD.getNumber(), "periodmem");
        put(DimensionType.SUBJECTS.getNumber(), "subjectmem");
        put(DimensionType.COMPANY.getNumber(), "companymem");
        put(DimensionType.SETTLEMENT_TYPE.getNumber(), "settletypemem");
    }};

    /**
     * Maps each detail dimension type number to its entry field name, including the six extra
     * detail slots.
     */
    public static final Map<String, String> DETAILDIM_ENTRY_MAPPING_MAP = new HashMap<String, String>() {{
        put(DetailDimType.CONNTERPARTY_TYPE.getNumber(), "opusertype");
        put(DetailDimType.COUNTERPARTY_NAME.getNumber(), "opusername");
        put(DetailDimType.BANK_CATE.getNumber(), "bankcate");
        put(DetailDimType.CONTRACT_NO.getNumber(), "contractno");
        put(DetailDimType.CONTRACT_NAME.getNumber(), "contractname");
        put(DetailDimType.PLAN_DATE.getNumber(), "plandate");
        put(DetailDimType.BANK_ACCOUNT.getNumber(), "bankaccount");
        put(DetailDimType.EXTRA_1.getNumber(), "detailext1");
        put(DetailDimType.EXTRA_2.getNumber(), "detailext2");
        put(DetailDimType.EXTRA_3.getNumber(), "detailext3");
        put(DetailDimType.EXTRA_4.getNumber(), "detailext4");
        put(DetailDimType.EXTRA_5.getNumber(), "detailext5");
        put(DetailDimType.EXTRA_6.getNumber(), "detailext6");
    }};

    /**
     * Union of both maps, filled with the main entries first and the detail entries second, so on
     * a shared key the detail field name is the one kept.
     */
    public static final Map<String, String> TYPE_MAPPING_MAP = new HashMap<String, String>() {
        {
            putAll(MAINDIM_ENTRY_MAPPING_MAP);
            putAll(DETAILDIM_ENTRY_MAPPING_MAP);
        }
    };

    /**
     * Same conversion as convert, but records are built on a parallel stream and appended to a
     * synchronized list. The result order therefore follows completion order and need not match
     * the input; use convert when positions must line up with the input list.
     */
    public static List<ReportData> parallelConvert(List<ReportDataQueryResult> dataQueryResultList) {
        List<ReportData> result = Collections.synchronizedList(new ArrayList<>(dataQueryResultList.size()));
        dataQueryResultList.parallelStream().forEach(reportDataQueryResult -> result.add(buildReportData(reportDataQueryResult)));
        return result;
    }

    /**
     * Builds one ReportData per query result in input order; an empty input gives an empty list.
     */
    public static List<ReportData> convert(List<ReportDataQueryResult> dataQueryResultList) {
        List<ReportData> result = new ArrayList<>(dataQueryResultList.size());
        for (ReportDataQueryResult reportDataQueryResult : dataQueryResultList) {
            result.add(buildReportData(reportDataQueryResult));
        }
        return result;
    }

    // 组装ReportData
    private static ReportData buildReportData(ReportDataQueryResult reportDataQueryResult) {
        // 获取维度列表
        List<TemplateDim> currTemplateDim = reportDataQueryResult.getDimList();

        // Every amount, position, metric value, auxiliary map and flag is carried over from the
        // query result. The dimension list is the result's own, so each record keeps the dimension
        // order it was queried with, and its value list must line up with it.
        ReportData reportData = new ReportData();
        reportData.setActAmt(reportDataQueryResult.getActAmt());
        reportData.setPlanAmt(reportDataQueryResult.getPlanAmt());
        reportData.setLockAmt(reportDataQueryResult.getLockAmt());
        reportData.setHoldLockAmt(reportDataQueryResult.getHoldLockAmt());
        reportData.setHoldActAmt(reportDataQueryResult.getHoldActAmt());
        // The version is raised by one, so a result read at version 3 yields a record at version
        // 4, the version it will carry when written back.
        reportData.setVersion(reportDataQueryResult.getVersion() + 1);
        reportData.setDimValList(reportDataQueryResult.getDimValList());
        reportData.setAmountUnit(reportDataQueryResult.getAmountUnit());
        reportData.setDimList(currTemplateDim);
        reportData.setId(reportDataQueryResult.getId());
        reportData.setReportId(reportDataQueryResult.getReportId());
        reportData.setReportPeriodId(reportDataQueryResult.getReportPeriodId());
        reportData.setMainTable(reportDataQueryResult.isMainTable());
        reportData.setCol(reportDataQueryResult.getCol());
        reportData.setRow(reportDataQueryResult.getRow());
        reportData.setReportPlanAmt(reportDataQueryResult.getReportPlanAmt());
        reportData.setOriginalPlanAmt(reportDataQueryResult.getOriginalPlanAmt());
        reportData.setOffsetAmt(reportDataQueryResult.getOffsetAmt());
        reportData.setPlanReferenceAmt(reportDataQueryResult.getPlanReferenceAmt());
        reportData.setAuxiliaryValMap(reportDataQueryResult.getAuxiliaryValMap());
        reportData.setAuxiliaryInfo(reportDataQueryResult.isAuxiliaryInfo());
        reportData.setValue(reportDataQueryResult.getValue());
        reportData.putAllMetricVal(reportDataQueryResult.getMetricValMap());
        reportData.setSourceIdList(reportDataQueryResult.getSourceIdList());
        reportData.setSystemId(reportDataQueryResult.getSystemId());
        reportData.setSmartGelFlag(reportDataQueryResult.getSmartGelFlag());
        reportData.setPreCalcActAmt(reportDataQueryResult.getPreCalcActAmt());
        return reportData;
    }

    /**
     * Rebuilds each record's dimension lists, keeping only dimensions found in allTemplateDim, in
     * the order of the query result's dim id list; values of any other dimension are dropped.
     */
    public static List<ReportData> convertSpecialDimReportData(List<ReportDataQueryResult> dataQueryResultList, List<TemplateDim> allTemplateDim) {
        List<ReportData> result = new ArrayList<>(dataQueryResultList.size());
        // Null template dims are skipped, and a repeated dimension id keeps its first TemplateDim,
        // so building the map never throws on duplicates.
        final Map<Long, TemplateDim> specialTemplateDimMap =
                allTemplateDim.stream().filter(Objects::nonNull)
                        .collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity(), (a, b) -> a));
        for (ReportDataQueryResult reportDataQueryResult : dataQueryResultList) {
            ReportData reportData = buildReportData(reportDataQueryResult);

            List<Object> originDimValList = reportDataQueryResult.getDimValList();
            List<Long> originDimIdList = reportDataQueryResult.getDimIdList();
            // Capacity only: the smaller of the two sizes, since no more dims than that can pass
            // the filter below.
            int newDimListSize = originDimIdList.size() <= allTemplateDim.size() ? originDimIdList.size() : allTemplateDim.size();
            List<Object> currDimValList = new ArrayList<>(newDimListSize);
            List<TemplateDim> currDimList = new ArrayList<>(newDimListSize);

            // Walks ids and values side by side, so the result's dim id list and dim value list
            // must be of equal length and order. Example: ids [A, B, C] with values [1, 2, 3],
            // where only A and C are in the template, give dims [A, C] and values [1, 3].
            for (int i = 0; i < originDimIdList.size(); i++) {
                Long dimId = originDimIdList.get(i);
                if (specialTemplateDimMap.containsKey(dimId)) {
                    currDimList.add(specialTemplateDimMap.get(dimId));
                    currDimValList.add(originDimValList.get(i));
                }
            }
            reportData.setDimList(currDimList);
            reportData.setDimValList(currDimValList);
            result.add(reportData);
        }
        return result;
    }

    /**
     * 补全维度，查询参数不包含的维度，补全以用于查询
     * @param template 模版
     * @param dimensionInfo 查询参数
     * @return 补全后的维度组合列表
     */
    public static List<DimensionInfoBean> completionDimension(ReportTemplate template, DimensionInfoBean dimensionInfo) {
        // Holds one bean per member combination; the capacity given is only a hint.
        List<DimensionInfoBean> dimensionInfoBeanList = new ArrayList<>(template.getColDimList().size());
        // Keeps the template dimensions that the query does not already fix; their member scopes
        // are what gets expanded below.
        List<TemplateDim> templateDim = template.getAllTemplateDim().stream()
                .filter(item -> !dimensionInfo.getDimensionIdList().contains(item.getDimensionId()))
                .collect(Collectors.toList());
        List<List<Long>> listDim = new ArrayList<>(16);
        List<Long> dimensionIdList = new ArrayList<>(16);
        templateDim.forEach(item -> {
            if (!dimensionInfo.getDimensionIdList().contains(item.getDimensionId())){
                dimensionIdList.add(item.getDimensionId());
                listDim.add(item.getMemberScope());
            }
        });
        // Cartesian product of the missing dimensions' member scopes. Example: two missing dims
        // with scopes of 2 and 3 members give 6 combinations, each a list of 2 member ids.
        List<List<Long>> descartes = CollectionBuildUtil.descartes(listDim);
        // Dimension ids are the fixed ones first, then the missing ones in template order, the
        // same order in which each combination's member ids are appended below.
        List<Long> dimIdList = new ArrayList<>(dimensionInfo.getDimensionIdList());
        dimIdList.addAll(dimensionIdList);
        // Each combination yields one bean whose members are the query's own member ids followed
        // by that combination's members; every bean is given the same dimIdList.
        descartes.forEach(item -> {
            List<Object> memberIdList = new ArrayList<>(dimensionInfo.getMemberIdList());
            memberIdList.addAll(item);
            DimensionInfoBean dimensionInfoBean = new DimensionInfoBean(dimIdList, memberIdList);
            dimensionInfoBeanList.add(dimensionInfoBean);
        });
        return dimensionInfoBeanList;
    }

    // 挂载reportData
    public static void mountReportData(DimensionIndexTree indexTree, List<ReportData> mountReportDataList) {
        // Mounts records on a parallel stream; each record is located on its own, so the order in
        // which nodes receive data is not fixed.
        mountReportDataList.parallelStream().forEach((reportData -> mountReportData(indexTree, reportData)));
    }

    // 挂载reportData
    private static void mountReportData(DimensionIndexTree indexTree, ReportData reportData) {
        // The lookup key uses only the record's non-detail dimensions, with ids and values kept at
        // matching positions; detail dimensions never take part in the tree path.
        List<TemplateDim> dimList = reportData.getDimList();
        List<Long> dimIdList = new ArrayList<>(dimList.size());
        List<Object> dimMemIdList = new ArrayList<>(dimList.size());
        List<Object> prepareDatas = reportData.getDimValList();
        int size = dimList.size();
        for (int inx = 0; inx < size; inx++) {
            TemplateDim templateDim = dimList.get(inx);
            if(!templateDim.getDimType().isDetailDim()){
                dimIdList.add(templateDim.getDimensionId());
                dimMemIdList.add(prepareDatas.get(inx));
            }
        }
        // A record whose key matches no node is skipped without error and stays out of the tree.
        TreeNode node = indexTree.find(new DimensionInfoBean(dimIdList, dimMemIdList));
        if(node != null){
            node.addData(reportData);
        }
    }

    /**
     * Only mandatory column dimensions of detail data are checked; the first missing value throws
     * KDBizException.
     */
    public static void checkReport(Report report, FundPlanSystem system){
        // 校验报表数据（列上的必录维度是否维护）
        checkReportData(report, system);
    }

    /**
     * A report with no data has nothing to check.
     */
    public static void checkReportData(Report report, FundPlanSystem system) {
        List<ReportData> reportDataList = report.getReportDataList();
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        // 查询必录维度是否录入
        checkDetailReportData(system, report, reportDataList);
    }

    /**
     * Only detail templates are checked here; any other template type returns at once.
     */
    public static void checkDetailReportData(FundPlanSystem system, Report report, List<ReportData> reportDataList) {
        if (!report.getTemplate().getTemplateType().isDetail()) {
            return;
        }
        // When the current report period has detail periods, records on the parent current period
        // itself are left out, so only the detail-period records are checked.
        if (!EmptyUtil.isEmpty(report.getCurrentReportPeriodDetail())) {
            PeriodMember currentReportPeriod = report.getCurrentReportPeriod();
            reportDataList = reportDataList.stream()
                    .filter(item -> !currentReportPeriod.getId().equals(item.getDimValByDimType(DimensionType.PERIOD)))
                    .collect(Collectors.toList());
        }
        // When rolling includes detail periods, records on any roll period member are also left
        // out of the check.
        if (report.isRollContainsDetail()) {
            Set<Long> periodIds = report.getPeriodMemberList().stream()
                    .map(DimMember::getId)
                    .collect(Collectors.toSet());
            reportDataList = reportDataList.stream()
                    .filter(item -> !periodIds.contains(item.getDimValByDimType(DimensionType.PERIOD)))
                    .collect(Collectors.toList());
        }
        List<Dimension> dimensions = system.getDimList();
        // dimensionId -> dimension
        Map<Long, Dimension> systemDimMap = dimensions.stream()
                .collect(Collectors.toMap(Dimension::getId, Function.identity()));
        // Auxiliary records are skipped; grouping by row only sets the order in which records are
        // visited.
        Map<Integer, List<ReportData>> rowRDList = reportDataList.stream()
                .filter(item -> !item.isAuxiliaryInfo())
                .collect(Collectors.groupingBy(ReportData::getRow));
        // Message template: the first placeholder is the user-facing row number, the second the
        // dimension name.
        String errorMsg = ResManager.loadKDString("第%1$s行%2$s必录，请先录入数据再提交。",
                "ReportHelper_0", "tmc-fpm-business");
        for (Map.Entry<Integer, List<ReportData>> next : rowRDList.entrySet()) {
            for (ReportData reportData : next.getValue()) {
                List<TemplateDim> dimList = reportData.getDimList();
                List<Object> dimValList = reportData.getDimValList();

                // Non-expanded column dimensions in template sequence order; each value is then
                // fetched at that dim's position in the record's own dim list.
                List<TemplateDim> colDimList = dimList.stream()
                        .filter(item -> DimLocation.COL == item.getLocation() && !item.isExpand())
                        .sorted(Comparator.comparingInt(TemplateDim::getSequence))
                        .collect(Collectors.toList());
                List<Object> colDimValList = new ArrayList<>(colDimList.size());
                for (TemplateDim templateDim : colDimList) {
                    // indexOf relies on TemplateDim equality, so the record's dim list must
                    // contain each of these column dims.
                    int index = dimList.indexOf(templateDim);
                    colDimValList.add(dimValList.get(index));
                }
                for (int i = 0; i < colDimList.size(); i += 1) {
                    TemplateDim templateDim = colDimList.get(i);
                    Dimension dimension = systemDimMap.get(templateDim.getDimensionId());
                    // Only dimensions that are both mandatory in the system and visible on the
                    // template are enforced.
                    if (dimension.isMustInput() && templateDim.isVisible()) {
                        Object val = colDimValList.get(i);
                        // Amount dimensions reject only null, so zero is a valid amount; member
                        // dimensions also reject the id 0L as unset.
                        if (dimension.getMemberType() == MemberType.AMOUNT) {
                            if (val == null) {
                                // Rows are zero-based, so a record on row 4 is reported to the
                                // user as row 5.
                                throw new KDBizException(String.format(errorMsg, (reportData.getRow() + 1), dimension.getName()));
                            }
                        } else {
                            if (val == null || val.equals(0L)) {
                                throw new KDBizException(String.format(errorMsg, (reportData.getRow() + 1), dimension.getName()));
                            }
                        }
                        // An empty String value also counts as missing, whatever the member type.
                        if (val instanceof String) {
                            if (EmptyUtil.isEmpty(val.toString())) {
                                throw new KDBizException(String.format(errorMsg, (reportData.getRow() + 1), dimension.getName()));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 报表提交前，校验各种金额值
     *
     * @param report 报表
     */
    public static void checkReportDataAmt(Report report) throws KDBizException {
        //1.初始化数据
        List<ReportData> reportDataList = report.getReportDataList();
        // Delegates with the report's data list; empty or null data passes.
        checkReportDataAmt(reportDataList);
    }

    public static void checkReportDataAmt(List<ReportData> reportDataList) throws KDBizException {
        // 如果没有数据，直接返回
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        // Messages from every failing amount on every record are gathered first, so the user sees
        // all out-of-range cells in one exception.
        StringBuilder sb = new StringBuilder();
        for (ReportData data : reportDataList) {
            // Six amounts are checked per record: plan, original plan, plan reference, reported
            // plan, lock and actual. Each failure appends one line naming the cell and the metric.
            if (!checkAmtRound(data.getPlanAmt())) { // 校验预算数
                sb.append(checkReportDataAmtErrorMsgSuppler(TemplateMetricType.PLANAMT, data).get());
            }
            if (!checkAmtRound(data.getOriginalPlanAmt())) { // 校验原始预算数
                sb.append(checkReportDataAmtErrorMsgSuppler(TemplateMetricType.ORIGINALPLANAMT, data).get());
            }
            if (!checkAmtRound(data.getPlanReferenceAmt())) { // 校验调整参考数
                sb.append(checkReportDataAmtErrorMsgSuppler(TemplateMetricType.PLANREFERENCEAMT, data).get());
            }
            if (!checkAmtRound(data.getReportPlanAmt())) { // 校验申报预算数
                sb.append(checkReportDataAmtErrorMsgSuppler(TemplateMetricType.REPORTPLANAMT, data).get());
            }
            if (!checkAmtRound(data.getLockAmt())) { // 校验冻结数
                sb.append(checkReportDataAmtErrorMsgSuppler(TemplateMetricType.LOCKAMT, data).get());
            }
            if (!checkAmtRound(data.getActAmt())) { // 校验实占实用数
                sb.append(checkReportDataAmtErrorMsgSuppler(TemplateMetricType.ACTMAT, data).get());
            }
        }
        // Throws once, and only if at least one amount failed.
        if (sb.length() > 0) {
            throw new KDBizException(sb.toString());
        }
    }

    /**
     * Null counts as valid. Otherwise the amount must lie strictly between the bounds:
     * 9999999999999.99 passes, while 10000000000000 and -10000000000000 fail.
     */
    public static boolean checkAmtRound(BigDecimal amt) {
        //数值为null时视为合法
        if (Objects.isNull(amt)) {
            return true;
        }
        if (amt.compareTo(MAX_AMT_ROUND) < 0 && amt.compareTo(MIN_AMT_ROUND) > 0) {
            return true;
        }
        return false;
    }

    /**
     * The message is built lazily, but callers call get right away, so each failure produces its
     * line at once.
     */
    private static Supplier<String> checkReportDataAmtErrorMsgSuppler(TemplateMetricType metricType, ReportData reportData) {
        return () -> {
            String errorMsg = ResManager.loadKDString("“%1$s”单元格填报的“%2$s”超出最大数值范围，请确认。\n",
                    "ReportHelper_1", "tmc-fpm-business");
            // xy2Pos turns the record's column and row into a spreadsheet cell position for the
            // message; the second placeholder is the metric's display name.
            return String.format(errorMsg, ExcelUtils.xy2Pos(reportData.getCol(), reportData.getRow()), metricType.getName());
        };
    }

    /**
     * Creates one ReportData per selected cell and fills its dimension lists in this order: page
     * dims, then row dims, then column dims.
     */
    public static List<ReportData> getFixReportSelectedDimCombinationData(CacheCellMeta cellMeta, DynamicObject dataEntity, SpreadSelector spreadSelector, List<String> pageDimFields) {
        // Number of cells in the selection rectangle, bounds included. Example: rows 3 to 4 and
        // columns 5 to 7 give 2 × 3 = 6 records.
        int selectedCellSize = (spreadSelector.getEndRow() - spreadSelector.getStartRow() + 1) * (spreadSelector.getEndCol() - spreadSelector.getStartCol() + 1);
        List<ReportData> reportDataList = new ArrayList<>(selectedCellSize);

        for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
            for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                ReportData reportData = new ReportData();
                reportData.setRow(i);
                reportData.setCol(j);
                // Each record starts with its own empty lists, because the steps below append to
                // them.
                reportData.setDimList(new LinkedList<>());
                reportData.setDimValList(new LinkedList<>());
                reportDataList.add(reportData);
            }
        }

        // Property path from the page member object to its dimension id.
        String dimensionIdProp = String.join(".", "dimension", "id");
        // Levels count only page fields that hold a value, so they stay consecutive from 1 even
        // when a field is empty.
        int level = 1;
        for (String pageDimField : pageDimFields) {
            DynamicObject dy;
            // An empty page field is skipped and adds no dimension to any record.
            if (Objects.isNull(dy = dataEntity.getDynamicObject(pageDimField))) {
                continue;
            }
            TemplateDim currTemplateDim = new TemplateDim();
            currTemplateDim.setDimensionId((Long) dy.getLong(dimensionIdProp));
            currTemplateDim.setLevel(level++);
            currTemplateDim.setLocation(DimLocation.PAGE);
            // All records share this one TemplateDim instance and get the page member's id as the
            // value.
            reportDataList.forEach((reportData) -> {
                reportData.getDimList().add(currTemplateDim);
                reportData.getDimValList().add(dy.getLong("id"));
            });
        }

        // Row dims go in before column dims; this order fixes each dimension's position in the
        // lists.
        setSelectedRowOrColDimCombination(reportDataList, DimLocation.ROW, cellMeta);

        setSelectedRowOrColDimCombination(reportDataList, DimLocation.COL, cellMeta);

        return reportDataList;
    }

    /**
     * 获取所选区域行/列维度组合数据
     */
    private static void setSelectedRowOrColDimCombination(List<ReportData> reportDataList, DimLocation dimLocation, CacheCellMeta cellMeta) {
        Map<Long, TemplateDim> templateDimMap = new HashMap<>(8, 1.0f);
        Queue<ReportCalcValTreeNode> queue = new LinkedList<>();
        // Selection span along the chosen axis. getAsInt throws NoSuchElementException on an empty
        // list, so at least one selected cell is required.
        final int minIdx = dimLocation == DimLocation.ROW
                ? reportDataList.stream().mapToInt(ReportData::getRow).min().getAsInt()
                : reportDataList.stream().mapToInt(ReportData::getCol).min().getAsInt();
        final int maxIdx = dimLocation == DimLocation.ROW
                ? reportDataList.stream().mapToInt(ReportData::getRow).max().getAsInt()
                : reportDataList.stream().mapToInt(ReportData::getCol).max().getAsInt();
        // Traversal starts from the root's children; the root itself is not checked for a value.
        queue.addAll(dimLocation == DimLocation.ROW ?
                cellMeta.getRowDimTree().getRoot().getChildren()
                : cellMeta.getColDimTree().getRoot().getChildren());

        // 广度优先遍历
        while (!queue.isEmpty()) {
            // Handles the tree one level at a time, so a deeper node for the same dimension is
            // processed after its ancestor and its value overwrites the ancestor's.
            int size = queue.size();
            for (int i = 0; i < size; i++) {
                ReportCalcValTreeNode curr = queue.poll();
                int startIdx = dimLocation == DimLocation.ROW ? curr.getCalcVal().getStartRow() : curr.getCalcVal().getStartCol();
                int endIdx = dimLocation == DimLocation.ROW ? curr.getCalcVal().getEndRow() : curr.getCalcVal().getEndCol();
                // A node counts only when its span [startIdx, endIdx] overlaps the selection span.
                // Example: with selected rows 5 to 8, a node covering 8 to 12 overlaps, and one
                // covering 9 to 12 does not.
                if (maxIdx >= startIdx && minIdx <= endIdx) {
                    // 特殊单元格不处理
                    if (curr.getCalcVal().isReferenceCell()
                            || curr.getCalcVal().isSummary()
                            || curr.getCalcVal().isRemarkCell()
                            || curr.getCalcVal().isMetric()) {
                        // Reference, summary, remark and metric nodes are skipped together with
                        // their whole subtree, because their children are never queued.
                        continue;
                    }
                    // Only overlapping nodes queue their children, so branches outside the
                    // selection are cut off.
                    if (!EmptyUtil.isEmpty(curr.getChildren())) {
                        queue.addAll(curr.getChildren());
                    }

                    // A node without a value adds no dimension, but its children have already been
                    // queued and are still walked.
                    if (Objects.nonNull(curr.getCalcVal().getValue())) {
                        Long dimensionId = curr.getCalcVal().getDimensionId();
                        // One TemplateDim per dimension id, created on first use and shared by
                        // every record that needs it within this call.
                        Supplier<TemplateDim> templateDimSupplier = () ->
                                templateDimMap.computeIfAbsent(dimensionId, (key) -> {
                                    TemplateDim templateDim = new TemplateDim();
                                    templateDim.setDimensionId(key);
                                    templateDim.setLocation(dimLocation);
                                    return templateDim;
                                });
                        // Only records whose row or column index lies inside this node's span get
                        // its value.
                        reportDataList.stream()
                                .filter((reportData) -> {
                                    int idx = dimLocation == DimLocation.ROW ? reportData.getRow() : reportData.getCol();
                                    return idx >= startIdx && idx <= endIdx;
                                })
                                .forEach((reportData) -> {
                                    List<TemplateDim> dimList = reportData.getDimList();
                                    List<Object> dimValList = reportData.getDimValList();
                                    // Looks for an existing slot for this dimension in the record,
                                    // which an ancestor node or an earlier pass may already have
                                    // filled.
                                    OptionalInt currTemplateDimIdxOpt = IntStream.range(0, dimList.size())
                                            .filter((idx) -> dimList.get(idx).getDimensionId().equals(dimensionId))
                                            .findAny();
                                    if (currTemplateDimIdxOpt.isPresent()) {
                                        // Existing slot: overwrite it, so the deepest node
                                        // covering the cell sets the final value.
                                        dimValList.set(currTemplateDimIdxOpt.getAsInt(), curr.getCalcVal().getValue());
                                    } else {
                                        // No slot yet: append the shared dimension and its value
                                        // at the end of both lists, keeping the two lists aligned.
                                        TemplateDim templateDim = templateDimSupplier.get();
                                        dimList.add(templateDim);
                                        dimValList.add(curr.getCalcVal().getValue());
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * Returns a predicate that is true when a column lies in the inclusive span of any summary
     * node. The spans are captured once here; each call scans them in a loop.
     */
    public static IntPredicate getSummaryColPredicate(List<ReportCalcValTreeNode> allColDimTreeNode) {
        List<int[]> summaryColInterval = allColDimTreeNode.stream()
                .filter((calcValTreeNode -> calcValTreeNode.isSummary()))
                .map((calcValTreeNode ->
                        new int[] {calcValTreeNode.getCalcVal().getStartCol(), calcValTreeNode.getCalcVal().getEndCol()}))
                .collect(Collectors.toList());
        return (col) -> summaryColInterval.stream().anyMatch((interval) -> interval[0] <= col && col <= interval[1]);
    }

    /**
     * Row counterpart of getSummaryColPredicate. Example: summary spans [3,5] and [9,9] accept
     * rows 3, 4, 5 and 9 and reject row 6.
     */
    public static IntPredicate getSummaryRowPredicate(List<ReportCalcValTreeNode> allRowDimTreeNode) {
        List<int[]> summaryColInterval = allRowDimTreeNode.stream()
                .filter((calcValTreeNode -> calcValTreeNode.isSummary()))
                .map((calcValTreeNode ->
                        new int[] {calcValTreeNode.getCalcVal().getStartRow(), calcValTreeNode.getCalcVal().getEndRow()}))
                .collect(Collectors.toList());
        return (row) -> summaryColInterval.stream().anyMatch((interval) -> interval[0] <= row && row <= interval[1]);
    }

    /**
     * True when a column lies inside any remark node's inclusive column span.
     */
    public static IntPredicate getRemarkColPredicate(List<ReportCalcValTreeNode> allColDimTreeNode) {
        List<int[]> remarkColInterval = allColDimTreeNode.stream()
                .filter((calcValTreeNode -> calcValTreeNode.isRemark()))
                .map((calcValTreeNode ->
                        new int[] {calcValTreeNode.getCalcVal().getStartCol(), calcValTreeNode.getCalcVal().getEndCol()}))
                .collect(Collectors.toList());
        return (col) -> remarkColInterval.stream().anyMatch((interval) -> interval[0] <= col && col <= interval[1]);
    }

    /**
     * True when a column lies inside the span of any node that is not a reference cell; a column
     * covered only by reference nodes gives false.
     */
    public static IntPredicate getNoneReferenceColPredicate(List<ReportCalcValTreeNode> allColDimTreeNode) {
        List<int[]> noneReferencePeriodColInterval = allColDimTreeNode.stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .filter((reportCalcVal -> !reportCalcVal.isReferenceCell()))
                .map((reportCalcVal ->
                        new int[] {reportCalcVal.getStartCol(), reportCalcVal.getEndCol()}))
                .collect(Collectors.toList());
        return (col) -> noneReferencePeriodColInterval.stream().anyMatch((interval) -> interval[0] <= col && col <= interval[1]);
    }

    /**
     * Returns a predicate that is true for columns outside every column span of a plan, lock or
     * actual amount metric node, which are the only metric columns allowed for the linked
     * execution record lookup.
     */
    public static IntPredicate getIllegalMetricColPredicate4LinkSearchExecRecord(FundPlanSystem fundPlanSystem, List<ReportCalcValTreeNode> allColDimTreeNode) {
        // The three metric type codes that are allowed.
        Set<String> allowSearchMetricTypeSet = new HashSet<String>(4, 1.0f);
        allowSearchMetricTypeSet.add(TemplateMetricType.PLANAMT.getCode());
        allowSearchMetricTypeSet.add(TemplateMetricType.LOCKAMT.getCode());
        allowSearchMetricTypeSet.add(TemplateMetricType.ACTMAT.getCode());
        // Ids of the system's metric members whose template metric type is one of the three
        // allowed codes.
        Set<Long> metricMemberIdSet = fundPlanSystem.getMainDimensionByDimType(DimensionType.METRIC)
                .getAllDimMemberList(MetricMember.class).stream()
                .filter(metricMember -> allowSearchMetricTypeSet.contains(metricMember.getTemplateMetricType().getCode()))
                .map(MetricMember::getId)
                .collect(Collectors.toSet());
        // A column node qualifies when its value is one of those member ids.
        List<int[]> metricColInterval = allColDimTreeNode.stream()
                .filter((calcValTreeNode -> metricMemberIdSet.contains(calcValTreeNode.getValue())))
                .map((calcValTreeNode ->
                        new int[] {calcValTreeNode.getCalcVal().getStartCol(), calcValTreeNode.getCalcVal().getEndCol()}))
                .collect(Collectors.toList());
        // noneMatch flags a column that falls in no allowed metric span; if no node qualifies,
        // every column is flagged.
        return (col) -> metricColInterval.stream().noneMatch((interval) -> interval[0] <= col && col <= interval[1]);
    }

    /**
     * Ids from getAllPeriodMember without the reference period; any repeated id collapses in the
     * set.
     */
    public static Set<Long> getAllPeriodMemberIds(Report report) {
        return getAllPeriodMember(report).stream()
                .map(PeriodMember::getId)
                .collect(Collectors.toSet());
    }

    public static List<PeriodMember> getAllPeriodMember(Report report) {
        // Same as the two-argument form with the reference period left out.
        return getAllPeriodMember(report, false);
    }

   /**
    *  获取所有的期间列表
    * <p>
    *  needReference 为 true 且存在引用期间时，补齐引用期间
    */
    public static List<PeriodMember> getAllPeriodMember(Report report, boolean needReference) {
        // Works on a new list, so the additions below never touch the report's own period list.
        List<PeriodMember> periodMembers = Lists.newArrayList(report.getPeriodMemberList());

        // 若补齐引用期间
        if (needReference && Objects.nonNull(report.getReferencePeriodMember())) {
            periodMembers.add(report.getReferencePeriodMember());
        }

        // The size check runs after the reference period may have been added. A single period is
        // followed by the current period's detail periods. Example: one month with three detail
        // weeks gives four members.
        if (periodMembers.size() == 1) {
            periodMembers.addAll(report.getCurrentReportPeriodDetail());
            return periodMembers;
        }

        // With more than one period, what gets appended depends on the report period type.
        ReportPeriodType reportPeriodType = report.getReportPeriodType();

        // 若没有明细期间，无需处理
        if (Objects.isNull(reportPeriodType.getDetailPeriodType())) {
            // No detail period type: the list is returned without detail periods.
            return periodMembers;
        }

        // 若滚动时包含明细期间，滚动期间不止当前期间
        if (report.isRollContainsDetail()) {
            // Rolling includes detail: every child of every roll period is appended after the roll
            // periods themselves.
            periodMembers.addAll(report.getPeriodMemberList().stream()
                            .map(PeriodMember::getAllChildMember)
                            .flatMap(Collection::stream)
                            .map(PeriodMember.class::cast)
                            .collect(Collectors.toList()));
            return periodMembers;
        }

        // 若滚动时不包含明细期间，滚动期间即当前期间
        periodMembers.addAll(report.getCurrentReportPeriodDetail());
        // Otherwise only the current period's detail periods are appended after the periods
        // already in the list.
        return periodMembers;
    }

    /**
     * The detail period with the earliest start date, or the current period itself when there are
     * no detail periods.
     */
    public static PeriodMember getFirstPeriod(Report report) {
        List<PeriodMember> currentReportPeriodDetail = report.getCurrentReportPeriodDetail();
        if (EmptyUtil.isEmpty(currentReportPeriodDetail)) {
            return report.getCurrentReportPeriod();
        } else {
            return currentReportPeriodDetail.stream()
                    .min(Comparator.comparing(PeriodMember::getStartDate))
                    .orElse(null);
        }
    }

    /**
     * Detail periods when there are any, else a one-element list holding the current period.
     */
    public static List<PeriodMember> getReportPeriod(Report report) {
        List<PeriodMember> currentReportPeriodDetail = report.getCurrentReportPeriodDetail();
        if (EmptyUtil.isEmpty(currentReportPeriodDetail)) {
            return Collections.singletonList(report.getCurrentReportPeriod());
        }
        return currentReportPeriodDetail;
    }

    /**
     * Uses the roll periods' children only when the period type has detail periods and rolling
     * includes them; otherwise returns the same as getReportPeriod.
     */
    public static List<PeriodMember> getReportPeriodAndRollPeriod(Report report) {
        List<PeriodMember> currentReportPeriod = getReportPeriod(report);
        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        if (Objects.isNull(reportPeriodType.getDetailPeriodType())) {
            return currentReportPeriod;
        }
        if (!report.isRollContainsDetail()) {
            return currentReportPeriod;
        }
        // The result holds the children only, not the roll periods themselves.
        return report.getPeriodMemberList().stream()
                .map(PeriodMember::getAllChildMember)
                .flatMap(Collection::stream)
                .map(PeriodMember.class::cast)
                .collect(Collectors.toList());

    }

    /**
     * Current period first, followed by its detail periods when there are any.
     */
    public static List<PeriodMember> getCurrentPeriodWithDetail(Report report) {
        List<PeriodMember> periodMemberList = new ArrayList<>(8);
        periodMemberList.add(report.getCurrentReportPeriod());
        List<PeriodMember> currentReportPeriodDetail = report.getCurrentReportPeriodDetail();
        if (!EmptyUtil.isEmpty(currentReportPeriodDetail)) {
            periodMemberList.addAll(currentReportPeriodDetail);
        }
        return periodMemberList;
    }

    /**
     * 数据是否为辅助维度数据
     */
    public static boolean isAuxiliaryInfo(List<TemplateDim> dataDimList, List<TemplateDim> allTemplateDim) {
        // 通过比较模板维度类型次数以及数据维度行列排序次数大小
        // 模板维度类型少于行列排序次数，则为辅助维度数据，反之为明细报表数据
        long templateMainDimSize = allTemplateDim.stream().filter(Objects::nonNull)
                .filter((item) -> Objects.nonNull(item.getDimType()))
                .filter((item) -> item.getDimType().isMainDimensionType()).count();
        // Counts main dimension types in the record's dims the same way as for the template; null
        // dims and null types are ignored on both sides. Example: a template with 5 main dims and
        // a record with 3 gives true.
        long dataMainDimSize = dataDimList.stream().filter(Objects::nonNull)
                .filter((item) -> Objects.nonNull(item.getDimType()))
                .filter((item) -> item.getDimType().isMainDimensionType()).count();
        // An equal or larger count means a full detail record, not auxiliary data.
        return dataMainDimSize < templateMainDimSize;
    }

    /**
     * For detail templates, returns the page dimension ids and, for each page value combination,
     * the highest data row already in use; any other template type gets an empty list and an empty
     * map.
     */
    public static Pair<List<Long>, Map<String, Integer>> getDetailReportPageDimListAndDataMaxRowMap(Report report, ReportTemplate template, FundPlanSystem fundPlanSystem) {
        if (template.getTemplateType() != TemplateType.DETAIL) {
            return Pair.of(new ArrayList<>(0), Maps.newHashMapWithExpectedSize(0));
        }
        // Left holds the page dimension ids; right holds every combination of their member values,
        // each aligned with those ids.
        Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = template.buildPageDimAndValGroup();

        // The report's index answers the per-page lookups below.
        QueryIndexInfo<Object, ReportData> queryIndexInfo = report.getQueryIndexInfo(fundPlanSystem);

        Map<String, Integer> pageDataMaxRowMap = Maps.newHashMapWithExpectedSize(8);

        List<Long> pageDimIdList = pageDimAndValGroup.getLeft();
        List<List<Long>> pageDimValGroupList = pageDimAndValGroup.getRight();
        for (List<Long> pageDimValList : pageDimValGroupList) {
            // The index lookup takes Object values, so each Long list is copied into a
            // List<Object>.
            List<Object> collect = pageDimValList.stream().map((item) -> item).collect(Collectors.toList());
            DimensionInfoBean dimensionInfoBean = DimensionInfoBean.of(pageDimIdList, collect);
            Optional<Integer> singlePageMaxRowOpt =
                    queryIndexInfo.findList(dimensionInfoBean).stream().map(ReportData::getRow).max(Integer::compareTo);

            // A page with no data reports the row just above its first data row. Example: 2 total
            // rows and a data start row of 5 give a first row of 7, so 6 is stored and the first
            // new record lands on 7.
            int currMaxRow = singlePageMaxRowOpt.orElseGet(() -> {
                        boolean hasDetailPeriod = report.getReportPeriodType().getDetailPeriodType() != null;
                        int pageDataStartRow = report.getTemplate().getTotalRow() + report.getTemplate().getDataStartRow(hasDetailPeriod);
                        return pageDataStartRow - 1;
                    })
                    .intValue();

            // Page key joins the member ids with '#', for example 101#202; the adjust helpers
            // below build keys the same way.
            String pageDimValStr = String.join("#", pageDimValList.stream().map(Object::toString).collect(Collectors.toList()));
            pageDataMaxRowMap.put(pageDimValStr, currMaxRow);
        }
        return Pair.of(pageDimIdList, pageDataMaxRowMap);
    }

    /**
     * First free row on an empty page of an adjust report. Example: data start row 5 and 2 total
     * rows give 8.
     */
    public static int getAdjustReportEmptyPageDataStartRow(Report originalReport, ReportTemplate originalReportTemplate) {
        boolean hasDetailPeriod = originalReport.getReportPeriodType().getDetailPeriodType() != null;
        return originalReportTemplate.getDataStartRow(hasDetailPeriod) +
                originalReportTemplate.getTotalRow() + 1;
    }

    /**
     * 计算调整明细表单各页数据开始行（即最新的数据行）集合，该集合用于调整后数据域行重置
     */
    public static Map<String, Integer> calcAdjustDetailReportPageDimDataStartRowMap(Report originalReport,
                                                                                    ReportTemplate originalReportTemplate,
                                                                                    Set<Long> changeReportPeriodIdSet) {
        // Only detail templates get per-page start rows.
        if (originalReportTemplate.getTemplateType() != TemplateType.DETAIL) {
            return new HashMap<>(0);
        }
        Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = originalReportTemplate.buildPageDimAndValGroup();
        Map<String, Integer> pageDataStartRowMap = new HashMap<>(8);
        // 空数据集时，数据区起始行数
        int emptyPageDataStartRow = getAdjustReportEmptyPageDataStartRow(originalReport, originalReportTemplate);
        // findAny().get() throws NoSuchElementException when the template has no period dimension,
        // so a detail template must have one.
        Long periodDimId = originalReportTemplate.getAllTemplateDim().stream()
                .filter(tpl -> tpl.getDimType().isPeriodDim())
                .map(TemplateDim::getDimensionId)
                .findAny().get();

        List<Long> pageDimIdList = pageDimAndValGroup.getLeft();
        List<List<Long>> pageDimValGroupList = pageDimAndValGroup.getRight();
        for (List<Long> pageDimValList : pageDimValGroupList) {
            // Same '#'-joined page key as getDetailReportPageDimListAndDataMaxRowMap.
            String pageDimValStr = String.join("#", pageDimValList.stream().map(String::valueOf).collect(Collectors.toList()));
            List<Object> collect = pageDimValList.stream().map((item) -> item).collect(Collectors.toList());

            List<ReportData> pageExistDataList = originalReport.getReportDataByDimInfo(pageDimIdList, collect);
            // A page without data starts at the empty-page start row.
            if (EmptyUtil.isEmpty(pageExistDataList)) {
                pageDataStartRowMap.put(pageDimValStr, emptyPageDataStartRow);
                continue;
            }
            int dataStartRow = emptyPageDataStartRow;
            // 获取该页数据区最大的行
            for (ReportData reportData : pageExistDataList) {
                // Auxiliary records and records outside the changed periods never move the start
                // row.
                if (reportData.isAuxiliaryInfo()) {
                    continue;
                }
                // The period value must be a Long member id, or the cast fails.
                Long periodMemberId = (Long) reportData.getDimValByDimensionId(periodDimId);
                if (!changeReportPeriodIdSet.contains(periodMemberId)) {
                    continue;
                }
                // Start row moves to two rows past the highest matching record. Example:
                // empty-page start 8 and a record on row 10 give 12, while a record on row 5
                // leaves 8.
                dataStartRow = Math.max(dataStartRow, reportData.getRow() + 2);
            }
            pageDataStartRowMap.put(pageDimValStr, dataStartRow);
        }

        return pageDataStartRowMap;
    }

    /**
     * 调整后的明细报表数据域行重新计算
     */
    public static void resetAdjustDetailReportRow(PlanChangeReport planChangeReport, Report originalReport) {
        // Only detail templates with change data are renumbered.
        ReportTemplate reportTemplate = originalReport.getTemplate();
        if (reportTemplate.getTemplateType() != TemplateType.DETAIL) {
            return;
        }
        if (EmptyUtil.isEmpty(planChangeReport.getReportDataList())) {
            return;
        }
        // 空数据集时，数据区起始行数
        int emptyPageDataStartRow = getAdjustReportEmptyPageDataStartRow(originalReport, originalReport.getTemplate());

        Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = reportTemplate.buildPageDimAndValGroup();
        List<Long> pageDimIdList = pageDimAndValGroup.getLeft();
        List<List<Long>> pageDimValGroupList = pageDimAndValGroup.getRight();
        for (List<Long> pageDimValList : pageDimValGroupList) {
            List<Object> pageDimValObjList = pageDimValList.stream().map((item) -> item).collect(Collectors.toList());
            // Records of this page taken from the change report, not the original report.
            List<ReportData> pageReportDataList = planChangeReport.getReportDataByDimInfo(pageDimIdList, pageDimValObjList);

            if (EmptyUtil.isEmpty(pageReportDataList)) {
                continue;
            }

            // Rows above the empty-page start are left untouched. The rest are grouped by old row
            // in ascending order, and records inside a row keep their original order.
            TreeMap<Integer, List<ReportData>> sortedMap =
                    pageReportDataList.stream()
                            .filter((rd) -> rd.getRow() >= emptyPageDataStartRow)
                            .collect(Collectors.groupingBy(ReportData::getRow, TreeMap::new, Collectors.toCollection(LinkedList::new)));

            // Rows are packed from the start row with gaps removed. Example: start 8 and old rows
            // 9, 9, 12, 15 become 8, 8, 9, 10.
            int dataStartRow = emptyPageDataStartRow;
            for (Map.Entry<Integer, List<ReportData>> entry : sortedMap.entrySet()) {
                List<ReportData> dataList = entry.getValue();
                for (ReportData data : dataList) {
                    data.setRow(dataStartRow);
                    // Marked dirty so the new row is saved.
                    data.setDirty(Boolean.TRUE);
                }
                dataStartRow++;
            }
        }
    }

    /**
     * 是否需要刷新当前模板的所有科目借贷方向
     * <p>
     * 条件：模板列上同时存在「科目」、「科目的借贷方向」 两种维度类型的维度
     *
     * @param reportTemplate
     * @return 返回当前模板列上的维度为科目的科目维度ID
     */
    public static Optional<Long> getSubjectDimIdIfNeedUpdateSubjectFlow(ReportTemplate reportTemplate) {
        // When several column dims share a type, the last one in column order is kept.
        TemplateDim subjectColTempDim = null;
        TemplateDim subjectFlowColTempDim = null;

        List<TemplateDim> templateColDimList = reportTemplate.getColDimList();
        for (TemplateDim templateDim : templateColDimList) {
            if (templateDim.getDimType() == DimensionType.SUBJECTS) {
                subjectColTempDim = templateDim;
            }
            if (templateDim.getDimType() == DimensionType.ACCOUNTTYPE) {
                subjectFlowColTempDim = templateDim;
            }
        }

        // Both types must be on the columns; a null subject dimension id also gives an empty
        // result.
        if (subjectColTempDim != null && subjectFlowColTempDim != null) {
            Long dimensionId = subjectColTempDim.getDimensionId();

            return dimensionId == null ? Optional.empty() : Optional.of(dimensionId);
        }
        return Optional.empty();
    }

    /**
     * 获取列维度树「科目维度」所在列索引，用以后续编辑时刷新所有科目借贷方向
     *
     * @param reportTemplate
     * @param colDimTree
     * @return 小于0，不需要更新科目借贷方向
     */
    public static int getSubjectColIfNeedUpdateSubjectFlow(ReportTemplate reportTemplate, ReportCalcTree colDimTree) {
        // -1 when the template does not have both column types.
        Optional<Long> subjectDimIdOpt = getSubjectDimIdIfNeedUpdateSubjectFlow(reportTemplate);
        if (!subjectDimIdOpt.isPresent()) {
            return -1;
        }
        Long subjectDimId = subjectDimIdOpt.get();
        // Searches the column tree's leaves for the subject dimension and returns the column of
        // the first match found.
        Optional<ReportCalcVal> subjectCalcValOpt = colDimTree.getLeafList().stream()
                .map((calcValTreeNode) -> calcValTreeNode.getCalcVal())
                .filter((reportCalcVal) -> Objects.equals(subjectDimId, reportCalcVal.getDimensionId()))
                .findAny();
        if (subjectCalcValOpt.isPresent()) {
            return subjectCalcValOpt.get().getCol();
        }
        return -1;
    }

    public static void sortDetailReportDataRowByDim(ReportTemplate reportTemplate, List<ReportData> reportDataList,
                                                    FundPlanSystem system) {
        // Passes no index, so the full form builds one from the data.
        sortDetailReportDataRowByDim(reportTemplate, reportDataList, system, null);
    }

    /**
     * 明细报表各明细数据重排序行
     *
     * @param reportTemplate   明细模板
     * @param reportDataList   明细数据集合
     */
    public static void sortDetailReportDataRowByDim(ReportTemplate reportTemplate, List<ReportData> reportDataList,
                                                    FundPlanSystem system, QueryIndexInfo<Object, ReportData> queryIndexInfo) {
        // Only detail templates with data are sorted, and only when some record is not auxiliary.
        if (!reportTemplate.getTemplateType().isDetail() || EmptyUtil.isEmpty(reportDataList)) {
            return;
        }

        if (reportDataList.stream().allMatch(ReportData::isAuxiliaryInfo)) {
            return;
        }

        // The default index covers non-auxiliary records only, so auxiliary records are never
        // moved here.
        queryIndexInfo = queryIndexInfo != null ? queryIndexInfo :
                QueryIndexInfoMapGenerator.buildReportDataIndex(reportDataList, system, rd -> !rd.isAuxiliaryInfo());

        // 排序逻辑：组织 -> 期间 -> 科目 -> 币种
        // LinkedHashMap用于记录排序优先级顺序
        LinkedHashMap<Long, Integer> sortDimId2IdxMap = new LinkedHashMap<>(4, 1.0f);

        // Sort priority is org, then period, then subject, then currency; the LinkedHashMap's
        // insertion order keeps this priority.
        List<DimensionType> sortDimTypeList = Arrays.asList(
                DimensionType.ORG,
                DimensionType.PERIOD,
                DimensionType.SUBJECTS,
                DimensionType.CURRENCY
        );

        // Each of the system's matching main dimension ids is seeded with -1 until its position is
        // known.
        sortDimTypeList.forEach(dimensionType -> {
            Integer previousIdx = sortDimId2IdxMap.put(system.getMainDimensionByDimType(dimensionType).getId(), -1);
        });

        // Dimension positions come from one non-auxiliary record, so all non-auxiliary records
        // must share that dimension order.
        Optional<ReportData> reportDataOpt = reportDataList.stream().filter(rd -> !rd.isAuxiliaryInfo()).findAny();
        if (!reportDataOpt.isPresent()) {
            return;
        }

        List<TemplateDim> tplDimList = reportDataOpt.get().getDimList();

        // 找出需要排序的维度id对应下标
        IntStream.range(0, tplDimList.size())
                .filter(i -> sortDimId2IdxMap.containsKey(tplDimList.get(i).getDimensionId()))
                .forEach(i -> {
                    // Replaces the placeholder with the dimension's index in the value list; put
                    // on an existing key keeps its place, so the priority order is unchanged.
                    Integer previousIdx = sortDimId2IdxMap.put(tplDimList.get(i).getDimensionId(), i);
                });


        // Member lookup across the sort dimensions only; a repeated member id keeps the first
        // member.
        Map<Long, DimMember> memberId2DimMemberMap =
                system.getDimList().stream().filter(dim -> sortDimId2IdxMap.containsKey(dim.getId()))
                .map(Dimension::getAllDimMemberList).flatMap(Collection::stream)
                        .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));


        // Sorting and renumbering happen separately for each page value combination.
        Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = reportTemplate.buildPageDimAndValGroup();
        List<Long> pageDimIdList = pageDimAndValGroup.getLeft();
        // Page dimensions are the same for every record of a page, so they are skipped when
        // comparing.
        Set<Long> pageDimIdSet = new HashSet<>(pageDimIdList);
        List<List<Long>> pageDimValGroupList = pageDimAndValGroup.getRight();

        for (List<Long> pageDimValList : pageDimValGroupList) {
            List<Object> pageDimValObjList = pageDimValList.stream().map((item) -> item).collect(Collectors.toList());
            DimensionInfoBean pageDimInfoBean = DimensionInfoBean.of(pageDimIdList, pageDimValObjList);
            // Records of this page from the index.
            List<ReportData> pageReportDataList = queryIndexInfo.findList(pageDimInfoBean);

            if (EmptyUtil.isEmpty(pageReportDataList)) {
                continue;
            }

            // Compares two records one dimension at a time, in priority order, by member sort
            // code; the first difference decides. Sorting a list's stream is stable, so ties keep
            // their earlier order.
            List<ReportData> sortReportDataList =
                    pageReportDataList.stream().sorted((rd1, rd2) -> {
                                for (Map.Entry<Long, Integer> entry : sortDimId2IdxMap.entrySet()) {
                                    Long dimId = entry.getKey();
                                    // 页签已过滤同页签下的数据
                                    if(pageDimIdSet.contains(dimId)){
                                        continue;
                                    }

                                    int idx = entry.getValue();
                                    Long rd1CurrDimVal = (Long) rd1.getDimValList().get(idx);
                                    Long rd2CurrDimVal = (Long) rd2.getDimValList().get(idx);

                                    DimMember dimMember1 = memberId2DimMemberMap.get(rd1CurrDimVal);
                                    DimMember dimMember2 = memberId2DimMemberMap.get(rd2CurrDimVal);

                                    int compareVal = dimMember1.getSortCode().compareTo(dimMember2.getSortCode());
                                    if (!NumberUtils.equalsZero(compareVal)) {
                                        return compareVal;
                                    }
                                }
                                return 0;
                            })
                            .collect(Collectors.toList());

            // New rows start at the page's smallest existing row, so the page keeps its position.
            int minRow = sortReportDataList.stream().mapToInt(ReportData::getRow).min().orElse(0);

            // 重新排下行数
            int preReportDataOldRow = -1;
            // Records that shared an old row and stay next to each other after sorting keep
            // sharing a new row. Example: sorted old rows 12, 10, 10, 11 with minimum 10 become
            // 10, 11, 11, 12.
            int offset = -1;
            for (ReportData reportData : sortReportDataList) {
                if (preReportDataOldRow != reportData.getRow()) {
                    offset++;
                }
                preReportDataOldRow = reportData.getRow();
                reportData.setRow(minRow + offset);
                reportData.setDirty(Boolean.TRUE);
            }
        }

    }

    /**
     * Renumbers rows, then clears the dirty flag on every record, including records the reset
     * never touched.
     */
    public static void resetDetailReportRowWithoutDirtyFlag(Report report, FundPlanSystem system) {
        resetDetailReportRow(report, system);
        if (report != null && !EmptyUtil.isEmpty(report.getReportDataList()))  {
            report.getReportDataList().forEach(data -> data.setDirty(Boolean.FALSE));
        }
    }

    public static void resetDetailReportRow(Report report, FundPlanSystem system) {
        // Passes no index, so the full form builds one from all records.
        resetDetailReportRow(report, system, null);
    }

    /**
     * 明细表各明细数据重排序行
     *
     * @param report 需要重排行的明细表
     */
    public static void resetDetailReportRow(Report report, FundPlanSystem system, QueryIndexInfo<Object, ReportData> queryIndexInfo) {
        // Returns without changes on any missing input or when the template is not a detail
        // template.
        if (report == null || EmptyUtil.isEmpty(report.getReportDataList()) || report.getTemplate() == null ||
                report.getTemplate().getTemplateType() == null || !report.getTemplate().getTemplateType().isDetail() ||
                system == null || report.getReportPeriodType() == null) {
            return;
        }
        // The default index includes auxiliary records as well, unlike the one built in
        // sortDetailReportDataRowByDim.
        queryIndexInfo = queryIndexInfo != null ? queryIndexInfo :
                QueryIndexInfoMapGenerator.buildReportDataIndex(report.getReportDataList(), system, rd -> true);

        Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = report.getTemplate().buildPageDimAndValGroup();
        List<Long> pageDimIdList = pageDimAndValGroup.getLeft();
        List<List<Long>> pageDimValGroupList = pageDimAndValGroup.getRight();

        boolean hasDetailPeriod = report.getReportPeriodType().getDetailPeriodType() != null;
        // First data row of each page: total rows plus the template's data start row, which
        // depends on whether detail periods exist. Example: 1 total row and a data start of 4 give
        // 5.
        int pageDataStartRow = report.getTemplate().getTotalRow() + report.getTemplate().getDataStartRow(hasDetailPeriod);

        for (List<Long> pageDimValList : pageDimValGroupList) {
            List<Object> pageDimValObjList = pageDimValList.stream().map((item) -> item).collect(Collectors.toList());
            DimensionInfoBean pageDimInfoBean = DimensionInfoBean.of(pageDimIdList, pageDimValObjList);
            List<ReportData> pageReportDataList = queryIndexInfo.findList(pageDimInfoBean);

            if (EmptyUtil.isEmpty(pageReportDataList)) {
                continue;
            }

            // Records on row 0 stay where they are; the others are grouped by old row in ascending
            // order.
            Map<Integer, List<ReportData>> sortedRowMap =
                    pageReportDataList.stream()
                            .filter(item -> item.getRow() > 0)
                            .collect(Collectors.groupingBy(ReportData::getRow, TreeMap::new, Collectors.toCollection(LinkedList::new)));

            // Rows are packed consecutively from the page start. Example: start 5 and old rows 7,
            // 7, 20 become 5, 5, 6.
            int line = pageDataStartRow;
            for (Map.Entry<Integer, List<ReportData>> entry : sortedRowMap.entrySet()) {
                List<ReportData> dataList = entry.getValue();
                for (ReportData data : dataList) {
                    data.setRow(line);
                    data.setDirty(Boolean.TRUE);
                }
                line++;
            }
        }
    }

    /**
     * Collects, for each row, the Long member ids held in cells that are data-dimension F7 widgets
     * bound to fpm_member; a row with no such cell has no entry in the map.
     */
    public static Map<Integer, List<Long>> createDetailReportPerRowMainDimValMap(Book book) {
        Sheet sheet = book.getSheet();
        // Capacity hint only: the number of arrays in the sheet's cell grid.
        Map<Integer, List<Long>> perRowMainDimValMap = new HashMap<>(sheet.getTwoDimCoord().length);
        Predicate<Cell> mainDimValCellPredicate =
                (cell) -> EmptyUtil.isNoEmpty(cell) &&
                        CellDimTypeEnum.DATADIMS == cell.getCellDimType() &&
                        cell.getValue() instanceof Long &&
                        CellTypeEnum.F7WIDGET == cell.getCellType() &&
                        Objects.equals("fpm_member", cell.getWidgetValue());

        // Ids are appended in the scan order of the sheet's two-dimensional cell array.
        for (Cell[] colArray : sheet.getTwoDimCoord()) {
            for (Cell col : colArray) {
                if (mainDimValCellPredicate.test(col)) {
                    List<Long> mainDimValList =
                            perRowMainDimValMap.computeIfAbsent(col.getRow(),
                                    (val) -> new ArrayList<>(7));
                    mainDimValList.add((Long) col.getValue());
                }
            }

        }

        return perRowMainDimValMap;
    }

    /**
     * Builds the period member ids used as a filter: children of the current period, plus roll
     * periods, depending on the period type.
     */
    public static List<Long> getPeriodFilterMemberIdList(FundPlanSystem system, TemplateDim periodTplDim, Long periodTypeId) {
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(periodTypeId);
        Dimension periodDim = system.getMainDimensionByDimensionId(periodTplDim.getDimensionId());

        Set<Long> memberScopeSet = new HashSet<>(periodTplDim.getMemberScope());

        // Members inside the template dim's scope, sorted by start date; the earliest is taken as
        // the current period.
        List<PeriodMember> periodMemberList = periodDim.getAllDimMemberList().stream()
                .filter((item) -> memberScopeSet.contains(item.getId()))
                .map((PeriodMember.class::cast))
                .sorted(Comparator.comparing(PeriodMember::getStartDate))
                .collect(Collectors.toList());

        // get(0) throws IndexOutOfBoundsException when the scope holds no period member.
        PeriodMember periodMember = periodMemberList.get(0);

        List<PeriodMember> memberList = periodMemberList;
        List<Long> rollPeriodMembers = new ArrayList<>(0);
        // When rolling excludes detail periods, only the current period is expanded, and the later
        // roll periods are added by their own ids.
        if (!reportPeriodType.isRollIncludeDetailPeriod()) {
            memberList = Collections.singletonList(periodMember);
            rollPeriodMembers = periodMemberList.subList(1, periodMemberList.size()).stream()
                    .map(DimMember::getId)
                    .collect(Collectors.toList());
        }

        // No detail period type gives just the current period's id; otherwise the children of
        // every period in memberList are used. Example: scope P1, P2, P3 without rolling detail
        // gives P1's children, then P2 and P3.
        List<Long> curPeriodChildList = Objects.isNull(reportPeriodType.getDetailPeriodType())
                ? new ArrayList<>(Collections.singletonList(periodMember.getId()))
                : memberList.stream()
                .map(PeriodMember::getAllChildMember)
                .flatMap(Collection::stream)
                .map(DimMember::getId)
                .collect(Collectors.toList());
        // Roll period ids go last; the list is empty when rolling includes detail periods.
        curPeriodChildList.addAll(rollPeriodMembers);

        return curPeriodChildList;

    }
}
