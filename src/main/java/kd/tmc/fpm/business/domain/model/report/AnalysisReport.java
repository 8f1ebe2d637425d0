/*
 * Analysis-report form of Report: it builds its dimension index tree lazily with the
 * analysis-report strategy and hangs each non-auxiliary data row on the tree node that matches the
 * row's dimension values. Detail dimensions are always left out of a row's lookup key. Page
 * dimensions are also left out, unless summing is off and the dimension is listed in
 * sumDimensionIds. getIndexTree must run before getTreeNodeList, which asserts that the tree
 * exists. The remaining fields carry analysis settings such as report currency, flow, subject
 * grouping and the statistics dimension.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.DimensionIndexTreeGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategy;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategyFactory;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class AnalysisReport extends Report {

    private static final Log logger = LogFactory.getLog(AnalysisReport.class);

    private Long reportCurrency; //分析模板-报表币别
    private String flow; //具体流程
    /**
     * Keyed by subject member id; the value is the subject-group member id from subjectFlowDim.
     */
    private Map<Long, Long> subjectMapSubjectFlowDimMap = new HashMap(32); //所有的科目科目分组成员关系映射
    private Dimension subjectFlowDim; //按科目分组
    private AnalysisReportType analysisReportType; //分析报表类型
    private List<Long> sumDimensionIds = new ArrayList(2); //需要合计的维度id
    private boolean needSum; //是否需要合计
    private Long statisticsDim; //汇总维度

    public Long getReportCurrency() {
        return reportCurrency;
    }

    public void setReportCurrency(Long reportCurrency) {
        this.reportCurrency = reportCurrency;
    }

    public Map<Long, Long> getSubjectMapSubjectFlowDimMap() {
        return subjectMapSubjectFlowDimMap;
    }

    public void setSubjectMapSubjectFlowDimMap(Map<Long, Long> subjectMapSubjectFlowDimMap) {
        this.subjectMapSubjectFlowDimMap = subjectMapSubjectFlowDimMap;
    }

    public Dimension getSubjectFlowDim() {
        return subjectFlowDim;
    }

    public void setSubjectFlowDim(Dimension subjectFlowDim) {
        this.subjectFlowDim = subjectFlowDim;
    }

    public void addSubjectMapSubjectFlowDim(Long subjectMemId, Long subjectFlowMemId) {
        // putIfAbsent keeps the first group member recorded for a subject, and later calls for the
        // same subject are ignored. To change a mapping, replace the whole map through the setter.
        this.subjectMapSubjectFlowDimMap.putIfAbsent(subjectMemId, subjectFlowMemId);
    }

    public AnalysisReportType getAnalysisReportType() {
        return analysisReportType;
    }

    public void setAnalysisReportType(AnalysisReportType analysisReportType) {
        this.analysisReportType = analysisReportType;
    }

    public boolean isContainDetailReportType() {
        // True only when the report's period type reports a detail period type.
        return Objects.nonNull(getReportPeriodType().getDetailPeriodType());
    }

    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public boolean isNeedSum() {
        return needSum;
    }

    public boolean isNotNeedSum() {
        return !this.needSum;
    }

    public void setNeedSum(boolean needSum) {
        this.needSum = needSum;
    }

    /**
     * Returns this so several ids can be chained. Duplicates are kept in the list, but
     * mountReportData folds them into a set.
     */
    public AnalysisReport addSumDimensionId(Long dimensionId) {
        this.sumDimensionIds.add(dimensionId);
        return this;
    }

    public boolean needClean() {
        // True only when summing is off and at least one sum dimension is listed. In exactly that
        // case needIgnore keeps those page dimensions in the lookup key.
        return isNotNeedSum() && EmptyUtil.isNoEmpty(sumDimensionIds);
    }

    public List<Long> getSumDimensionIds() {
        return sumDimensionIds;
    }

    public void setSumDimensionIds(List<Long> sumDimensionIds) {
        this.sumDimensionIds = sumDimensionIds;
    }

    @Override
    public DimensionIndexTree getIndexTree(FundPlanSystem system) {
        // Builds the tree without summary references.
        return this.getIndexTree(system, Boolean.FALSE);
    }

    @Override
    public DimensionIndexTree rebuildTree(FundPlanSystem system) {
        return this.rebuildTree(system, Boolean.FALSE);
    }

    @Override
    public DimensionIndexTree getIndexTree(FundPlanSystem system, boolean buildSummaryReference) {
        // Lazy: only the first call builds. Later calls return the cached tree even when a
        // different buildSummaryReference is passed.
        if (indexTree == null) {
            long startTime = System.currentTimeMillis();
            IndexTreeGenerateStrategy strategy = IndexTreeGenerateStrategyFactory.getAnalysisReportDataStrategy(this, system);
            DimensionIndexTreeGenerator generator = new DimensionIndexTreeGenerator(strategy);
            generator.setBuildSummaryReference(buildSummaryReference);
            // The tree must be assigned before mountReportData runs, because that method looks
            // every row up with indexTree.find.
            indexTree = generator.build();
            // 注意：不是辅助行才添加到树中
            List<ReportData> mountReportDataList = getReportDataList().stream()
                    .filter(o -> !o.isAuxiliaryInfo()).collect(Collectors.toList());
            // Auxiliary rows are filtered out above, so they are never attached to any node.
            mountReportData(mountReportDataList);
            // The logged size counts every row, including the auxiliary ones that were not
            // mounted.
            logger.info("getIndexTree, data size: {}, cost: {} ms", reportDataList.size(), System.currentTimeMillis() - startTime);
        }
        return indexTree;
    }

    @Override
    public void mountReportData(List<ReportData> mountReportDataList) {
        //页面维度id
        Set<Long> pageDimIds = template.getPageDimList().stream()
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toSet());
        // Copied into a set for fast contains checks inside the parallel loop.
        Set<Long> sumDimensionIdSet = new HashSet<>(sumDimensionIds);
        // Rows are processed in parallel, and each row builds its own DimensionInfoBean key.
        mountReportDataList.parallelStream().forEach(reportData -> {
            List<TemplateDim> dimList = reportData.getDimList();
            DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
            List<Object> dataDimValList = reportData.getDimValList();
            int size = dimList.size();
            //遍历数据维度值
            for (int i = 0; i < size; i++) {
                TemplateDim templateDim = dimList.get(i);
                Long dimensionId = templateDim.getDimensionId();
                // dimList and dimValList are read by the same index. Example: with page dims {A},
                // sumDimensionIds {A} and needSum false, A stays in the key; with needSum true, A
                // is dropped.
                if (templateDim.getDimType().isDetailDim() || needIgnore(sumDimensionIdSet, dimensionId, pageDimIds)) {
                    continue;
                }
                dimensionInfoBean.addDimensionInfo(dimensionId, dataDimValList.get(i));
            }
            try {
                // A row whose key matches no node is dropped without notice.
                TreeNode node = indexTree.find(dimensionInfoBean);
                if (Objects.nonNull(node)) {
                    node.addData(reportData);
                }
            } catch (Exception e) {
                // A failing lookup is logged and only that row is skipped; the loop continues with
                // the other rows.
                logger.error(e.getMessage(), e);
            }
        });
    }

    /**
     * 是否忽略页面维度
     */
    private boolean needIgnore(Set<Long> sumDimensionIdSet, Long dimensionId, Set<Long> pageDimIds) {
        //非页面维度，不需要忽略
        if (!pageDimIds.contains(dimensionId)) {
            return false;
        }
        //不需要合计并且为指定合计的页面维度，不忽略
        if (isNotNeedSum() && sumDimensionIdSet.contains(dimensionId)) {
            return false;
        }
        //合计、或者不合计但是指定维度外的页面维度都忽略
        return true;
    }


    @Override
    public List<TreeNode> getTreeNodeList(List<ReportData> reportDataList) {
        // Requires a prior getIndexTree call.
        FpmAssertUtil.isNotNull(indexTree, "indexTree is not initialized");
        //页面维度id
        Set<Long> pageDimIds = template.getPageDimList().stream()
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toSet());
        // Rows that produce equal keys collapse to a single lookup, so the result can be shorter
        // than the input. Entries are null where find returns no node, because nothing filters
        // them out.
        return reportDataList.stream()
                .map(rd -> DimensionInfoHelper.getDimensionInfoBean(rd, template,
                        td -> pageDimIds.contains(td.getDimensionId())))
                .distinct()
                .map(indexTree::find)
                .collect(Collectors.toList());
    }

    public Long getStatisticsDim() {
        return statisticsDim;
    }

    public void setStatisticsDim(Long statisticsDim) {
        this.statisticsDim = statisticsDim;
    }
}
