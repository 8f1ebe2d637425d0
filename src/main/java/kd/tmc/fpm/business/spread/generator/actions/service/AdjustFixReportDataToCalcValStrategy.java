/*
 * Fills a ReportCalcModel's cells from a report's ReportData. The page dimension values select an
 * index tree from the report. Each non-summary data cell is matched to a tree node through its
 * column and row dimension info. It takes the first ReportData on that node, shows the amount for
 * the column's metric, and is then added to the node itself. Remark cells are found separately,
 * through a dimension index built from the report data whose ReportData ids resolve through an id
 * map, and they get the auxiliary text for their dimension. Unless the report is an opening or
 * plan-change one, each matched ReportData receives the cell's col and row so later write-back can
 * locate it.
 */
package kd.tmc.fpm.business.spread.generator.actions.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.DimensionIndexMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.SpecialColorEnum;

import org.apache.commons.collections.CollectionUtils;

public class AdjustFixReportDataToCalcValStrategy implements IReportDataToCalcValStrategy {

    private FundPlanSystem system;
    private ReportDataSource report;
    /**
     * Fixed once in the constructor from the constructor's report; it governs col/row write-back
     * for remark cells only, while data cells test the report passed to transfer.
     */
    private boolean isInit;
    private String operation;

    public AdjustFixReportDataToCalcValStrategy(FundPlanSystem system, ReportDataSource report) {
        this(system, report, null);
    }

    public AdjustFixReportDataToCalcValStrategy(FundPlanSystem system, ReportDataSource report, String operation) {
        this.system = system;
        this.report = report;
        this.operation = operation;
        setInitFlag();
    }

    /**
     * A report that is not a Report leaves isInit false, so a PlanChangeReport sets it to true
     * only when it is also a Report; any other Report copies its own init flag.
     */
    private void setInitFlag() {
        if (!Report.class.isInstance(report)) {
            return;
        }
        if (PlanChangeReport.class.isInstance(report)) {
            isInit = true;
            return;
        }
        Report castReport = (Report) this.report;
        isInit = castReport.getInitFlag();
    }

    @Override
    public void transfer(ReportDataSource report, ReportCalcModel reportCalcModel) {
        // Null entries are dropped, and on duplicate ids the first ReportData wins, so remark
        // lookups by id resolve to the earliest one.
        Map<Long, ReportData> reportDataMapping = report.getReportDataList().stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(ReportData::getId, o -> o, (a, b) -> a));
        // Built from the same list and queried only for remark cells; it maps dimension info to a
        // ReportData id, which reportDataMapping turns back into the object.
        ReportDataIndexQueryMap<Long> bmpMap = DimensionIndexMapGenerator.build(report.getReportDataList());
        //获取页面维度成员信息
        List<ReportCalcVal> pageDimValList = reportCalcModel.getPageDimValList();
        List<MemberInfo> filterPageMember = new ArrayList<>(pageDimValList.size());
        for (ReportCalcVal calcVal : pageDimValList) {
            // Each page dimension value becomes a MemberInfo filter for the tree; the value must
            // be a Long id or the cast fails.
            filterPageMember.add(new MemberInfo(calcVal.getDimensionId(), (Long) calcVal.getValue()));
        }
        //生成索引树所需要的行维度成员信息、列维度成员信息、数据源索引上级单元格等信息
        if(Objects.equals(operation,"exportexcel")){//导出时清除已有索引树，重新生成
            ((PlanChangeReport) report).clearIndexTree();
        }
        // With operation exportexcel the report is cast to PlanChangeReport and its tree is
        // cleared just before this call, so any other report type with that operation fails the
        // cast.
        DimensionIndexTree indexTree = report.getIndexTree(this.system, Boolean.FALSE.booleanValue(), filterPageMember);
        // The tree is stored on the model so later steps reach the same nodes that cells are
        // attached to here.
        reportCalcModel.setIndexTree(indexTree);
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
        // Only metric column cells are mapped, from column index to metric id; this toMap has no
        // merge function, so two metric cells on one column make it throw, and a null value fails
        // as well.
        Map<Integer, Object> colAndMetricMap = colDimValList.stream()
                .filter(ReportCalcVal::isMetric)
                .collect(Collectors.toMap(ReportCalcVal::getCol, ReportCalcVal::getValue));
        Dimension metricDimension = system.getMainDimensionByDimType(DimensionType.METRIC);
        // Every member of the main metric dimension must be a MetricMember or the cast throws;
        // duplicate ids keep the first member.
        Map<Long, MetricMember> metricMemberMap =
                metricDimension.getAllDimMemberList().stream().map(MetricMember.class::cast)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        for (ReportCalcVal reportCalcVal : dataValList) {
            // Summary cells are left untouched.
            if (reportCalcVal.isSummary()) {
                continue;
            }
            //根据行、列定位树的节点
            if (reportCalcVal.isDataCell()) {
                DimensionInfoBean dimensionInfoBean = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());
                TreeNode treeNode = indexTree.find(dimensionInfoBean);
                // With no node for this row and column, the cell keeps its current value and is
                // not attached to the tree.
                if (treeNode == null) {
                    continue;
                }
                // Nodes also hold ReportCalcVal objects added further down, so only ReportData
                // entries are kept; the first one is used and any others on the node are ignored.
                List<ReportData> currReportDataList = treeNode.getDataList() == null ? Collections.emptyList() : treeNode.getDataList().stream().filter(o -> o instanceof ReportData)
                         .map(o -> (ReportData) o) .collect(Collectors.toList());
                ReportData reportData = CollectionUtils.isEmpty(currReportDataList) ? null : currReportDataList.get(0);
                if (reportData != null) {
                    Long metricId = (Long) colAndMetricMap.get(reportCalcVal.getCol());
                    // A column with no metric mapping shows the plan amount; a column mapped to
                    // metric id 100 shows getBigDecimalValueByMetric(100).
                    BigDecimal amtVal = EmptyUtil.isEmpty(metricId) ? reportData.getPlanAmt() : reportData.getBigDecimalValueByMetric(metricId);
                    // 上报计划金额指标列的单元格需要标识特殊背景色
                    MetricMember metricMember = metricMemberMap.get(metricId);
                    // metricId may be null here, which gives a null member and no special color.
                    if (EmptyUtil.isNoEmpty(metricMember) && metricMember.getTemplateMetricType() == TemplateMetricType.REPORTPLANAMT) {
                        reportCalcVal.setSpecialColor(SpecialColorEnum.APPROVED_COLOR);
                    }
                    reportCalcVal.setValue(amtVal);
                    if (report instanceof SumPlanReport) {
                        // A summed report's cell points at all source data ids, while other
                        // reports point at the single data id.
                        reportCalcVal.setDataId(reportData.getSourceIdList());
                    } else {
                        reportCalcVal.setDataId(reportData.getId());
                    }
                    reportCalcVal.setDisplayVal(amtVal == null ? "" : amtVal.toString());
                    // This test uses the report passed in rather than isInit, so data cells and
                    // remark cells can differ on whether col/row is written back.
                    if((report instanceof Report && ((Report) report).getInitFlag()) || report instanceof PlanChangeReport){
                        //期初取值
                    }else{
                        //如果是计算单元格，那么后续回写的时候就可以知道数据需要写到哪一个单元格，
                        //我们这里就需要将当前列的模板id回写到数据上，后续直接根据当前行列获取需要回写的数据
                        reportData.setCol(reportCalcVal.getCol());
                        reportData.setRow(reportCalcVal.getRow());
                    }
                }
                // Also reached when the node holds no ReportData, so an empty matched cell is
                // still typed AMOUNT, flagged as a data cell and attached to the node; any
                // existing cell type is overwritten.
                ReportValueType valueType = reportCalcVal.getValueType();
                valueType = valueType == null ? new ReportValueType() : valueType;
                valueType.setReportCellType(ReportCellType.AMOUNT);
                reportCalcVal.setValueType(valueType);
                reportCalcVal.setDataCell(true);
                treeNode.addData(reportCalcVal);
            } else if (reportCalcVal.isRemarkCell()) {
                DimensionInfoBean dimensionInfoBean = reportCalcModel.getFixedTemplateDimensionInfo(reportCalcVal.getCol(),
                        reportCalcVal.getRow());
                // Remark cells use the fixed-template dimension info rather than getDimensionInfo;
                // a miss gives a null id, which finds no data and leaves the cell unchanged.
                Long reportDataId = bmpMap.find(dimensionInfoBean);
                ReportData reportData = reportDataMapping.get(reportDataId);
                Consumer<ReportData> setValueCallBack = this.getSetValueCallBack(reportCalcVal);
                if (EmptyUtil.isNoEmpty(reportData)) {
                    setValueCallBack.accept(reportData);
                }
            }
        }
    }

    /**
     * The consumer writes col/row back only when isInit is false and then fills the remark; it
     * runs only when a ReportData was found.
     */
    private Consumer<ReportData> getSetValueCallBack(ReportCalcVal reportCalcVal) {
        return (reportData) -> {
            if (!this.isInit) {
                reportData.setCol(reportCalcVal.getCol());
                reportData.setRow(reportCalcVal.getRow());
            }
            this.setRemarkCell(reportCalcVal, reportData);
        };
    }

    private void setRemarkCell(ReportCalcVal reportCalcVal, ReportData reportData) {
        // Repeats the caller's check, so a non-remark cell is never changed.
        if (!reportCalcVal.isRemarkCell()) {
            return;
        }
        // The text is the data's auxiliary value keyed by this cell's dimension id; it becomes
        // both value and display text, and the cell type is forced to TEXT.
        String remark = reportData.getAuxiliaryVal(reportCalcVal.getDimensionId());
        reportCalcVal.setDisplayVal(remark);
        reportCalcVal.setValue(remark);
        reportCalcVal.setDataId(reportData.getId());
        ReportValueType valueType = reportCalcVal.getValueType();
        valueType = valueType == null ? new ReportValueType() : valueType;
        valueType.setReportCellType(ReportCellType.TEXT);
        reportCalcVal.setValueType(valueType);
    }

}
