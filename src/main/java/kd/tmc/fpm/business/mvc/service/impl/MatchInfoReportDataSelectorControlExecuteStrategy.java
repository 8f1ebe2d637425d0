/*
 * During positive operations such as occupy or pre-occupy, a detail-table parameter may match
 * several report data rows with the same dimensions; validate picks one of them and makes it the
 * parameter's report data. The candidates come from filter, which for occupy keeps only rows whose
 * detail dimensions fall under the strategy's controlled items. The candidates are sorted so that
 * rows with more matched detail dimensions, then a larger available amount, come first. If a
 * positive execution record of a bill in the batch still holds unreleased amount on a row with
 * equal dimensions, that row is chosen instead. setSuitReportData swaps the choice into the
 * parameter's lists. The given strategy is always wrapped in a detail current-control data fill
 * step.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.DetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections4.MapUtils;

/**
 * 明细表匹配到多条同维度数据时，筛选出最佳的编制数据
 */
public class MatchInfoReportDataSelectorControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy {

    /**
     * Read once by the field initializer, which runs after the parent constructor, so it takes the
     * controlContext as set at construction time.
     */
    private ControlStrategyDetailControlInfo controlStrategyDetailControlInfo = controlContext.getControlStrategyDetailControlInfo();

    public MatchInfoReportDataSelectorControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        // The incoming strategy is wrapped in DetailCurrentControlDataFillControlExecuteStrategy
        // before it becomes this decorator's delegate, so that step always runs behind this one.
        super(new DetailCurrentControlDataFillControlExecuteStrategy(controlExecuteStrategy));
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        // 如果非正式占用或预占等操作，直接跳过后续处理请求
         if (!controlContext.getPlanExecuteOpType().isPositiveOp()) {
             return super.validate();
         }
        logger.info("预占或实占，明细表可能匹配到多条同维度数据，准备筛选出最佳记录。。。。");
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        // 筛选出每个明细表中的控制数据
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            ReportData reportData = controlExecuteParam.getReportData();
            // 1. 仅处理明细表数据
            if (EmptyUtil.isEmpty(reportData) || reportData.isMainTable()) {
                continue;
            }
            // 2. 匹配的同维度数据是否为空，如果为空，则无需筛选
            List<ReportData> matchedSameReportDataList = controlExecuteParam.getMatchedSameReportDataList();
            if (EmptyUtil.isEmpty(matchedSameReportDataList)) {
                continue;
            }

            // An empty list here also covers the occupy case where nothing matched the controlled
            // items; that parameter is then skipped and keeps its current report data.
            List<ReportData> detailReportDataList = this.filter(controlExecuteParam);
            if (EmptyUtil.isEmpty(detailReportDataList)) {
                continue;
            }
            // 3.子集维度多的优先于 子集维度少的，子集维度相同，优先选出可用金额大的
            detailReportDataList.sort(getDetailComparator(controlExecuteParam));

            ReportData actualReportData = detailReportDataList.get(0);

            // The amount cache is filled with the sorted candidates for this parameter's system
            // before any choice is made.
            controlContext.getControlAmountCache().init(detailReportDataList, controlExecuteParam.getSystemId());

            // 4. 匹配维度是否与已占用的匹维度一致
            DimInfo dimInfo = DimInfo.getInstance(controlExecuteParam);
            // A row already occupied with equal dimensions wins over the sorted first element, but
            // only if it is among this parameter's candidates; if it is not, the sorted first
            // element is used.
            ReportData sameDim = this.findSameDim(dimInfo);
            if (sameDim != null) {
                Optional<ReportData> first = detailReportDataList.stream().filter(rd -> Objects.equals(rd.getId(), sameDim.getId())).findFirst();
                if (first.isPresent()) {
                    ReportData actualRd = first.get();
                    this.setSuitReportData(controlExecuteParam, actualRd, true);
                    continue;
                }
            }

            // 设置为最新需要处理的明细表
            this.setSuitReportData(controlExecuteParam, actualReportData);
        }
        logger.info("筛选完毕。。。。");
        return super.validate();
    }

    /**
     * 从已匹配同维度数据的业务单据的正向执行记录中，查找维度信息一致的编制数据
     *
     * @param dimInfo 匹配的维度信息
     * @return 维度一致的编制数据，找不到时返回null
     */
    private ReportData findSameDim(DimInfo dimInfo) {
        // Scans every parameter in the batch that has same-dimension matches, not only the current
        // one. Parameters are grouped by system id so that each bill's trace info is looked up
        // with its own system.
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        Map<Long, List<BillBizInfo>> systemBillMap = controlExecuteParamList.stream()
                .filter(controlExecuteParam -> EmptyUtil.isNoEmpty(controlExecuteParam.getMatchedSameReportDataList()))
                .collect(Collectors.groupingBy(ControlExecuteParam::getSystemId, Collectors.mapping(ControlExecuteParam::getBillBizInfo, Collectors.toList())));

        for (Map.Entry<Long, List<BillBizInfo>> entry : systemBillMap.entrySet()) {
            // k-体系id v-业务单据信息
            List<BillBizInfo> billBizInfoList = entry.getValue();
            for (BillBizInfo billBizInfo : billBizInfoList) {
                List<ControlTraceInfo> controlTraceInfoList = controlContext.getControlTraceInfo(entry.getKey(),
                        billBizInfo.getBillId());
                if (EmptyUtil.isEmpty(controlTraceInfoList)) {
                    continue;
                }

                for (ControlTraceInfo controlTraceInfo : controlTraceInfoList) {
                    List<PlanExecuteRecord> executeRecordList = controlTraceInfo.getExecuteRecordList();
                    if (EmptyUtil.isEmpty(executeRecordList)) {
                        continue;
                    }
                    // Only positive records whose unreleased amount is non-zero count, so records
                    // that are fully released never decide the choice.
                    List<PlanExecuteRecord> planExecuteRecordList = executeRecordList.stream()
                            // 仅保留正向执行记录
                            .filter(p -> p.getExecuteOpType().isPositiveOp())
                            // 执行记录中的未释放金额不为0.
                            .filter(p -> CommonUtils.getValueIfNull(p.getUnReleaseAmt()).compareTo(BigDecimal.ZERO) != 0)
                            .collect(Collectors.toList());

                    if (EmptyUtil.isEmpty(planExecuteRecordList)) {
                        continue;
                    }
                    for (PlanExecuteRecord planExecuteRecord : planExecuteRecordList) {
                        ReportData reportData = planExecuteRecord.getReportData();
                        DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
                        // The compared key is the record's dimension info, plus its matched detail
                        // dimension values when the record has any. Without those values the
                        // detail map stays empty and equals only a DimInfo that also has none.
                        DimInfo compareDimInfo = new DimInfo(dimensionInfoBean);

                        Map<Long, Object> detailMatchInfo = getDetailMatchInfo(planExecuteRecord);
                        if(EmptyUtil.isNoEmpty(detailMatchInfo)){
                            compareDimInfo.setDetailDimMap(detailMatchInfo);
                        }

                        if(Objects.equals(dimInfo, compareDimInfo)){
                            // Returns the first equal match found; the order follows map and list
                            // iteration.
                            return reportData;
                        }
                    }

                }
            }
        }
        return null;
    }

    /**
     * 获取承载已匹配维度数据
     */
    private Map<Long,Object> getDetailMatchInfo(PlanExecuteRecord planExecuteRecord) {
        ReportData reportData = planExecuteRecord.getReportData();
        if(EmptyUtil.isEmpty(reportData)){
            // Returns an empty map rather than null, so the caller only needs an emptiness check.
            return new HashMap<>(0);
        }
        Set<Long> detailMatchedDimIdS = new HashSet<>(planExecuteRecord.getDetailMatchedDimIdS());
        if(EmptyUtil.isEmpty(detailMatchedDimIdS)){
            return new HashMap<>(0);
        }
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dataDimValList = reportData.getDimValList();
        Map<Long, Object> detailMap = new HashMap<>(dimList.size());
        // dimList and dimValList are read by the same index, so position i of the value list must
        // belong to dimension i. Only dimensions listed in the record's matched ids are kept.
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            Long dimensionId = templateDim.getDimensionId();
            if (detailMatchedDimIdS.contains(dimensionId)) {
                detailMap.put(templateDim.getDimensionId(), dataDimValList.get(i));
            }
        }
        return detailMap;
    }


    // 子集维度多的优先，子集维度相同时可用金额大的优先
    private Comparator<ReportData> getDetailComparator(ControlExecuteParam controlExecuteParam) {
        BitMap<Long, Long> detailDimBitMap = controlExecuteParam.getDetailDimBitMap();
        // Sorts by the number of detail-dimension keys, largest first, and on a tie by available
        // amount, largest first. For example, a row with 3 keys comes before one with 2 keys; two
        // rows with 2 keys and available amounts 100 and 300 sort as 300, then 100.
        return (o1, o2) -> {
            Integer size = detailDimBitMap.getKeys(o1.getId()).size();
            Integer size2 = detailDimBitMap.getKeys(o2.getId()).size();
            return size.equals(size2) ? o2.getAvailableAmt().compareTo(o1.getAvailableAmt()) : size2.compareTo(size);
        };
    }


    /**
     * Public entry point for a selection that did not come from an existing execution record; it
     * logs fromParent as false.
     */
    public void setSuitReportData(ControlExecuteParam controlExecuteParam, ReportData actualRd) {
        this.setSuitReportData(controlExecuteParam, actualRd, false);
    }

    /**
     *
     * @param controlExecuteParam 控制执行参数信息
     * @param actualRd 筛选出的最佳明细数据
     * @param fromParent 是否来自父级查找
     */
    private void setSuitReportData(ControlExecuteParam controlExecuteParam, ReportData actualRd, boolean fromParent) {
        ReportData reportData = controlExecuteParam.getReportData();
        // Does nothing when the chosen row already has the same id as the current one, so the
        // lists are not touched.
        if (Objects.equals(reportData.getId(), actualRd.getId())) {
            return;
        }
        logger.info("业务单据：{}，体系：{}，匹配维度：{}，匹配到的明细维度：{}，原编制数据id：{}，筛选后的最佳编制数据id：{},是否来自父级筛选：{}", controlExecuteParam.getBillBizInfo().getBillNo(),
                controlContext.getSystem(controlExecuteParam.getSystemId()).getName(),
                controlExecuteParam.getDimensionInfoBean(),
                controlExecuteParam.getDetailMatchedDimIdS(),
                reportData.getId(),
                actualRd.getId(),
                fromParent);
        // The report data must be set before reBuildDetailDimensionInfo so the rebuild uses the
        // new row.
        controlExecuteParam.setReportData(actualRd);
        controlExecuteParam.reBuildDetailDimensionInfo();
        List<ReportData> matchedSameReportDataList = controlExecuteParam.getMatchedSameReportDataList();
        List<ReportData> matchedReportDataList = controlExecuteParam.getMatchedReportDataList();
        // Swaps the two rows between the lists: the chosen row leaves the same-dimension list and
        // joins the matched list, and the old row moves the other way.
        matchedSameReportDataList.remove(actualRd);
        matchedSameReportDataList.add(reportData);

        matchedReportDataList.remove(reportData);
        matchedReportDataList.add(actualRd);

        // 原编制数据不在可选明细中时，加入可选明细
        List<ReportData> optionalMaybeNeedReportDataList = controlExecuteParam.getOptionalMaybeNeedReportDataList();
        // The check uses ids, so an old row that is already present by id is not added a second
        // time.
        Set<Long> optionalIds = optionalMaybeNeedReportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
        if (!optionalIds.contains(reportData.getId())) {
            optionalMaybeNeedReportDataList.add(reportData);
        }
    }


    /**
     * 筛选出可用的明细表数据
     * <p>
     * 非预占流程不进行筛选；预占流程还需要筛选出匹配维度信息匹配到管控项的那些明细表数据。如果管控项为空，那么不进行筛选
     *
     * @param controlExecuteParam 控制执行参数
     */
    private List<ReportData> filter(ControlExecuteParam controlExecuteParam) {
        // Only occupy operations are narrowed; other positive operations get every detail row as a
        // candidate.
        if (!controlContext.getPlanExecuteOpType().isOccupy()) {
            return controlExecuteParam.getAllDetailReportDataList();
        }
        List<ReportData> detailReportDataList = controlExecuteParam.getAllDetailReportDataList();
        DetailControlInfo detailControlInfo = controlStrategyDetailControlInfo.getDetailControlInfo(controlExecuteParam);
        if (EmptyUtil.isEmpty(detailControlInfo)) {
            return detailReportDataList;
        }
        Set<Long> detailDimIds = detailControlInfo.getDetailDimIds(controlExecuteParam.getSubjectId());
        if (EmptyUtil.isEmpty(detailDimIds)) {
            return detailReportDataList;
        }

        BitMap<Long, Long> detailDimBitMap = controlExecuteParam.getDetailDimBitMap();

        // The bitmap is asked for report data ids under the controlled detail dimension ids. If
        // none match, the parameter is marked as not an exact match and an empty list is returned,
        // which makes validate skip it.
        List<Long> list = detailDimBitMap.findList(detailDimIds);
        if (EmptyUtil.isEmpty(list)) {
            // 无匹配的那情形下，需要设置为模糊匹配
            controlExecuteParam.setAccurateMatch(false);
            return Collections.emptyList();
        }

        Set<Long> reportDataIds = new HashSet<>(list);

        return detailReportDataList.stream()
                .filter(rd -> reportDataIds.contains(rd.getId()))
                .collect(Collectors.toList());
    }


    /**
     * Value key made of the main dimension info and a map from detail dimension id to value;
     * equals and hashCode use both, so two instances match only when the bean and every map entry
     * are equal.
     */
    static class DimInfo {

        private DimensionInfoBean dimensionInfoBean;

        private Map<Long, Object> detailDimMap;

        public DimInfo(DimensionInfoBean dimensionInfoBean) {
            this.dimensionInfoBean = dimensionInfoBean;
            this.detailDimMap = new HashMap<>(16);
        }

        public void addDetailDimInfo(Long detailDimId, Object detailDimValue) {
            this.detailDimMap.put(detailDimId, detailDimValue);
        }

        public DimensionInfoBean getDimensionInfoBean() {
            return dimensionInfoBean;
        }

        public void setDimensionInfoBean(DimensionInfoBean dimensionInfoBean) {
            this.dimensionInfoBean = dimensionInfoBean;
        }

        public Map<Long, Object> getDetailDimMap() {
            return detailDimMap;
        }

        public void setDetailDimMap(Map<Long, Object> detailDimMap) {
            this.detailDimMap = detailDimMap;
        }

        /**
         * Builds the key for the parameter's current report data, using the detail dimension ids
         * the bitmap holds for that row's id. When the helper returns no values, the key carries
         * only the dimension info bean.
         */
        public static DimInfo getInstance(ControlExecuteParam controlExecuteParam) {
            DimInfo dimInfo = new DimInfo(controlExecuteParam.getDimensionInfoBean());
            ReportData reportData = controlExecuteParam.getReportData();
            BitMap<Long, Long> detailDimBitMap = controlExecuteParam.getDetailDimBitMap();
            Set<Long> keys = detailDimBitMap.getKeys(reportData.getId());
            Map<Long, Object> detailDimValueMap = DimensionInfoHelper.getDetailDimValueMap(reportData, keys);
            if (MapUtils.isEmpty(detailDimValueMap)) {
                return dimInfo;
            }

            detailDimValueMap.forEach(dimInfo::addDetailDimInfo);

            return dimInfo;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            DimInfo dimInfo = (DimInfo) o;
            return Objects.equals(dimensionInfoBean, dimInfo.dimensionInfoBean) && Objects.equals(detailDimMap, dimInfo.detailDimMap);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dimensionInfoBean, detailDimMap);
        }
    }


}
